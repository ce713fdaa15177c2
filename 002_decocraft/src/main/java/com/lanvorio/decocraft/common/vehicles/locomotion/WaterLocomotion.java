/*
 * Swimming: driven as on land (see Locomotions), but held up by the water: the hull eases toward
 * the waterline less the kind's draft instead of falling, and a boat turns its rudder even when
 * slow (the heading turns at least as if moving at a fifth of top speed while the throttle is on).
 *
 * The waterline is the surface of the water column the vehicle's bottom sits in (from half a block
 * below its feet upward), NaN when there is none.
 */
package com.lanvorio.decocraft.common.vehicles.locomotion;

import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleInput;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleState;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

public class WaterLocomotion implements Locomotion {
    /** Share of the gap to the floating height closed per tick. */
    private static final double BUOYANCY = 0.2D;

    @Override
    public void tick(DecoVehicleEntity vehicle, VehicleInput input, VehicleKind kind, VehicleState state) {
        Locomotions.throttle(input, kind, state);
        float speed = state.speed;
        if (input.throttle() != 0F && Math.abs(speed) < kind.max_speed / 5F) state.speed = Math.copySign(kind.max_speed / 5F, input.throttle());
        Locomotions.turn(vehicle, input, kind, state);
        state.speed = speed;
        double line = waterline(vehicle);
        double dy = Double.isNaN(line) ? vehicle.getDeltaMovement().y - kind.gravity : (line - kind.draft - vehicle.getY()) * BUOYANCY;
        Vec3 delta = Locomotions.heading(vehicle).scale(state.speed).add(0D, dy, 0D);
        vehicle.move(MoverType.SELF, delta);
        if (vehicle.horizontalCollision) state.speed = 0F;
        vehicle.setDeltaMovement(0D, dy, 0D);
    }

    public static double waterline(DecoVehicleEntity vehicle) {
        Level level = vehicle.level();
        BlockPos pos = BlockPos.containing(vehicle.getX(), vehicle.getY() - 0.5D, vehicle.getZ());
        int top = (int) Math.ceil(vehicle.getY() + vehicle.getBbHeight());
        while (pos.getY() <= top && !level.getFluidState(pos).is(Fluids.WATER)) pos = pos.above();
        if (pos.getY() > top) return Double.NaN;
        while (level.getFluidState(pos.above()).is(Fluids.WATER)) pos = pos.above();
        return pos.getY() + level.getFluidState(pos).getHeight(level, pos);
    }

    /** A kind that lives on water only keeps to it: no stepping up onto land. */
    public static boolean waterBound(VehicleKind kind) {
        return kind.water_only;
    }
}
