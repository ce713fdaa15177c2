/*
 * One particle definition, a Bedrock-style ".particle.json" read by SnowstormParticleLoader: the
 * object under "particle_effect" with its "description", optional "curves" and the
 * "minecraft:..." components, read by Gson into the fields below. Values that may be Molang
 * (a number or an expression text) are Molang fields, compiled once at load; the loader then calls
 * compile for the values that come in more than one form (initial speed, shape direction, tint,
 * curve nodes). The definition is shared by every emitter of the effect and never changed by them,
 * except for the gpuCurve cache DecoGpuParticles keeps on it.
 *
 * Choices where the callers show none: Molang is the plain part of the language - numbers,
 * + - * /, comparisons, && || !, ?:, parentheses, the particle and emitter variables, curves and the
 * common math.* functions (sin and cos in degrees); names are matched without case, an unknown name
 * reads 0, and "return" with a closing ';' is allowed, further statements are not. Hex colours are
 * "#RRGGBB" or "#AARRGGBB". Curves are linear, catmull_rom or bezier over numeric nodes.
 */
package com.lanvorio.decocraft.client.particles;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/**
 * A parsed Snowstorm (Bedrock) particle effect.
 */
public class SnowstormParticle {

    /**
     * Gson fills this from the file's "particle_effect" key. compile and the Scope constructor
     * read through it without a null check, so the key has to be present.
     */
    @SerializedName("particle_effect")
    public ParticleEffect particleEffect;

    /** DecoGpuParticles' curve table offset for this effect; Integer.MIN_VALUE until computed. */
    public transient int gpuCurve = Integer.MIN_VALUE;

    /**
     * curves may be null when the file has none; compile and the Scope constructor both check for
     * that before reading it.
     */
    public static class ParticleEffect {
        public Description description;
        public @Nullable Map<String, Curve> curves;
        public Components components;
    }

    public static class Description {
        public String identifier;
        @SerializedName("basic_render_parameters")
        public BasicRenderParameters basicRenderParameters;
    }

    /**
     * material and texture are kept as the text the file gives; nothing here checks them.
     */
    public static class BasicRenderParameters {
        public String material;
        public String texture;
        /** Above 0 the effect is drawn glowing. */
        public float glow;
    }

    /**
     * Each component is null when its key is absent. The emitter picks behaviour by testing these
     * for null, so a missing component simply switches that behaviour off.
     */
    public static class Components {
        /**
         * One Rate type serves both rates: the instant rate reads numParticles, and the steady
         * rate reads spawnRate and maxParticles.
         */
        @SerializedName("minecraft:emitter_rate_instant") public Rate emitterRateInstant;
        @SerializedName("minecraft:emitter_rate_steady") public Rate emitterRateSteady;
        /**
         * Looping and once share EmitterLifetime; the emitter reads sleepTime only for the looping
         * one.
         */
        @SerializedName("minecraft:emitter_lifetime_looping") public EmitterLifetime emitterLifetimeLooping;
        @SerializedName("minecraft:emitter_lifetime_once") public EmitterLifetime emitterLifetimeOnce;
        @SerializedName("minecraft:emitter_local_space") public LocalSpace emitterLocalSpace;
        /**
         * Four shapes share one class. The emitter uses the first one present in the order sphere,
         * box, disc, point.
         */
        @SerializedName("minecraft:emitter_shape_point") public Shape emitterShapePoint;
        @SerializedName("minecraft:emitter_shape_sphere") public Shape emitterShapeSphere;
        @SerializedName("minecraft:emitter_shape_box") public Shape emitterShapeBox;
        @SerializedName("minecraft:emitter_shape_disc") public Shape emitterShapeDisc;
        @SerializedName("minecraft:particle_lifetime_expression") public ParticleLifetime particleLifetimeExpression;
        /** A speed along the shape's direction, or a velocity [x, y, z]. */
        @SerializedName("minecraft:particle_initial_speed") public Object particleInitialSpeed;
        @SerializedName("minecraft:particle_initial_spin") public Spin particleInitialSpin;
        @SerializedName("minecraft:particle_motion_dynamic") public MotionDynamic particleMotionDynamic;
        @SerializedName("minecraft:particle_motion_parametric") public MotionParametric particleMotionParametric;
        @SerializedName("minecraft:particle_motion_collision") public Collision particleMotionCollision;
        /**
         * Matched against the block's full registry id text, exact and case-sensitive, by
         * List.contains.
         */
        @SerializedName("minecraft:particle_expire_if_in_blocks") public List<String> particleExpireIfInBlocks;
        @SerializedName("minecraft:particle_expire_if_not_in_blocks") public List<String> particleExpireIfNotInBlocks;
        /** Plane [a, b, c, d] relative to the emitter; a particle crossing it dies. */
        @SerializedName("minecraft:particle_kill_plane") public float[] particleKillPlane;
        @SerializedName("minecraft:particle_appearance_billboard") public ParticleAppearanceBillboard particleAppearanceBillboard;
        /**
         * compile turns color into either rgba or stops and colours, and the emitter calls colour
         * every tick.
         */
        @SerializedName("minecraft:particle_appearance_tinting") public Tinting particleAppearanceTinting;
        /** Present (an empty object) when the effect is lit by the world. */
        @SerializedName("minecraft:particle_appearance_lighting") public Object particleAppearanceLighting;

