/*
 * The driver's controls for one tick: throttle -1..1 (forward +), steer -1..1 (right +), the look
 * yaw relative to the heading and the look pitch in degrees, and the jump and sprint keys.
 */
package com.lanvorio.decocraft.common.vehicles;

public record VehicleInput(float throttle, float steer, float lookYaw, float pitch, boolean jump, boolean sprint) {
    /** No driver: no throttle, no steering, no keys. */
    public static final VehicleInput NONE = new VehicleInput(0F, 0F, 0F, 0F, false, false);
}
