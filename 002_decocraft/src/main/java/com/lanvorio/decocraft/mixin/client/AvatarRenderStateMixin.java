/*
 * Gives every player render state the VehicleRiderState fields: the snip amount of held shears
 * (-1, none, until filled) and the tilt of the vehicle ridden. LivingEntityRendererMixin fills them
 * when the state is extracted.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.render.vehicle.VehicleRiderState;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(AvatarRenderState.class)
public abstract class AvatarRenderStateMixin implements VehicleRiderState {
    @Unique
    private float decocraft$snip = -1f;
    @Unique
    private @Nullable Quaternionf decocraft$tilt;

    @Override
    public float decocraft$snip() {
        return decocraft$snip;
    }

    @Override
    public @Nullable Quaternionf decocraft$tilt() {
        return decocraft$tilt;
    }

    @Override
    public void decocraft$ride(float snip, @Nullable Quaternionf tilt) {
        decocraft$snip = snip;
        decocraft$tilt = tilt;
    }
}