        /** The initial speed: one value, or three for a velocity. */
        transient Molang @Nullable [] speed;
    }

    /**
     * Absent values fall back in the emitter to 10 particles, 1 a second and 50 live.
     */
    public static class Rate {
        @SerializedName("num_particles") public Molang numParticles;
        @SerializedName("spawn_rate") public Molang spawnRate;
        @SerializedName("max_particles") public Molang maxParticles;
    }

    public static class EmitterLifetime {
        /**
         * Absent, active time is 10 s; absent, sleep time is 0, so a looping emitter never rests.
         */
        @SerializedName("active_time") public Molang activeTime;
        @SerializedName("sleep_time") public Molang sleepTime;
    }

    public static class LocalSpace {
        /**
         * The emitter reads only position: with it set, live particles are moved by each change of
         * the origin.
         */
        public boolean position;
        public boolean rotation;
    }

    /** Any of the point, sphere, box and disc shapes; each reads the members it has. */
    public static class Shape {
        /**
         * vec reads three entries; with fewer, or none, the offset is zero.
         */
        public Molang[] offset;
        /**
         * Sphere and disc default this to 1 when absent.
         */
        public Molang radius;
        @SerializedName("half_dimensions") public Molang[] halfDimensions;
        /**
         * For sphere and disc this pins the radius to its full length. For a box it pushes one
         * randomly chosen axis out to plus or minus 1 of the half size.
         */
        @SerializedName("surface_only") public boolean surfaceOnly;
        /** "outwards", "inwards" or a vector [x, y, z]. */
        public Object direction;
        /** "x", "y", "z" or a vector; the disc's normal. */
        @SerializedName("plane_normal") public Object planeNormal;

        /** The direction vector when one is given, else null. */
        transient Molang @Nullable [] directionVector;
        /**
         * Set by compile only when direction is the text "inwards"; the emitter then flips the
         * outward direction, unless a direction vector was given.
         */
        transient boolean inwards;
        /**
         * Null means the disc lies flat with an up normal.
         */
        transient Molang @Nullable [] normal;
    }

    public static class ParticleLifetime {
        /**
         * Absent, the lifetime is 1 s. Any nonzero value of expirationExpression on a tick kills
         * the particle then.
         */
        @SerializedName("max_lifetime") public Molang maxLifetime;
        @SerializedName("expiration_expression") public Molang expirationExpression;
    }

    /** Degrees and degrees a second. */
    public static class Spin {
        /**
         * The emitter turns both into radians before storing them on the particle.
         */
        public Molang rotation;
        @SerializedName("rotation_rate") public Molang rotationRate;
    }

    public static class MotionDynamic {
        /**
         * Each is evaluated per particle per tick and turned by the emitter yaw.
         * ParticleInstance.tick keeps the drag factor within 1e-4..1.
         */
        @SerializedName("linear_acceleration") public Molang[] linearAcceleration;
        @SerializedName("linear_drag_coefficient") public Molang linearDragCoefficient;
        @SerializedName("rotation_acceleration") public Molang rotationAcceleration;
        @SerializedName("rotation_drag_coefficient") public Molang rotationDragCoefficient;
    }

    public static class MotionParametric {
        /**
         * When relativePosition is set, the particle's position is set from its spawn point each
         * tick and the dynamic motion is skipped.
         */
        @SerializedName("relative_position") public Molang[] relativePosition;
        public Molang[] direction;
        public Molang rotation;
    }

