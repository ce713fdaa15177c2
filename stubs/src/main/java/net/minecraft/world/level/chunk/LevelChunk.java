// Stand-in for Minecraft's LevelChunk: a 16x16 column of a level, a view onto the level's blocks.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public int getMinY() {
        return level.getMinY();
    }

    public int getMaxY() {
        return level.getMaxY();
    }

    public LevelChunkSection[] getSections() {
        // Builds new sections on each call, unlike Minecraft, which returns the chunk's stored
        // array.
        LevelChunkSection[] out = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < out.length; i++) out[i] = new LevelChunkSection(this, getMinY() + i * 16);
        return out;
    }

    public int getSectionYFromSectionIndex(int index) {
        return (getMinY() >> 4) + index;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    /** Sets the state without block callbacks, as a chunk does; returns the old state. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        return level.setBlockStateRaw(pos, state);
    }

    public void markUnsaved() {
        unsaved = true;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }
}
