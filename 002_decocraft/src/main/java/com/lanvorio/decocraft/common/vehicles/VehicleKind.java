/*
 * The rules of one kind of vehicle, as vehicles.json gives them under the kind's name (Gson reads
 * the fields by name, so they keep the JSON's snake_case). A key the file leaves out keeps the
 * default below; the defaults are those the entity uses when it has no kind at all (gravity 0.04,
 * step 1, look range 60 + 45) and otherwise plain values for a small land vehicle.
 *
 * Ground specs (sprint_on, a surface's or a particle's "on") are lists of block ids without the
 * namespace, matched exactly against the id of the block the vehicle stands on ("air" while
 * airborne); a missing list matches any ground.
 */
package com.lanvorio.decocraft.common.vehicles;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

public class VehicleKind {
    /** Body width in blocks; 0 keeps the model's. */
    public float width;
    /** Downward pull per tick. */
    public double gravity = 0.04D;
    public float step_height = 1F;
    /** Top speed forward, blocks per tick; sprinting multiplies it by sprint_speed. */
    public float max_speed = 0.4F;
    public float sprint_speed = 1.5F;
    /** Top speed backward as a share of max_speed. */
    public float reverse_speed = 0.3F;
    /** Speed gained or shed per tick at full throttle or braking. */
    public float acceleration = 0.02F;
    /** Share of the speed kept each tick without throttle. */
    public float coast = 0.95F;
    /** Full wheel angle in degrees, and degrees it moves per tick. */
    public float steer_angle = 30F;
    public float steer_rate = 5F;
    /** Roll in degrees into a full-speed, full-lock turn (bikes lean, cars do not). */
    public float lean;
    /** Upward speed of a jump from the ground; 0 cannot jump. */
    public float jump;
    /** How deep a floating hull sits below the waterline, in blocks. */
    public float draft = 0.1F;
    /** Riders lie back by lay degrees about lay_pivot (y, z in sixteenths). */
    public float lay;
    public float[] lay_pivot = {0F, 0F};
    /** Degrees a rider may look away from the heading, on top of 45. */
    public float look_range = 60F;
    /** Scale of the feet's animated motion, and their largest distance from the centre line. */
    public float pedal_stroke = 1F;
    public float stance;
    /** Empty ticks before the vehicle parks as a block. */
    public int park_delay = 100;
    /** The vehicle rolls into a nearby rack when left. */
    public boolean rack;
    public boolean water_only;
    @Nullable
    public String[] sprint_on;
    @Nullable
    public Surface[] surfaces;
    @Nullable
    public Particle[] particles;
    /** The driver is drawn in the rig's pose, and his own body in first person. */
    public boolean rider_pose;
    public boolean first_person_body;

    /** How one ground changes the drive. */
    public static class Surface {
        /** Plain ground: full speed and grip. */
        public static final Surface DEFAULT = new Surface();

        @Nullable
        public String[] on;
        /** Share of the top speed and of the acceleration on this ground. */
        public float speed = 1F;
        public float grip = 1F;
    }

    /** A particle effect the vehicle emits. */
    public static class Particle {
        public String particle;
        /** Speed band (blocks per tick, both ends inclusive) in which it shows. */
        public float min_speed;
        public float max_speed = Float.MAX_VALUE;
        /** Only while someone rides. */
        public boolean ridden;
        @Nullable
        public String[] on;
        /** Emitter positions in sixteenths, in the vehicle's heading frame. */
        public float[][] at = {{0F, 0F, 0F}};
        /** Ticks between bursts of a one-shot effect. */
        public int every = 1;
    }

    /** The first surface whose ground spec takes this ground, else the plain one. */
    public Surface surface(String groundId) {
        if (surfaces != null) for (Surface s : surfaces) if (s != null && groundMatches(s.on, groundId)) return s;
        return Surface.DEFAULT;
    }

    public static boolean groundMatches(@Nullable String[] spec, String groundId) {
        return spec == null || Arrays.asList(spec).contains(groundId);
    }
}