    public static class Collision {
        /**
         * Applied negated: at 0.5 the crossing velocity component reverses at half its speed; at
         * 0, the default, it stops.
         */
        @SerializedName("coefficient_of_restitution") public float coefficientOfRestitution;
        @SerializedName("expire_on_contact") public boolean expireOnContact;
    }

    public static class ParticleAppearanceBillboard {
        /** Half width and half height, in blocks. */
        public Molang[] size;
        @SerializedName("facing_camera_mode") public String facingCameraMode;
        public UV uv;
    }

    public static class UV {
        /**
         * Gson keeps these initialisers when the keys are absent, since the class has a
         * no-argument constructor.
         */
        @SerializedName("texture_width") public int textureWidth = 1;
        @SerializedName("texture_height") public int textureHeight = 1;
        /**
         * Read only when there is no flipbook, and only when both arrays hold at least two
         * entries.
         */
        public Molang[] uv;
        @SerializedName("uv_size") public Molang[] uvSize;
        public Flipbook flipbook;
    }

    public static class Flipbook {
        /**
         * Kept as Gson reads them: numbers in a List<?> arrive as Double.
         */
        @SerializedName("base_UV") public List<?> baseUV = List.of(0, 0);
        @SerializedName("size_UV") public List<?> sizeUV = List.of(0, 0);
        @SerializedName("step_UV") public List<?> stepUV = List.of(0, 0);
        /**
         * Without stretchToLifetime, the frame is age times this rate. At 8 frames a second, an
         * age of 0.6 s gives frame 4.
         */
        @SerializedName("frames_per_second") public float framesPerSecond;
        /**
         * Fewer than one frame counts as one.
         */
        @SerializedName("max_frame") public Molang maxFrame;
        @SerializedName("stretch_to_lifetime") public boolean stretchToLifetime;
        /**
         * With loop set, the frame wraps modulo the frame count; without it, the frame holds on
         * the last one.
         */
        public boolean loop;
    }

    /** A colour [r, g, b(, a)] in 0..1, a hex text, or {"gradient": ..., "interpolant": ...}. */
    public static class Tinting {
        /**
         * Raw Gson value: a map, a list or a text. compile reads it once into the transient fields
         * below.
         */
        public Object color;

        /**
         * Set for a fixed colour or a list of channels; missing channels then read 1.
         */
        transient Molang @Nullable [] rgba;
        /**
         * Gradient keys in ascending order, with colours matching them index by index.
         */
        transient float[] stops;
        transient float[][] colours;
        transient Molang interpolant;

        /** Writes the colour for the variables in {@code s} into {@code out}. */
        void colour(Scope s, float[] out) {
            // A fixed colour takes precedence over any gradient.
            if (rgba != null) {
                for (int i = 0; i < 4; i++) out[i] = i < rgba.length ? (float) rgba[i].eval(s) : 1;
                return;
            }
            // An empty gradient leaves out as it was, so the particle keeps its last colour (white
            // at spawn).
            if (stops.length == 0) return;
            // Example: with stops {0, 0.5, 1} and t = 0.75, k walks to 1, and f = (0.75 - 0.5) /
            // 0.5 = 0.5, halfway between colours[1] and colours[2].
            float t = (float) interpolant.eval(s);
            int k = 0;
            while (k < stops.length - 1 && stops[k + 1] <= t) k++;
            float[] a = colours[k], b = colours[Math.min(k + 1, stops.length - 1)];
            // Past the last stop, or between two equal stops, f is 0, so the colour holds at
            // colours[k]. Below the first stop, f clamps to 0, giving the first colour.
            float f = k + 1 < stops.length && stops[k + 1] > stops[k]
                    ? Math.clamp((t - stops[k]) / (stops[k + 1] - stops[k]), 0, 1) : 0;
            for (int i = 0; i < 4; i++) out[i] = a[i] + (b[i] - a[i]) * f;
        }

