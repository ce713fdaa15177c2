// Stand-in for Minecraft's Heightmap: per-column top heights of a chunk, for blocks of one kind.
package net.minecraft.world.level.levelgen;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

public class Heightmap {
    private final LevelChunk chunk;
    private final Types type;
    private final long[] data = new long[256];

    public Heightmap(LevelChunk chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        java.util.Arrays.fill(data, chunk.getMinY());
    }

    /** One entry per column (x + z * 16): the y above the highest matching block. */
    public long[] getRawData() {
        // Plain absolute heights, one per long; Minecraft's raw data packs several heights
        // relative to the minimum y into each long.
        return data;
    }

    public static void primeHeightmaps(LevelChunk chunk, Set<Types> types) {
        for (Types type : types) {
            Heightmap map = chunk.getOrCreateHeightmapUnprimed(type);
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    int top = chunk.getMinY();
                    for (int y = chunk.getMaxY(); y >= chunk.getMinY(); y--) {
                        BlockPos pos = new BlockPos(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z);
                        if (type.matches(chunk.getBlockState(pos), chunk, pos)) {
                            top = y + 1;
                            break;
                        }
                    }
                    map.data[x + z * 16] = top;
                }
            }
        }
    }

    public enum Types {
        MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        boolean matches(BlockState state, LevelChunk chunk, BlockPos pos) {
            boolean blocking = state.blocksMotion() || !state.getFluidState().isEmpty();
            return blocking && (this == MOTION_BLOCKING || !state.is(BlockTags.LEAVES));
        }
    }
}
