package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.ModuleBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** What a player's hands do in these tests: place a catalogue block from its item, and use a block with an empty hand. */
final class Hands {
    private Hands() {
    }

    /** Places the block with its item in the main hand, the player standing three blocks south and looking north. */
    static InteractionResult place(ServerPlayer player, String id, BlockPos pos) {
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 3.5);
        player.setYRot(180);
        player.getInventory().setItem(player.getInventory().getSelectedSlot(), new ItemStack(ModuleBlocks.DECOBLOCKS.get(id)));
        return player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    /** A click on the block with nothing to use in the hand, as the game makes it. */
    static InteractionResult use(ServerPlayer player, BlockPos pos) {
        return player.level().getBlockState(pos).useWithoutItem(player.level(), player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }
}