        /**
         * "#FF8000" parses to 0xFF8000, giving r 1, g 128/255 and b 0, with alpha 1 because only
         * six digits follow the '#'. Eight digits put alpha in the top byte. Text that is not hex
         * throws NumberFormatException.
         */
        private static float[] fixed(Object v) {
            if (v instanceof String hex) {
                long x = Long.parseLong(hex.replace("#", ""), 16);
                float a = hex.replace("#", "").length() > 6 ? (x >> 24 & 255) / 255f : 1;
                return new float[] {(x >> 16 & 255) / 255f, (x >> 8 & 255) / 255f, (x & 255) / 255f, a};
            }
            // List entries must be numbers; a short list keeps 1 for the channels it lacks, and
            // any other kind of value stays white.
            float[] c = {1, 1, 1, 1};
            if (v instanceof List<?> l) {
                for (int i = 0; i < Math.min(4, l.size()); i++) c[i] = ((Number) l.get(i)).floatValue();
            }
            return c;
        }
    }

    /** A curve variable: input over horizontal_range (0..1) picks a value along the nodes. */
    public static class Curve {
        /**
         * Any type other than bezier or catmull_rom, or either of those with fewer than four
         * nodes, is read as linear.
         */
        public String type;
        public Molang input;
        @SerializedName("horizontal_range") public Molang horizontalRange;
        public Object nodes;

        /**
         * Numeric node values; compile makes non-numbers 0 and a non-list nodes value empty, so
         * that curve reads 0.
         */
        transient double[] values;

        double eval(Scope s) {
            int n = values.length;
            if (n == 0) return 0;
            double range = horizontalRange == null ? 1 : horizontalRange.eval(s);
            // A range of 0 counts as 1. Example: input 3 over range 6 gives t = 0.5.
            double t = Math.clamp(input == null ? 0 : input.eval(s) / (range == 0 ? 1 : range), 0, 1);
            // Bezier uses only the first four nodes, as the control points of one cubic.
            if ("bezier".equals(type) && n >= 4) {
                double u = 1 - t;
                return u * u * u * values[0] + 3 * u * u * t * values[1] + 3 * u * t * t * values[2] + t * t * t * values[3];
            }
            if ("catmull_rom".equals(type) && n >= 4) {
                // The spline runs from values[1] to values[n-2], with the end nodes as tangent
                // guides. For n = 5 and t = 0.5: at = 1, i = 1, f = 0, result values[2]; t = 1
                // gives values[3].
                double at = t * (n - 3);
                int i = Math.min((int) at, n - 4);
                double f = at - i, p0 = values[i], p1 = values[i + 1], p2 = values[i + 2], p3 = values[i + 3];
                return 0.5 * (2 * p1 + (p2 - p0) * f + (2 * p0 - 5 * p1 + 4 * p2 - p3) * f * f
                        + (3 * p1 - p0 - 3 * p2 + p3) * f * f * f);
            }
            // Example: with three nodes and t = 0.75, at = 1.5 and i = 1, giving halfway from
            // values[1] to values[2]. t = 1 gives the last node.
            double at = t * (n - 1);
            int i = Math.min((int) at, n - 1);
            return i + 1 < n ? values[i] + (values[i + 1] - values[i]) * (at - i) : values[i];
        }
    }

