/*
 * Fills a player's VehicleRiderState when its render state is extracted, so the layers and the
 * first person arms read the shears' snip and the vehicle's tilt from the state. Hooked on the
 * living-entity extraction every player renderer runs (AvatarRenderer calls it first), after it
 * has run; states that are not rider states are left alone.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.render.vehicle.RiderPose;
import com.lanvorio.decocraft.client.render.vehicle.VehicleRiderState;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin {
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V",
            at = @At("TAIL"), require = 0)
    private void decocraft$fillRiderState(LivingEntity entity, LivingEntityRenderState state, float partialTick, CallbackInfo ci) {
        if (state instanceof VehicleRiderState rider) RiderPose.fill(rider, entity, partialTick);
    }
}
