// Stand-in for Minecraft's ChunkSource: a level's chunks, all treated as loaded here.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;
    private final java.util.Map<ChunkPos, LevelChunk> chunks = new java.util.HashMap<>();

    public ChunkSource(Level level) {
        this.level = level;
    }

    /**
     * Never null here; Minecraft gives null for an unloaded chunk.
     */
    public LevelChunk getChunkNow(int x, int z) {
        return chunks.computeIfAbsent(new ChunkPos(x, z), p -> new LevelChunk(level, p));
    }

    public LevelChunk getChunk(int x, int z, boolean load) {
        return getChunkNow(x, z);
    }

    public void blockChanged(BlockPos pos) {
    }
}