    /** Compiles the values that come in more than one form; called once by the loader. */
    void compile() {
        // Runs after Gson and before any emitter is built, since speed, directionVector, normal
        // and the tint fields stay null until it has run.
        Components c = particleEffect.components;
        if (c.particleInitialSpeed != null) {
            // Three entries become a velocity; one value is a speed along the shape direction. The
            // emitter tells them apart by length >= 3.
            c.speed = c.particleInitialSpeed instanceof List<?> l ? Molang.all(l) : new Molang[] {Molang.of(c.particleInitialSpeed)};
        }
        for (Shape s : new Shape[] {c.emitterShapePoint, c.emitterShapeSphere, c.emitterShapeBox, c.emitterShapeDisc}) {
            if (s == null) continue;
            // "outwards", or no direction at all, leaves both directionVector and inwards unset,
            // so the emitter uses the outward direction.
            if (s.direction instanceof List<?> l) s.directionVector = Molang.all(l);
            s.inwards = "inwards".equals(s.direction);
            if (s.planeNormal instanceof List<?> l) s.normal = Molang.all(l);
            else if (s.planeNormal instanceof String axis) {
                // The axis letter is compared case-sensitively; any other text gives an all-zero
                // normal.
                s.normal = Molang.all(List.of(axis.equals("x") ? 1 : 0, axis.equals("y") ? 1 : 0, axis.equals("z") ? 1 : 0));
            }
        }
        Tinting tint = c.particleAppearanceTinting;
        if (tint != null) {
            // Map keys are parsed as floats; TreeMap sorts them and keeps the last colour for a
            // duplicate key. A missing interpolant reads 0.
            if (tint.color instanceof Map<?, ?> m) {
                tint.interpolant = Molang.of(m.get("interpolant"));
                TreeMap<Float, float[]> at = new TreeMap<>();
                if (m.get("gradient") instanceof Map<?, ?> g) {
                    g.forEach((k, v) -> at.put(Float.parseFloat(k.toString()), Tinting.fixed(v)));
                } else if (m.get("gradient") instanceof List<?> g) {
                    // A list spreads its colours evenly: three colours get stops 0, 0.5 and 1; one
                    // colour gets stop 0.
                    for (int i = 0; i < g.size(); i++) at.put(g.size() == 1 ? 0 : (float) i / (g.size() - 1), Tinting.fixed(g.get(i)));
                }
                tint.stops = new float[at.size()];
                tint.colours = at.values().toArray(new float[0][]);
                int i = 0;
                for (float k : at.keySet()) tint.stops[i++] = k;
            } else if (tint.color instanceof List<?> l) {
                // Each channel may be an expression here, evaluated per particle by colour.
                tint.rgba = Molang.all(l);
            } else {
                // Hex text or any other value becomes four constant channels, so colour takes the
                // same rgba path.
                float[] f = Tinting.fixed(tint.color);
                tint.rgba = Molang.all(List.of(f[0], f[1], f[2], f[3]));
            }
        }
        if (particleEffect.curves != null) {
            for (Curve curve : particleEffect.curves.values()) {
                List<?> nodes = curve.nodes instanceof List<?> l ? l : List.of();
                // Non-numeric nodes become 0 rather than failing.
                curve.values = nodes.stream().mapToDouble(v -> v instanceof Number n ? n.doubleValue() : 0).toArray();
            }
        }
    }

    /** A Molang value: a constant, or an expression compiled into a tree of closures. */
    @FunctionalInterface
    public interface Molang {
        /**
         * Reads the variables at call time, so the caller writes the scope's slots first.
         */
        double eval(Scope s);

        /** A number, a boolean or an expression text; anything else reads 0. */
        static Molang of(@Nullable Object value) {
            // The number is captured once; evaluating it never touches the scope.
            if (value instanceof Number n) {
                double d = n.doubleValue();
                return s -> d;
            }
            if (value instanceof Boolean b) return b ? s -> 1 : s -> 0;
            // Parsed at load; a malformed text throws IllegalArgumentException from the Parser
            // then.
            if (value instanceof String text) return new Parser(text).all();
            // null and any other kind of value, such as a map, give a constant 0.
            return s -> 0;
        }

        static Molang[] all(List<?> values) {
            Molang[] out = new Molang[values.size()];
            for (int i = 0; i < out.length; i++) out[i] = of(values.get(i));
            return out;
        }

        /** Lower case, with the short prefixes written out: "v.x" is "variable.x". */
        static String name(String id) {
            // Lower-casing here and in Parser makes names match regardless of case, as the Scope's
            // curve keys are stored the same way.
            String n = id.toLowerCase(Locale.ROOT);
            if (n.startsWith("v.")) return "variable." + n.substring(2);
            if (n.startsWith("q.")) return "query." + n.substring(2);
            if (n.startsWith("t.")) return "temp." + n.substring(2);
            return n;
        }
    }

    /** The variables an expression reads: a particle's and its emitter's, and the effect's curves. */
    public static final class Scope {
        /**
         * Order matters: each name's index is its slot in v, so PARTICLE_RANDOM covers slots 2..5
         * and EMITTER_RANDOM covers 8..11.
         */
        static final List<String> NAMES = List.of("variable.particle_age", "variable.particle_lifetime",
                "variable.particle_random_1", "variable.particle_random_2", "variable.particle_random_3",
                "variable.particle_random_4", "variable.emitter_age", "variable.emitter_lifetime",
                "variable.emitter_random_1", "variable.emitter_random_2", "variable.emitter_random_3",
                "variable.emitter_random_4");
        static final int PARTICLE_AGE = 0, PARTICLE_LIFETIME = 1, PARTICLE_RANDOM = 2,
                EMITTER_AGE = 6, EMITTER_LIFETIME = 7, EMITTER_RANDOM = 8;

