// Stand-in for Minecraft's LevelChunkSection: a 16-block cube of a chunk, a view onto the level's blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final LevelChunk chunk;
    private final int minY;

    LevelChunkSection(LevelChunk chunk, int minY) {
        this.chunk = chunk;
        this.minY = minY;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, minY + y, chunk.getPos().getMinBlockZ() + z));
    }

    public boolean hasOnlyAir() {
        return !getStates().maybeHas(s -> !s.isAir());
    }

    public boolean maybeHas(java.util.function.Predicate<BlockState> predicate) {
        return getStates().maybeHas(predicate);
    }

    /**
     * A new container on each call, reading the level; Minecraft keeps one per section.
     */
    public PalettedContainer getStates() {
        return new PalettedContainer(this);
    }
}
