/*
 * Builds and prints a diagnostic report for the local player riding a DecoVehicleEntity. report
 * gathers its lines in a fixed order: the vehicle heading and profile, then the seat node against
 * the rider's actual offset and attachment point, then each hand and foot node at rest against its
 * limbTarget offset, then the four RiderPose limb targets and the torso lean taken from the arm
 * targets, then rig use for the seat. It stops early with a single line when there is no player,
 * no such vehicle or no profile. The fmt overloads print every vector to two decimals using
 * Locale.ROOT.
 */
package com.lanvorio.decocraft.client.command;

import com.lanvorio.decocraft.client.render.vehicle.RiderPose;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/**
 * {@code /decocraft rider} -- reports the seat, the hand and foot nodes, the limb targets and
 * the torso lean of the player riding a Decocraft vehicle, for fitting a rider to a vehicle.
 */
public final class VehicleRiderCommand {

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private VehicleRiderCommand() {}

    /**
     * The command takes no arguments; each report line goes out as its own chat message, and the
     * command returns 1 even when the player is not riding.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
            ClientCommands.literal("decocraft")
                .then(ClientCommands.literal("rider")
                    .executes(ctx -> {
                        for (String line : report()) {
                            ctx.getSource().sendFeedback(Component.literal(line));
                        }
                        return 1;
                    }))));
    }

    /**
     * Always returns at least one line; each of the two early exits returns a single explanatory
     * line.
     */
    private static List<String> report() {
        List<String> out = new ArrayList<>();
        LocalPlayer player = Minecraft.getInstance().player;
        // A null player short-circuits first, and the pattern binds vehicle only when the player
        // rides a DecoVehicleEntity.
        if (player == null || !(player.getVehicle() instanceof DecoVehicleEntity vehicle)) {
            out.add("Not riding a Decocraft vehicle.");
            return out;
        }
        VehicleProfile p = vehicle.profile();
        if (p == null) {
            out.add("Vehicle has no profile.");
            return out;
        }

        // seat is the player's index from seatOf and is printed beside the profile's seat count.
        int seat = vehicle.seatOf(player);
        float yaw = vehicle.getYRot();
        out.add(String.format(Locale.ROOT,
            "entry %s seat %d of %d, heading %.1f, model yaw %.0f, forward (%.0f, %.0f, %.0f), scale %.2f",
            vehicle.entryId(), seat, p.seats.size(), yaw, p.modelYaw,
            p.forward[0], p.forward[1], p.forward[2], p.scale));

        // A seat index at or past the end of p.seats is shown as (0.00, 0.00, 0.00) through
        // Vec3.ZERO.
        Vec3 node = seat < p.seats.size() ? p.seats.get(seat) : Vec3.ZERO;
        // A plain position difference, e.g. a rider at (10.5, 65.0, 3.0) on a vehicle at (10.0,
        // 64.0, 3.0) gives (0.50, 1.00, 0.00).
        Vec3 rel = player.position().subtract(vehicle.position());
        Vec3 attachment = player.getVehicleAttachmentPoint(vehicle);
        out.add(String.format(Locale.ROOT,
            "seat node (model blocks) %s; rider origin - vehicle %s; vehicle attachment %s; rider body yaw %.1f head %.1f",
            fmt(node), fmt(rel), fmt(attachment), player.yBodyRot, player.yHeadRot));

        // Each hand and foot node: its rest position in the model and the world offset
        // that limbTarget gives for it.
        for (int i = 0; i < p.hands.size(); i++) {
            Vec3 rest = p.hands.get(i).rest(p.scale);
            // The first argument picks hands (true) or feet (false), as the two loops show, and i
            // matches the node list being walked.
            Vec3 world = vehicle.limbTarget(true, i, 1.0f, true);
            out.add(String.format(Locale.ROOT, "hand %d: model %s -> world offset %s",
                i, fmt(rest), fmt(world)));
        }
        for (int i = 0; i < p.feet.size(); i++) {
            Vec3 rest = p.feet.get(i).rest(p.scale);
            Vec3 world = vehicle.limbTarget(false, i, 1.0f, true);
            out.add(String.format(Locale.ROOT, "foot %d: model %s -> world offset %s",
                i, fmt(rest), fmt(world)));
        }

        // The limb targets and the torso lean worked out from the two arm targets.
        float[][] targets = RiderPose
            .limbTargets(vehicle, player, yaw, 1.0f, 0.9375f, true);
        // The names follow the order of the returned array: indexes 0 and 1 are the arms, which is
        // why torsoLean takes targets[0] and targets[1]. A null entry prints "none".
        String[] names = {"left arm", "right arm", "left leg", "right leg"};
        for (int i = 0; i < 4; i++) {
            out.add(names[i] + " target (model units): "
                + (targets[i] == null ? "none" : fmt(targets[i])));
        }
        // The lean comes back in radians and is converted for display, e.g. 0.5236 prints as 30.0.
        float lean = RiderPose.torsoLean(targets[0], targets[1]);
        out.add(String.format(Locale.ROOT,
            "torso lean %.1f degrees (shoulders at x +-5, y 2; reach 10)", Math.toDegrees(lean)));

        // Reports the profile's rig count and whether rigFor finds a rig for this seat.
        out.add(String.format(Locale.ROOT, "rigs: %d (%s)", p.rigs.size(),
            p.rigFor(seat) == null ? "none animated for this seat" : "animated rig in use"));
        return out;
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
     */
    private static String fmt(Vec3 v) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }

    /**
     * Reads only the first three entries of the array.
     */
    private static String fmt(float[] v) {
        return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v[0], v[1], v[2]);
    }
}
