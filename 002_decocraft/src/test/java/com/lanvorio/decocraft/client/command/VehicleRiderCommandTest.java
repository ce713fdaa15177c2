package com.lanvorio.decocraft.client.command;

import static com.lanvorio.decocraft.HostStart.HOST;
import static com.lanvorio.decocraft.client.command.Chat.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /decocraft rider, on vehicles in the client level at x 8020..8030. */
class VehicleRiderCommandTest {
    private LocalPlayer player;
    private DecoVehicleEntity vehicle;

    @BeforeEach
    void join() {
        HOST.join();
        player = Minecraft.getInstance().player;
    }

    @AfterEach
    void leave() {
        player.stopRiding();
        if (vehicle != null) vehicle.discard();
        HOST.leave();
    }

    /** As the client does when the server says the player rides it. */
    private void ride(String entry, double x) {
        vehicle = new DecoVehicleEntity(Minecraft.getInstance().level, entry);
        vehicle.setPos(x, 64, 0.5);
        Minecraft.getInstance().level.addFreshEntity(vehicle);
        player.startRiding(vehicle, true, false);
        // The client level's tick sets the rider on its seat.
        Minecraft.getInstance().level.tick();
    }

    @Test
    void ridingABikeReportsItsSeatLimbsLeanAndRigs() {
        ride("vehicle_bike", 8020.5);
        List<String> lines = type("/decocraft rider");
        assertEquals(12, lines.size());
        assertEquals("entry vehicle_bike seat 0 of 1, heading 0.0, model yaw 0, forward (0, 0, -1), scale 1.00", lines.get(0));
        // The model's front (-z) is drawn along the heading (+z at heading 0): the hands reach ahead of the rider.
        assertTrue(lines.get(1).startsWith("seat node (model blocks) (0.00, 0.50, 0.13); rider origin - vehicle (0.00, 0.50, -0.13);"), "seated on the node");
        assertEquals("hand 0: model (0.19, 0.75, -0.38) -> world offset (-0.19, 0.75, 0.38)", lines.get(2));
        assertTrue(lines.get(5).startsWith("foot 1: model (-0.13, 0.19, -0.13)"));
        // Both hands and both feet have a node to reach for.
        assertTrue(lines.subList(6, 10).stream().noneMatch(l -> l.endsWith("none")));
        assertTrue(lines.get(10).startsWith("torso lean "));
        assertEquals("rigs: 1 (animated rig in use)", lines.get(11));
    }

    @Test
    void withoutAVehicleOrItsProfileTheReportIsOneLine() {
        assertEquals(List.of("Not riding a Decocraft vehicle."), type("/decocraft rider"));
        ride("vehicle_unknown", 8030.5);
        assertEquals(List.of("Vehicle has no profile."), type("/decocraft rider"));
    }
}
