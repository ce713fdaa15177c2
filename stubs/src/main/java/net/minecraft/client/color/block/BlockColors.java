// Stand-in for Minecraft's BlockColors: tint sources registered per block and tint index.
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, List<BlockTintSource>> sources = new HashMap<>();

    public void register(List<BlockTintSource> tints, Block... blocks) {
        for (Block b : blocks) sources.put(b, List.copyOf(tints));
    }

    public BlockTintSource getTintSource(BlockState state, int tintIndex) {
        List<BlockTintSource> list = sources.get(state.getBlock());
        return list == null || tintIndex < 0 || tintIndex >= list.size() ? null : list.get(tintIndex);
    }
}
