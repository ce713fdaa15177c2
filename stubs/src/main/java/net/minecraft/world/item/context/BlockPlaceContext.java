// Stand-in for Minecraft's BlockPlaceContext: a block being placed from an item.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(),
                new BlockHitResult(context.getClickLocation(), context.getClickedFace(), context.getClickedPos(), false));
    }

    public BlockPlaceContext(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack, BlockHitResult hit) {
        super(level, player, hand, stack, hit);
        this.relativePos = hit.getBlockPos().relative(hit.getDirection());
    }

    @Override
    public BlockPos getClickedPos() {
        // Minecraft decides once, when the context is built, whether the clicked block is
        // replaced; this stub reads the level again on each call.
        return getLevel().getBlockState(super.getClickedPos()).canBeReplaced() ? super.getClickedPos() : relativePos;
    }
}