        /**
         * One set of values per emitter; the emitter rewrites the particle slots for each particle
         * before evaluating its expressions.
         */
        final double[] v = new double[NAMES.size()];
        /**
         * Unseeded. math.random, math.random_integer and the emitter's own draws all take from
         * this one stream.
         */
        final Random random = new Random();
        private final Map<String, Curve> curves = new HashMap<>();

        Scope(SnowstormParticle data) {
            // Keys are normalised with Molang.name so "v.x" and "variable.x" find the same curve.
            if (data.particleEffect.curves != null) data.particleEffect.curves.forEach((k, c) -> curves.put(Molang.name(k), c));
        }

        double curve(String name) {
            Curve c = curves.get(name);
            // An unknown curve name reads 0.
            return c == null ? 0 : c.eval(this);
        }
    }

    /** Recursive descent over one expression, lowest precedence first. */
    private static final class Parser {
        /**
         * Within a level, longer operators are tried first, so "<=" is not read as "<" followed by
         * "=".
         */
        private static final String[][] LEVELS = {{"||"}, {"&&"}, {"==", "!="}, {"<=", ">=", "<", ">"}, {"+", "-"}, {"*", "/"}};
        private final String s;
        private int i;

        Parser(String text) {
            // The whole text is lower-cased. "return " is stripped only at the very start, and one
            // trailing ';' at the end.
            String t = text.trim().toLowerCase(Locale.ROOT);
            if (t.startsWith("return ")) t = t.substring(7);
            if (t.endsWith(";")) t = t.substring(0, t.length() - 1);
            s = t;
        }

        Molang all() {
            Molang m = ternary();
            // Anything left unread, such as a second statement after ';', throws here.
            if (peek() != 0) throw new IllegalArgumentException("Molang: cannot read '" + s + "' at " + i);
            return m;
        }

        private Molang ternary() {
            Molang c = binary(0);
            if (!eat("?")) return c;
            // Right-associative: a ? b : c ? d : e reads as a ? b : (c ? d : e). Only the branch
            // chosen is evaluated.
            Molang a = ternary();
            if (!eat(":")) throw new IllegalArgumentException("Molang: ':' missing in '" + s + "'");
            Molang b = ternary();
            return x -> c.eval(x) != 0 ? a.eval(x) : b.eval(x);
        }

        private Molang binary(int level) {
            if (level == LEVELS.length) return unary();
            // Left-associative: "8 - 2 - 1" builds (8 - 2) - 1 = 5.
            Molang l = binary(level + 1);
            while (true) {
                String op = null;
                for (String o : LEVELS[level]) if (eat(o)) { op = o; break; }
                if (op == null) return l;
                Molang a = l, b = binary(level + 1);
                l = switch (op) {
                    // Java's || and && short-circuit, so b is evaluated only when needed; results
                    // are 1 or 0.
                    case "||" -> x -> a.eval(x) != 0 || b.eval(x) != 0 ? 1 : 0;
                    case "&&" -> x -> a.eval(x) != 0 && b.eval(x) != 0 ? 1 : 0;
                    case "==" -> x -> a.eval(x) == b.eval(x) ? 1 : 0;
                    case "!=" -> x -> a.eval(x) != b.eval(x) ? 1 : 0;
                    case "<=" -> x -> a.eval(x) <= b.eval(x) ? 1 : 0;
                    case ">=" -> x -> a.eval(x) >= b.eval(x) ? 1 : 0;
                    case "<" -> x -> a.eval(x) < b.eval(x) ? 1 : 0;
                    case ">" -> x -> a.eval(x) > b.eval(x) ? 1 : 0;
                    case "+" -> x -> a.eval(x) + b.eval(x);
                    case "-" -> x -> a.eval(x) - b.eval(x);
                    case "*" -> x -> a.eval(x) * b.eval(x);
                    // Division by zero follows double arithmetic and gives an infinity or NaN
                    // rather than throwing.
                    default -> x -> a.eval(x) / b.eval(x);
                };
            }
        }

        private Molang unary() {
            // Unary signs bind tighter than any binary operator: "-2 * 3" is (-2) * 3.
            if (eat("-")) { Molang a = unary(); return x -> -a.eval(x); }
            if (eat("!")) { Molang a = unary(); return x -> a.eval(x) == 0 ? 1 : 0; }
            if (eat("+")) return unary();
            return primary();
        }

