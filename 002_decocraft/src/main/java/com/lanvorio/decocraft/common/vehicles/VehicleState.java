/*
 * A vehicle's movement and animation state between ticks. The entity and its locomotion write the
 * fields; beginTick keeps last tick's distance, steer and lean so renderers can interpolate.
 */
package com.lanvorio.decocraft.common.vehicles;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public class VehicleState {
    /** Blocks travelled along the heading (backing up counts down), and its value last tick. */
    public float distance, distanceO;
    /** Signed speed along the heading, blocks per tick. */
    public float speed;
    /** Wheel angle in degrees (right +) and body roll in degrees. */
    public float steer, lean;
    public float throttle;
    /** Ease 0..1 of the walk cycle and its phase. */
    public float walkSpeed, walkPos;
    public boolean inWater, jump, sprint;
    /** The kind's rules for the ground under the vehicle this tick. */
    @Nullable
    public VehicleKind.Surface surface;

    private float steerO, leanO;

    public void beginTick() {
        distanceO = distance;
        steerO = steer;
        leanO = lean;
    }

    public float steer(float partial) {
        return Mth.lerp(partial, steerO, steer);
    }

    public float lean(float partial) {
        return Mth.lerp(partial, leanO, lean);
    }
}
