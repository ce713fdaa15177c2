/*
 * A vehicle rider's body against the vehicle.
 * - fill writes a player's render state: the shears' snip (ShearsPose) and the tilt of a ridden
 *   DecoVehicleEntity, which tilt applies to the rider's pose before the body yaw.
 * - The tilt is the vehicle renderer's turns (heading, pitch, lean, model yaw with the model's half
 *   turn, then the kind's lay while carrying riders) with the heading taken back out, so the body
 *   yaw applied after it still turns the rider: Ry(-yaw) Rx(pitch) Rz(lean) Q Rx(lay) Q^-1 Ry(yaw),
 *   Q = Ry(180 - modelYaw). It turns about the rider's own origin.
 * - limbTargets gives where the vehicle's hand and foot nodes are in the rider's player model
 *   (model pixels, the frame the living-entity renderer draws the model in: turned by 180 - body
 *   yaw, flipped and scaled, 1.501 down), for the left arm, right arm, left leg and right leg. A node
 *   on the model's +x side (the player's left) goes to the left limb; the first node on each side
 *   wins; a side without one is null.
 * - torsoLean is how far the torso bends forward about the hips (y 12) for the hands to reach their
 *   targets: shoulders at x +-5, y 2, arms reaching 10; the smallest lean in whole degrees up to 90
 *   that brings both within reach, else the one that leaves them least short.
 */
package com.lanvorio.decocraft.client.render.vehicle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.client.render.ShearsPose;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;
import com.lanvorio.decocraft.common.vehicles.VehicleProfile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public final class RiderPose {
    private static final float SHOULDER_X = 5f, SHOULDER_Y = 2f, HIPS_Y = 12f, REACH = 10f;
    private static final int MAX_LEAN = 90;

    private RiderPose() {
    }

    public static void tilt(PoseStack pose, VehicleRiderState state) {
        Quaternionf tilt = state.decocraft$tilt();
        if (tilt != null) pose.mulPose(tilt);
    }

    public static void fill(VehicleRiderState state, LivingEntity entity, float partial) {
        state.decocraft$ride(ShearsPose.snip(entity, partial),
                entity.getVehicle() instanceof DecoVehicleEntity vehicle ? vehicleTilt(vehicle, partial) : null);
    }

    private static Quaternionf vehicleTilt(DecoVehicleEntity vehicle, float partial) {
        float yaw = (float) Math.toRadians(vehicle.getYRot(partial));
        VehicleKind kind = vehicle.kind();
        float lay = kind != null && vehicle.isVehicle() ? kind.lay : 0f;
        Quaternionf model = new Quaternionf().rotateY((float) Math.toRadians(180f - vehicle.modelYaw()));
        return new Quaternionf().rotateY(-yaw)
                .rotateX((float) Math.toRadians(vehicle.getXRot(partial)))
                .rotateZ((float) Math.toRadians(vehicle.state.lean(partial)))
                .mul(model).rotateX((float) Math.toRadians(lay)).mul(new Quaternionf(model).conjugate())
                .rotateY(yaw);
    }

    public static float[][] limbTargets(DecoVehicleEntity vehicle, Player player, float yaw, float partial, float modelScale, boolean rest) {
        float[][] out = new float[4][];
        VehicleProfile profile = vehicle.profile();
        if (profile == null) return out;
        Vec3 feet = player.getPosition(partial).subtract(vehicle.getPosition(partial));
        for (int limb = 0; limb < 2; limb++) {
            boolean hand = limb == 0;
            int count = hand ? profile.hands.size() : profile.feet.size();
            for (int i = 0; i < count; i++) {
                Vec3 node = vehicle.limbTarget(hand, i, partial, rest);
                if (node == null) continue;
                float[] m = modelPoint(node.subtract(feet), yaw, modelScale);
                int slot = limb * 2 + (m[0] >= 0f ? 0 : 1);
                if (out[slot] == null) out[slot] = m;
            }
        }
        return out;
    }

    /** A world offset from the entity's origin in its player model's pixels. */
    public static float[] modelPoint(Vec3 fromOrigin, float bodyYaw, float modelScale) {
        Vector3f v = new Vector3f((float) fromOrigin.x, (float) fromOrigin.y, (float) fromOrigin.z)
                .rotateY((float) Math.toRadians(bodyYaw - 180f));
        return new float[] {-v.x / modelScale * 16f, (-v.y / modelScale + 1.501f) * 16f, v.z / modelScale * 16f};
    }

    public static float torsoLean(float @Nullable [] leftArm, float @Nullable [] rightArm) {
        float best = 0f;
        double bestShort = Double.MAX_VALUE;
        for (int deg = 0; deg <= MAX_LEAN; deg++) {
            double r = Math.toRadians(deg);
            double shortBy = Math.max(shortBy(leftArm, SHOULDER_X, r), shortBy(rightArm, -SHOULDER_X, r));
            if (shortBy < bestShort) {
                bestShort = shortBy;
                best = (float) r;
            }
            if (shortBy == 0) break;
        }
        return best;
    }

    /** How far a target lies beyond the arm's reach from its shoulder with the torso leant by r (front is -z). */
    private static double shortBy(float @Nullable [] target, float shoulderX, double r) {
        if (target == null) return 0;
        double dx = target[0] - shoulderX;
        double dy = target[1] - (HIPS_Y - (HIPS_Y - SHOULDER_Y) * Math.cos(r));
        double dz = target[2] + (HIPS_Y - SHOULDER_Y) * Math.sin(r);
        return Math.max(0, Math.sqrt(dx * dx + dy * dy + dz * dz) - REACH);
    }
}
