/*
 * Chooses the locomotion for a tick and holds the land one. The water under the vehicle is looked
 * up here and kept in state.inWater; a vehicle in water that floats (or whose kind is water-bound)
 * swims, any other one drives (and sinks when in water).
 *
 * Driving (shared with swimming): the throttle eases the speed toward the kind's top speed (times
 * sprint_speed when sprinting, times the surface's speed; reverse_speed of it backward) by the
 * kind's acceleration times the surface's grip; without throttle the speed coasts down. The wheels
 * turn toward the steer input at steer_rate, the heading turns as a bicycle does (speed times the
 * tangent of the wheel angle over the wheelbase), and the body leans into the turn by up to the
 * kind's lean. On land, gravity pulls, the jump key jumps from the ground, soft blocks ahead are
 * plowed, and hitting a wall stops the vehicle, or wrecks it above DecoVehicleEntity.CRASH_SPEED.
 */
package com.lanvorio.decocraft.common.vehicles.locomotion;

import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleInput;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleState;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

public final class Locomotions {
    private static final Locomotion LAND = Locomotions::drive;
    private static final Locomotion WATER = new WaterLocomotion();

    private Locomotions() {
    }

    public static Locomotion pick(VehicleKind kind, DecoVehicleEntity vehicle, VehicleState state) {
        state.inWater = !Double.isNaN(WaterLocomotion.waterline(vehicle));
        return state.inWater && (vehicle.floats() || WaterLocomotion.waterBound(kind)) ? WATER : LAND;
    }

    private static void drive(DecoVehicleEntity vehicle, VehicleInput input, VehicleKind kind, VehicleState state) {
        throttle(input, kind, state);
        turn(vehicle, input, kind, state);
        Vec3 motion = vehicle.getDeltaMovement();
        double dy = vehicle.onGround() && input.jump() && kind.jump > 0F ? kind.jump : motion.y - kind.gravity;
        Vec3 delta = heading(vehicle).scale(state.speed).add(0D, dy, 0D);
        vehicle.plow(delta);
        vehicle.move(MoverType.SELF, delta);
        if (vehicle.horizontalCollision) {
            if (Math.abs(state.speed) > DecoVehicleEntity.CRASH_SPEED) {
                vehicle.crash(Math.abs(state.speed));
                return;
            }
            state.speed = 0F;
        }
        vehicle.setDeltaMovement(0D, vehicle.onGround() ? 0D : dy, 0D);
    }

    /** Speed toward the throttle's target; coasting without throttle. */
    static void throttle(VehicleInput input, VehicleKind kind, VehicleState state) {
        VehicleKind.Surface surface = state.surface != null ? state.surface : VehicleKind.Surface.DEFAULT;
        float top = kind.max_speed * surface.speed * (state.sprint ? kind.sprint_speed : 1F);
        if (input.throttle() == 0F) {
            state.speed *= kind.coast;
            if (Math.abs(state.speed) < 0.001F) state.speed = 0F;
            return;
        }
        float target = input.throttle() > 0F ? top * input.throttle() : top * kind.reverse_speed * input.throttle();
        float step = kind.acceleration * surface.grip;
        state.speed += Mth.clamp(target - state.speed, -step, step);
    }

    /** Wheels toward the input, heading along the turn, lean into it. */
    static void turn(DecoVehicleEntity vehicle, VehicleInput input, VehicleKind kind, VehicleState state) {
        state.steer += Mth.clamp(input.steer() * kind.steer_angle - state.steer, -kind.steer_rate, kind.steer_rate);
        float yaw = (float) Math.toDegrees(state.speed * Math.tan(Math.toRadians(state.steer)) / vehicle.wheelbase());
        vehicle.setYRot(vehicle.getYRot() + yaw);
        float lock = kind.steer_angle > 0F ? state.steer / kind.steer_angle : 0F;
        float pace = kind.max_speed > 0F ? Math.min(1F, Math.abs(state.speed) / kind.max_speed) : 0F;
        state.lean = kind.lean * lock * pace;
    }

    /** The heading at the vehicle's yaw: (-sin, 0, cos). */
    static Vec3 heading(DecoVehicleEntity vehicle) {
        double yaw = Math.toRadians(vehicle.getYRot());
        return new Vec3(-Math.sin(yaw), 0D, Math.cos(yaw));
    }
}