        private Molang primary() {
            char ch = peek();
            if (eat("(")) {
                Molang m = ternary();
                if (!eat(")")) throw new IllegalArgumentException("Molang: ')' missing in '" + s + "'");
                return m;
            }
            int start = i;
            if (Character.isDigit(ch) || ch == '.') {
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) i++;
                double d = Double.parseDouble(s.substring(start, i));
                // A trailing 'f', as in "0.5f", is skipped.
                if (i < s.length() && s.charAt(i) == 'f') i++;
                return x -> d;
            }
            if (!Character.isLetter(ch) && ch != '_') throw new IllegalArgumentException("Molang: cannot read '" + s + "' at " + i);
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '.')) i++;
            String name = Molang.name(s.substring(start, i));
            if (eat("(")) {
                List<Molang> args = new ArrayList<>();
                if (!eat(")")) {
                    do args.add(ternary()); while (eat(","));
                    if (!eat(")")) throw new IllegalArgumentException("Molang: ')' missing in '" + s + "'");
                }
                return call(name, args);
            }
            switch (name) {
                case "true": return x -> 1;
                case "false": return x -> 0;
                case "math.pi": return x -> Math.PI;
                default:
            }
            // A name that is not a slot is looked up as a curve when evaluated, so an unknown name
            // reads 0.
            int slot = Scope.NAMES.indexOf(name);
            return slot >= 0 ? x -> x.v[slot] : x -> x.curve(name);
        }

        private static Molang call(String name, List<Molang> args) {
            // Arguments that are not given read 0.
            Molang a = args.size() > 0 ? args.get(0) : x -> 0;
            Molang b = args.size() > 1 ? args.get(1) : x -> 0;
            Molang c = args.size() > 2 ? args.get(2) : x -> 0;
            return switch (name) {
                case "math.abs" -> x -> Math.abs(a.eval(x));
                // Arguments to sin and cos are taken in degrees: math.sin(90) is 1.
                case "math.sin" -> x -> Math.sin(Math.toRadians(a.eval(x)));
                case "math.cos" -> x -> Math.cos(Math.toRadians(a.eval(x)));
                case "math.sqrt" -> x -> Math.sqrt(a.eval(x));
                case "math.floor" -> x -> Math.floor(a.eval(x));
                case "math.ceil" -> x -> Math.ceil(a.eval(x));
                case "math.round" -> x -> Math.round(a.eval(x));
                // Truncates toward zero: -1.7 gives -1.
                case "math.trunc" -> x -> (long) a.eval(x);
                case "math.exp" -> x -> Math.exp(a.eval(x));
                case "math.ln" -> x -> Math.log(a.eval(x));
                case "math.pow" -> x -> Math.pow(a.eval(x), b.eval(x));
                case "math.min" -> x -> Math.min(a.eval(x), b.eval(x));
                case "math.max" -> x -> Math.max(a.eval(x), b.eval(x));
                // Java's % keeps the sign of the dividend: math.mod(-1, 3) is -1.
                case "math.mod" -> x -> a.eval(x) % b.eval(x);
                // Arguments are value, low, high.
                case "math.clamp" -> x -> Math.min(Math.max(a.eval(x), b.eval(x)), c.eval(x));
                case "math.lerp" -> x -> a.eval(x) + (b.eval(x) - a.eval(x)) * c.eval(x);
                // A double in [a, b).
                case "math.random" -> x -> a.eval(x) + x.random.nextDouble() * (b.eval(x) - a.eval(x));
                case "math.random_integer" -> x -> {
                    long lo = Math.round(a.eval(x)), hi = Math.round(b.eval(x));
                    // Both ends are included: lo 1, hi 3 gives floor(r * 3) in 0..2, so 1..3.
                    return lo + (long) Math.floor(x.random.nextDouble() * (hi - lo + 1));
                };
                // An unknown function reads 0 rather than failing the parse.
                default -> x -> 0;
            };
        }

        private char peek() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            // Skips whitespace and returns char 0 at the end of the text; all relies on this to
            // find leftover input.
            return i < s.length() ? s.charAt(i) : 0;
        }

        private boolean eat(String token) {
            peek();
            // A plain prefix match at the current position, so the token's length decides how many
            // characters are consumed.
            if (!s.startsWith(token, i)) return false;
            i += token.length();
            return true;
        }
    }
}
