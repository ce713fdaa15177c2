/*
 * Server-side handling of underlays. register hooks a left-click handler into Fabric's block
 * attack event. breakUnderlay removes an underlay, refreshes lifts at its position, notifies every
 * player in the level, drops its item for non-creative players and plays a break sound.
 */
package com.lanvorio.decocraft.server;

import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoLift;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.common.underlay.UnderlayTargeting;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.server.SSyncUnderlayRemove;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class ServerEvents {
    public static void register() {
        AttackBlockCallback.EVENT.register(ServerEvents::onLeftClickBlock);
    }

    private static InteractionResult onLeftClickBlock(Player player, Level world, InteractionHand hand, BlockPos clickedPos, Direction direction) {
        // Spectators and the client side pass straight through, so the handler only cancels
        // attacks on the logical server.
        if (player.isSpectator() || world.isClientSide()) return InteractionResult.PASS;

        BlockPos underlayPos = UnderlayTargeting.pick(world, player);
        // When no underlay is targeted, the click proceeds as a normal block attack.
        if (underlayPos == null) return InteractionResult.PASS;

        // Return FAIL to cancel the original block break attempt
        return InteractionResult.FAIL;
    }

    public static void breakUnderlay(ServerLevel world, ServerPlayer player, UnderlayManager underlayManager, BlockPos pos) {
        UnderlayData data = underlayManager.getUnderlay(pos);
        // A missing or invalid underlay ends the call with nothing changed, so no packet, drop or
        // sound is produced.
        if (data == null || !data.isValid()) return;

        underlayManager.removeUnderlay(pos);

        DecoLift.refresh(world, pos);

        SSyncUnderlayRemove update = new SSyncUnderlayRemove(pos);
        // The remove packet goes to every player in this level, including the one who broke the
        // underlay.
        for (ServerPlayer sp : world.players()) {
            DecocraftPacketHandler.sendToPlayer(update, sp);
        }

        if (!player.isCreative()) {
            String materialId = data.getMaterialId();
            Block decoBlock = ModuleBlocks.DECOBLOCKS.get(materialId);
            if (decoBlock != null) {
                ItemStack stack = new ItemStack(decoBlock);
                // The drop spawns at the centre of the block, so pos (10, 64, -3) gives (10.5,
                // 64.5, -2.5).
                ItemEntity itemEntity = new ItemEntity(world,
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        stack);
                itemEntity.setDefaultPickUpDelay();
                world.addFreshEntity(itemEntity);
            }
        }

        // Passing null as the player plays the sound to everyone nearby, the breaker included.
        world.playSound(null, pos, SoundEvents.WOOL_BREAK, SoundSource.BLOCKS, 1.0F, 1.0F);
    }
}
