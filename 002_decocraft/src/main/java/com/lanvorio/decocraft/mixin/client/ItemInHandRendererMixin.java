/*
 * Cancels ItemInHandRenderer.submitArmWithItem at its start under three conditions, so neither the
 * arm nor the item of that call is submitted. The first two conditions look at the
 * DecoVehicleEntity the player rides. The third asks each pose helper in turn whether it currently
 * drives the arms.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.client.music.DancePose;
import com.lanvorio.decocraft.client.music.HeldPose;
import com.lanvorio.decocraft.client.music.InstrumentPose;
import com.lanvorio.decocraft.client.music.PlayerAnimPose;
import com.lanvorio.decocraft.client.music.SeatPose;
import com.lanvorio.decocraft.client.music.TypingPose;
import com.lanvorio.decocraft.client.render.ShearsPose;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the first person arm and held item while one of our poses owns the arms: holding vehicle bars,
 * riding the first seat of a vehicle with a first person body (empty hand only), playing an instrument,
 * typing, player animations, seat arm poses, held instruments, shears and dancing.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererMixin {
    /**
     * The hand argument is never checked, so any matching case hides the main hand and the off
     * hand alike.
     */
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$hideHandOnVehicle(AbstractClientPlayer player, float partialTicks, float pitch,
            InteractionHand hand, float swingProgress, ItemStack stack, float equipProgress, PoseStack pose,
            SubmitNodeCollector collector, int packedLight, CallbackInfo ci) {
        // Holding bars wins whatever the hand holds. The next branch reads kind() only after a
        // null check and hides only seat 0 with an empty stack.
        if (player.getVehicle() instanceof DecoVehicleEntity v && v.holdsBars(player)) {
            ci.cancel();
        } else if (stack.isEmpty() && player.getVehicle() instanceof DecoVehicleEntity ridden
                && ridden.kind() != null && ridden.kind().rider_pose
                && ridden.kind().first_person_body && ridden.seatOf(player) == 0) {
            // The rider's own body is drawn in first person, so the empty hand would show twice.
            ci.cancel();
        } else if (InstrumentPose.playing(player) || TypingPose.typing(player) || PlayerAnimPose.posing(player)
                || SeatPose.posesArms(player) || HeldPose.instrument(player) != null
                || ShearsPose.snipping(player, partialTicks) || DancePose.dancing(player, partialTicks)) {
            // The pose checks short-circuit left to right, so helpers after the first match are
            // never called. Snipping and dancing also take partialTicks.
            ci.cancel();
        }
    }
}
