/*
 * What a player's render state carries for our poses. Mixed into AvatarRenderState
 * (mixin.client.AvatarRenderStateMixin) and filled each time a state is extracted
 * (mixin.client.LivingEntityRendererMixin, through RiderPose.fill): the snip amount of held shears
 * and the tilt of the vehicle ridden.
 */
package com.lanvorio.decocraft.client.render.vehicle;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

public interface VehicleRiderState {
    /** How far held shears are open, 0 closed to 1 open; negative without shears. */
    float decocraft$snip();

    /** The ridden vehicle's pitch, lean and lay in world axes, or null when not riding one. */
    @Nullable Quaternionf decocraft$tilt();

    void decocraft$ride(float snip, @Nullable Quaternionf tilt);
}
