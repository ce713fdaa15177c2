/*
 * The geometry a vehicle's model gives: everything is read once from the model at the entry's
 * scale, in blocks, about the model's origin (the carrier's position, as bed nodes sit about the
 * block centre). Names are matched without case; lists are in name order.
 *
 * - seats, hands, feet: locators named seat*, hand*, foot* / feet*.
 * - forward: the model's front, toward a locator named "front", else north (-z) as blocks face;
 *   modelYaw turns it onto the carrier's heading (+z at yaw 0), with DecoSeating.rotate.
 * - headingBox: the elements' bounds turned by modelYaw; width is its size across the heading (the
 *   entity box is square, chosen so it does not reach past the sides), height its top;
 *   halfAcross/halfAlong its half extents.
 * - wheelbase: spread along the heading of locators named wheel* / axle*; 0 without two of them.
 * - pose drives the model's "drive" animation by distance travelled (one second per block), "steer"
 *   by the wheel angle (full left at 0, straight at half, full right at the end) and "walk" by the
 *   walk cycle, weighted by its ease.
 * - rigs: animations named rider*, the rider's pose; rigFor(seat) is "rider_<seat>", else "rider".
 */
package com.lanvorio.decocraft.common.vehicles;

import com.lanvorio.decocraft.common.blocks.DecoSeating;
import com.lanvorio.decocraft.models.bbmodel.BBAnimationSampler;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BBNodes;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class VehicleProfile {
    /** How far (blocks) a seat may lie off the look ray and still be picked by looking at it. */
    private static final double LOOK_REACH = 0.75D;

    public final List<Vec3> seats = new ArrayList<>();
    public final List<BBNodes.Attached> hands = new ArrayList<>();
    public final List<BBNodes.Attached> feet = new ArrayList<>();
    public final List<BBModelParts.Animation> rigs = new ArrayList<>();
    public final float scale;
    public final float[] forward;
    public final float modelYaw;
    public final AABB headingBox;
    public final float width, height, halfAcross, halfAlong, wheelbase;

    private final Map<String, BBAnimationSampler> drivers = new HashMap<>();
    private final BBModel model;

    public VehicleProfile(BBModel model, float scale) {
        this.model = model;
        this.scale = scale > 0F ? scale : 1F;
        Map<String, BBModelParts.Locator> byName = new TreeMap<>();
        model.locators.forEach((name, l) -> byName.put(name.toLowerCase(Locale.ROOT), l));
        Vec3 front = null;
        List<Vec3> wheels = new ArrayList<>();
        for (Map.Entry<String, BBModelParts.Locator> e : byName.entrySet()) {
            String name = e.getKey();
            if (name.startsWith("seat")) seats.add(BBNodes.position(e.getValue(), this.scale));
            else if (name.startsWith("hand")) hands.add(new BBNodes.Attached(e.getValue()));
            else if (name.startsWith("foot") || name.startsWith("feet")) feet.add(new BBNodes.Attached(e.getValue()));
            else if (name.startsWith("wheel") || name.startsWith("axle")) wheels.add(BBNodes.position(e.getValue(), this.scale));
            else if (name.equals("front")) front = BBNodes.position(e.getValue(), this.scale);
        }
        double length = front == null ? 0D : Math.sqrt(front.x * front.x + front.z * front.z);
        this.forward = length > 1.0E-4D ? new float[] {(float) (front.x / length), 0F, (float) (front.z / length)} : new float[] {0F, 0F, -1F};
        this.modelYaw = (float) Math.toDegrees(Math.atan2(0F - forward[0], 0F - forward[2]));

        this.headingBox = turned(bounds(model, this.scale));
        this.width = (float) headingBox.getXsize();
        this.height = (float) Math.max(0.1D, headingBox.maxY);
        this.halfAcross = (float) Math.max(-headingBox.minX, headingBox.maxX);
        this.halfAlong = (float) Math.max(-headingBox.minZ, headingBox.maxZ);

        double first = Double.MAX_VALUE, last = -Double.MAX_VALUE;
        for (Vec3 w : wheels) {
            double along = DecoSeating.rotate(w, modelYaw).z;
            first = Math.min(first, along);
            last = Math.max(last, along);
        }
        this.wheelbase = wheels.size() < 2 ? 0F : (float) (last - first);

        for (BBModelParts.Animation a : model.animations) {
            String name = a.name == null ? "" : a.name.toLowerCase(Locale.ROOT);
            if (name.startsWith("rider")) rigs.add(a);
            else if (name.equals("drive") || name.equals("steer") || name.equals("walk")) drivers.put(name, new BBAnimationSampler(a));
        }
    }

    /** The cubes' bounds in blocks; a unit cell about the origin when the model has none. */
    private static AABB bounds(BBModel model, float scale) {
        AABB box = null;
        for (BBModelParts.ElementBase base : model.elements) {
            if (!(base instanceof BBModelParts.Element e) || e.from == null || e.to == null) continue;
            AABB b = new AABB(e.from.x / 16D * scale, e.from.y / 16D * scale, e.from.z / 16D * scale, e.to.x / 16D * scale, e.to.y / 16D * scale, e.to.z / 16D * scale);
            box = box == null ? b : box.minmax(b);
        }
        return box != null ? box : new AABB(-0.5D, 0D, -0.5D, 0.5D, 1D, 0.5D);
    }

    /** The box turned by modelYaw about the vertical axis (its corners' bounds). */
    private AABB turned(AABB box) {
        AABB out = null;
        for (double x : new double[] {box.minX, box.maxX}) {
            for (double z : new double[] {box.minZ, box.maxZ}) {
                Vec3 c = DecoSeating.rotate(new Vec3(x, 0D, z), modelYaw);
                AABB corner = new AABB(c.x, box.minY, c.z, c.x, box.maxY, c.z);
                out = out == null ? corner : out.minmax(corner);
            }
        }
        return out;
    }

    /**
     * The free seat nearest the player's look ray, if one lies within reach of it; else the free
     * seat nearest the fallback point; -1 when every seat is taken.
     */
    public int pickSeat(IntFunction<Vec3> seatWorld, IntPredicate seatFree, Player player, Vec3 fallback) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1F);
        int looked = -1, nearest = -1;
        double lookedOff = LOOK_REACH, nearestDist = Double.MAX_VALUE;
        for (int seat = 0; seat < seats.size(); seat++) {
            if (!seatFree.test(seat)) continue;
            Vec3 at = seatWorld.apply(seat);
            Vec3 to = at.subtract(eye);
            double along = Math.max(0D, to.x * look.x + to.y * look.y + to.z * look.z);
            double off = to.subtract(look.scale(along)).length();
            if (off < lookedOff) {
                lookedOff = off;
                looked = seat;
            }
            double d = at.distanceTo(fallback);
            if (d < nearestDist) {
                nearestDist = d;
                nearest = seat;
            }
        }
        return looked >= 0 ? looked : nearest;
    }

    /** The rider rig animation for a seat, or null when the model has none for it. */
    public @Nullable BBModelParts.Animation rigFor(int seat) {
        BBModelParts.Animation own = model.animationPerName.get("rider_" + seat);
        return own != null ? own : model.animationPerName.get("rider");
    }

    /** This frame's channels per group from the driven animations, filled into reuse. */
    public Map<UUID, Map<BBModelParts.Channel, float[]>> pose(VehicleState state, VehicleKind kind, float partial, Map<UUID, Map<BBModelParts.Channel, float[]>> reuse) {
        reuse.values().forEach(Map::clear);
        sample("drive", Mth.lerp(partial, state.distanceO, state.distance), 1F, reuse, true);
        float lock = kind.steer_angle > 0F ? Mth.clamp(state.steer(partial) / kind.steer_angle, -1F, 1F) : 0F;
        BBAnimationSampler steer = drivers.get("steer");
        if (steer != null) sample("steer", (lock + 1F) / 2F * steer.animation().length, 1F, reuse, false);
        sample("walk", state.walkPos / 20F, state.walkSpeed, reuse, true);
        return reuse;
    }

    private void sample(String driver, float time, float weight, Map<UUID, Map<BBModelParts.Channel, float[]>> out, boolean loops) {
        BBAnimationSampler sampler = drivers.get(driver);
        if (sampler == null || weight <= 0F) return;
        float length = sampler.animation().length;
        float t = loops && length > 0F ? ((time % length) + length) % length : time;
        for (UUID group : sampler.groups()) sampler.sampleInto(group, t, weight, out.computeIfAbsent(group, g -> new EnumMap<>(BBModelParts.Channel.class)));
    }
}
