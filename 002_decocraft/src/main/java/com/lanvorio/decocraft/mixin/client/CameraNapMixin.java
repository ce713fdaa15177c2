/*
 * Adjusts the first person camera of a sleeping player through two hooks on
 * Camera.alignWithEntity. One wrapper drops the fourth setRotation call while DecoSleepEntity
 * reports the local player as napping. The other runs after the method ends and, for a positive
 * SeatPose lean, moves the camera to eyes raised and shifted along the bed axis.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.lanvorio.decocraft.client.music.SeatPose;
import com.lanvorio.decocraft.common.entities.DecoSleepEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While sleeping in first person, the camera follows the sleep lean: the eyes rise along the lean and move
 * towards the feet. While napping, the vanilla rotation reset is skipped so the player can look around.
 */
@Mixin(Camera.class)
public abstract class CameraNapMixin {
    @Shadow protected abstract void setPosition(Vec3 pos);

    /** Distance from the hip pivot to the eyes along the lean. */
    private static final double HIPS_TO_EYES = 0.875;

    /** Free look while napping: the rotation reset to the bed axis is skipped. */
    @WrapOperation(method = "alignWithEntity", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/Camera;setRotation(FF)V", ordinal = 3))
    private void decocraft$freeLookWhileNapping(Camera camera, float yRot, float xRot, Operation<Void> original) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The check is on the local player, not on the camera's entity, and with no player loaded
        // the vanilla rotation is kept.
        if (player != null && DecoSleepEntity.isNapping(player)) {
            return;
        }
        original.call(camera, yRot, xRot);
    }

    /**
     * Injected at TAIL, so the position set here replaces whatever alignWithEntity wrote before
     * returning.
     */
    @Inject(method = "alignWithEntity", at = @At("TAIL"), require = 0)
    private void decocraft$eyesWithSleepPose(float partialTicks, CallbackInfo ci) {
        Camera self = (Camera) (Object) this;
        // Third person cameras, non-player camera entities and players who are not sleeping keep
        // the vanilla position.
        if (self.isDetached() || !(self.entity() instanceof Player sleeper) || !sleeper.isSleeping()) {
            return;
        }
        float lean = SeatPose.sleepLean(sleeper, partialTicks);
        // A lean of zero or less leaves the vanilla eye position untouched.
        if (lean <= 0f) {
            return;
        }
        // The lean is in degrees. Example: at 90 the eyes rise 0.15 + 0.875 = 1.025 and toFeet is
        // 0.875; at 30 they rise about 0.5875 and toFeet is about 0.117.
        double rad = Math.toRadians(lean);
        // Eyes rise from the hip pivot with the lean.
        Vec3 eyes = sleeper.getEyePosition(partialTicks).add(0.0, 0.15 + HIPS_TO_EYES * Math.sin(rad), 0.0);
        // Leaning up pulls the head back from the bed's head end towards the feet.
        Direction head = DecoSleepEntity.bedFacing(sleeper);
        if (head != null) {
            double toFeet = HIPS_TO_EYES * (1.0 - Math.cos(rad));
            // Subtracting the head direction's step moves the eyes away from the head end, and
            // only X and Z are shifted.
            eyes = eyes.subtract(head.getStepX() * toFeet, 0.0, head.getStepZ() * toFeet);
        }
        setPosition(eyes);
    }
}
