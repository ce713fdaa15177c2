/*
 * How a vehicle moves for one server tick: it turns the driver's input into speed, steering and
 * lean on the state, and moves the vehicle.
 */
package com.lanvorio.decocraft.common.vehicles.locomotion;

import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleInput;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleState;

public interface Locomotion {
    void tick(DecoVehicleEntity vehicle, VehicleInput input, VehicleKind kind, VehicleState state);
}
