/*
 * Runs one Snowstorm effect: each tick spawns particles by the effect's rate while the emitter
 * lifetime lets it and it is not paused, then ages and moves every live particle. Callers tick it
 * with a fixed 0.05 s and the emitter's world origin, and draw getActiveParticles through
 * SnowstormParticleRenderer.
 *
 * Emission: emitter_rate_instant fires num_particles once per emitter loop (the first tick after
 * construction or burst, then at the start of each looping cycle); emitter_rate_steady spawns
 * spawn_rate a second while fewer than max_particles live. emitter_lifetime_looping cycles
 * active_time on and sleep_time off; emitter_lifetime_once is on for active_time only; with
 * neither the emitter stays on. burst restarts the emitter lifetime, so a one-shot effect fires
 * again. Spawning places a particle by the point, sphere, box or disc shape around the origin, and
 * gives it the lifetime, initial speed along the shape's direction and spin of the effect.
 *
 * Vectors the effect gives in its own space (shape offsets and points, directions, velocities,
 * accelerations, parametric paths) are turned into the world by orientation when one is set, else
 * about the up axis by the yaw of tick plus parametricYaw (radians, as NoteParticles gives it),
 * the turn NoteParticles places locators with: yaw 0 leaves them as drawn, a half turn turns a
 * north front south (DecoSeating.rotate at a model yaw 180 more). With emitter_local_space
 * position the live particles follow the origin as it moves.
 *
 * Effects DecoGpuParticles finds eligible spawn their particles there when it takes them; those
 * particles are counted until their lifetime ends (hasGpuParticles), and the emitter's GPU id is
 * released once none is left. A particle of a steady rate born part-way through a tick starts the
 * distance it would have flown since (DecoGpuParticles.flight).
 *
 * Choices where the callers show none: defaults are Bedrock's (active_time 10 s, lifetime 1 s,
 * speed 0, no acceleration); collision keeps a particle out of blocks with a collision shape and
 * flips the crossing velocity component scaled by the restitution; the kill plane is relative to
 * the current origin; a look that cannot be evaluated leaves the values it had.
 */
package com.lanvorio.decocraft.client.particles;

import com.lanvorio.decocraft.client.particles.SnowstormParticle.Molang;
import com.lanvorio.decocraft.client.particles.SnowstormParticle.Scope;
import com.lanvorio.decocraft.common.blocks.DecoSeating;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Spawns and simulates the particles of one Snowstorm particle effect.
 */
public class SnowstormEmitter {

    private static final float TICK = 0.05f;

    private final SnowstormParticle data;
    private final SnowstormParticle.Components c;
    private final Scope scope;
    private final boolean gpu;
    private final List<ParticleInstance> particles = new ArrayList<>();
    /** Emitter clock times at which the particles handed to the GPU run out. */
    private final PriorityQueue<Float> gpuLive = new PriorityQueue<>();

    /** Yaw in radians added to the tick's yaw for the effect's own vectors. */
    public float parametricYaw;
    /** A paused emitter spawns nothing; its live particles go on aging. */
    public boolean paused;
    /** Turns the effect's own vectors into world vectors; replaces the yaw when set. */
    public @Nullable UnaryOperator<Vec3> orientation;
    /** DecoGpuParticles' anchor id; 0 or -1 for none. */
    public int gpuId;

    /** Seconds since construction or the last burst; seconds since construction. */
    private float age, clock;
    /** Particles of the steady rate owed to the next spawn. */
    private float owed;
    /** The emitter loop whose instant burst has fired, -1 for none yet. */
    private int fired = -1;
    private float yaw;
    private @Nullable Vec3 origin;

    public SnowstormEmitter(SnowstormParticle data) {
        this.data = data;
        this.c = data.particleEffect.components;
        this.scope = new Scope(data);
        this.gpu = DecoGpuParticles.eligible(data);
        rollEmitter();
    }

    public SnowstormParticle getParticleData() {
        return data;
    }

    public List<ParticleInstance> getActiveParticles() {
        return particles;
    }

    public boolean hasGpuParticles() {
        return !gpuLive.isEmpty();
    }

    public boolean hasLiveParticles() {
        return !particles.isEmpty() || !gpuLive.isEmpty();
    }

    /** Starts the emitter lifetime over: a one-shot effect fires again on the next tick. */
    public void burst() {
        age = 0;
        owed = 0;
        fired = -1;
        rollEmitter();
    }

    public void tick(float dt, Vec3 origin) {
        tick(dt, origin, 0);
    }

    /** Spawns, then ages and moves every particle by {@code dt} seconds; {@code yaw} in degrees. */
    public void tick(float dt, Vec3 at, float yaw) {
        this.yaw = yaw;
        if (origin != null && c.emitterLocalSpace != null && c.emitterLocalSpace.position && !at.equals(origin)) {
            Vec3 moved = at.subtract(origin);
            for (ParticleInstance p : particles) {
                p.position = p.position.add(moved);
                p.spawnPosition = p.spawnPosition.add(moved);
            }
        }
        origin = at;
        clock += dt;
        while (!gpuLive.isEmpty() && gpuLive.peek() <= clock) gpuLive.poll();
        if (gpuId > 0 && gpuLive.isEmpty()) DecoGpuParticles.release(this);
        if (!paused) emit(dt);
        for (Iterator<ParticleInstance> it = particles.iterator(); it.hasNext();) {
            if (!step(it.next(), dt)) it.remove();
        }
        age += dt;
    }

    private void rollEmitter() {
        for (int i = 0; i < 4; i++) scope.v[Scope.EMITTER_RANDOM + i] = scope.random.nextFloat();
    }

    private void emit(float dt) {
        scope.v[Scope.EMITTER_AGE] = age;
        int loop = 0;
        if (c.emitterLifetimeLooping != null) {
            double active = eval(c.emitterLifetimeLooping.activeTime, 10), sleep = eval(c.emitterLifetimeLooping.sleepTime, 0);
            scope.v[Scope.EMITTER_LIFETIME] = active;
            double period = active + sleep;
            loop = period > 0 ? (int) (age / period) : 0;
            if (age - loop * period >= active) return;
        } else if (c.emitterLifetimeOnce != null) {
            double active = eval(c.emitterLifetimeOnce.activeTime, 10);
            scope.v[Scope.EMITTER_LIFETIME] = active;
            if (age >= active) return;
        }
        if (c.emitterRateInstant != null && loop != fired) {
            fired = loop;
            for (int n = (int) eval(c.emitterRateInstant.numParticles, 10); n > 0; n--) spawn(0);
        }
        if (c.emitterRateSteady != null) {
            double rate = eval(c.emitterRateSteady.spawnRate, 1), max = eval(c.emitterRateSteady.maxParticles, 50);
            owed += (float) (rate * dt);
            while (owed >= 1) {
                owed--;
                // this one was due owed / rate seconds ago
                if (particles.size() + gpuLive.size() < max) spawn(rate > 0 ? (float) (owed / rate) : 0);
            }
        }
    }

    /** Spawns one particle, {@code late} seconds after it was due. */
    private void spawn(float late) {
        ParticleInstance p = new ParticleInstance();
        for (int i = 0; i < 4; i++) p.random[i] = scope.random.nextFloat();
        p.maxLifetime = lifetime(p);
        vars(p);

        SnowstormParticle.Shape shape = c.emitterShapeSphere != null ? c.emitterShapeSphere
                : c.emitterShapeBox != null ? c.emitterShapeBox
                : c.emitterShapeDisc != null ? c.emitterShapeDisc : c.emitterShapePoint;
        Vec3 point = Vec3.ZERO, outward = Vec3.ZERO, offset = Vec3.ZERO;
        if (shape != null) {
            offset = vec(shape.offset);
            if (shape == c.emitterShapeSphere) {
                outward = randomUnit();
                point = outward.scale(eval(shape.radius, 1) * (shape.surfaceOnly ? 1 : Math.cbrt(scope.random.nextDouble())));
            } else if (shape == c.emitterShapeBox) {
                Vec3 h = vec(shape.halfDimensions);
                double[] r = {scope.random.nextDouble() * 2 - 1, scope.random.nextDouble() * 2 - 1, scope.random.nextDouble() * 2 - 1};
                if (shape.surfaceOnly) {
                    int face = scope.random.nextInt(3);
                    r[face] = r[face] < 0 ? -1 : 1;
                }
                point = new Vec3(r[0] * h.x, r[1] * h.y, r[2] * h.z);
                outward = point.lengthSqr() > 0 ? point.normalize() : Vec3.ZERO;
            } else if (shape == c.emitterShapeDisc) {
                Vec3 normal = shape.normal == null ? new Vec3(0, 1, 0) : vec(shape.normal).normalize();
                Vec3 u = normal.cross(Math.abs(normal.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
                Vec3 w = normal.cross(u);
                double angle = scope.random.nextDouble() * Math.PI * 2;
                outward = u.scale(Math.cos(angle)).add(w.scale(Math.sin(angle)));
                point = outward.scale(eval(shape.radius, 1) * (shape.surfaceOnly ? 1 : Math.sqrt(scope.random.nextDouble())));
            }
        }
        Vec3 direction = shape == null ? Vec3.ZERO
                : shape.directionVector != null ? vec(shape.directionVector)
                : shape.inwards ? outward.scale(-1) : outward;

        Vec3 velocity = Vec3.ZERO;
        if (c.speed != null && c.speed.length >= 3) velocity = vec(c.speed);
        else if (c.speed != null && direction.lengthSqr() > 0) velocity = direction.normalize().scale(eval(c.speed[0], 0));

        p.spawnPosition = origin.add(turn(offset.add(point)));
        p.position = p.spawnPosition;
        p.velocity = turn(velocity);
        if (c.particleInitialSpin != null) {
            p.rotation = (float) Math.toRadians(eval(c.particleInitialSpin.rotation, 0));
            p.rotationSpeed = (float) Math.toRadians(eval(c.particleInitialSpin.rotationRate, 0));
        }
        p.side = planeSide(p.position);
        dynamics(p);
        if (late > 0 && c.particleMotionParametric == null) DecoGpuParticles.flight(p, late / TICK);
        look(p);

        if (gpu) {
            float[] uv = SnowstormParticleRenderer.atlasUv(p, this);
            // the renderer's array is shared and spawn probes the look again, so it is copied
            if (uv != null && DecoGpuParticles.spawn(this, p, uv.clone(), SnowstormParticleRenderer.glows(this))) {
                gpuLive.add(clock + p.maxLifetime);
                return;
            }
        }
        particles.add(p);
    }

    /** Ages and moves one particle; false once it is gone. */
    private boolean step(ParticleInstance p, float dt) {
        p.age += dt;
        vars(p);
        if (p.age >= p.maxLifetime) return false;
        if (c.particleLifetimeExpression != null && eval(c.particleLifetimeExpression.expirationExpression, 0) != 0) return false;
        Vec3 before = p.position;
        SnowstormParticle.MotionParametric parametric = c.particleMotionParametric;
        if (parametric != null) {
            if (parametric.relativePosition != null) p.position = p.spawnPosition.add(turn(vec(parametric.relativePosition)));
            if (parametric.direction != null) p.direction = turn(vec(parametric.direction));
            if (parametric.rotation != null) p.rotation = (float) Math.toRadians(eval(parametric.rotation, 0));
        }
        if (parametric == null || parametric.relativePosition == null) {
            dynamics(p);
            SnowstormParticle.MotionDynamic d = c.particleMotionDynamic;
            p.tick(dt, d == null ? 0 : (float) Math.toRadians(eval(d.rotationAcceleration, 0)),
                    d == null ? 0 : (float) eval(d.rotationDragCoefficient, 0));
        }
        if (c.particleKillPlane != null && planeSide(p.position) * p.side < 0) return false;
        if (!inWorld(p, before)) return false;
        look(p);
        return true;
    }

    /** The block rules: expiry in or out of listed blocks, and collision. */
    private boolean inWorld(ParticleInstance p, Vec3 before) {
        Level level = Minecraft.getInstance().level;
        if (level == null || (c.particleExpireIfInBlocks == null && c.particleExpireIfNotInBlocks == null
                && c.particleMotionCollision == null)) return true;
        BlockState state = level.getBlockState(BlockPos.containing(p.position));
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        if (c.particleExpireIfInBlocks != null && c.particleExpireIfInBlocks.contains(id)) return false;
        if (c.particleExpireIfNotInBlocks != null && !c.particleExpireIfNotInBlocks.contains(id)) return false;
        if (c.particleMotionCollision != null && solid(level, p.position)) {
            if (c.particleMotionCollision.expireOnContact) return false;
            Vec3 at = p.position, v = p.velocity == null ? Vec3.ZERO : p.velocity;
            double bounce = -c.particleMotionCollision.coefficientOfRestitution;
            boolean x = solid(level, new Vec3(at.x, before.y, before.z));
            boolean y = solid(level, new Vec3(before.x, at.y, before.z));
            boolean z = solid(level, new Vec3(before.x, before.y, at.z));
            if (!x && !y && !z) x = y = z = true;
            p.position = new Vec3(x ? before.x : at.x, y ? before.y : at.y, z ? before.z : at.z);
            p.velocity = new Vec3(x ? v.x * bounce : v.x, y ? v.y * bounce : v.y, z ? v.z * bounce : v.z);
        }
        return true;
    }

    private static boolean solid(Level level, Vec3 at) {
        BlockPos pos = BlockPos.containing(at);
        return !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    private double planeSide(Vec3 at) {
        float[] k = c.particleKillPlane;
        if (k == null || k.length < 4 || origin == null) return 0;
        return k[0] * (at.x - origin.x) + k[1] * (at.y - origin.y) + k[2] * (at.z - origin.z) + k[3];
    }

    /** Acceleration and drag of the dynamic motion, for the particle's current variables. */
    private void dynamics(ParticleInstance p) {
        SnowstormParticle.MotionDynamic d = c.particleMotionDynamic;
        if (d == null) return;
        if (d.linearAcceleration != null) p.acceleration = turn(vec(d.linearAcceleration));
        p.linearDragCoefficient = (float) eval(d.linearDragCoefficient, 0);
    }

    /** Size, flipbook frame, UV region and colour for the particle's current variables. */
    private void look(ParticleInstance p) {
        SnowstormParticle.ParticleAppearanceBillboard b = c.particleAppearanceBillboard;
        if (b != null) {
            if (b.size != null && b.size.length >= 2) {
                p.size[0] = (float) (2 * b.size[0].eval(scope));
                p.size[1] = (float) (2 * b.size[1].eval(scope));
            }
            SnowstormParticle.UV uv = b.uv;
            if (uv != null && uv.flipbook != null) {
                SnowstormParticle.Flipbook f = uv.flipbook;
                int frames = Math.max(1, (int) eval(f.maxFrame, 1));
                int frame = f.stretchToLifetime && p.maxLifetime > 0
                        ? (int) (p.age / p.maxLifetime * frames) : (int) (p.age * f.framesPerSecond);
                p.currentFrame = f.loop ? frame % frames : Math.min(frame, frames - 1);
            } else if (uv != null && uv.uv != null && uv.uvSize != null && uv.uv.length >= 2 && uv.uvSize.length >= 2) {
                p.uvU = (float) uv.uv[0].eval(scope);
                p.uvV = (float) uv.uv[1].eval(scope);
                p.uvWidth = (float) uv.uvSize[0].eval(scope);
                p.uvHeight = (float) uv.uvSize[1].eval(scope);
            }
        }
        if (c.particleAppearanceTinting != null) c.particleAppearanceTinting.colour(scope, p.color);
    }

    /**
     * The look of a particle with these random inputs at this age and lifetime: width and height,
     * the atlas UVs {minU, minV, maxU, maxV}, then RGBA; null when the atlas is not there.
     */
    public float @Nullable [] probeLook(float age, float lifetime, float[] probeInputs) {
        ParticleInstance p = new ParticleInstance();
        System.arraycopy(probeInputs, 0, p.random, 0, Math.min(4, probeInputs.length));
        p.age = age;
        p.maxLifetime = lifetime;
        vars(p);
        look(p);
        float[] uv = SnowstormParticleRenderer.atlasUv(p, this);
        if (uv == null) return null;
        float[] size = p.getBillboardSize();
        return new float[] {size[0], size[1], uv[0], uv[1], uv[2], uv[3], p.color[0], p.color[1], p.color[2], p.color[3]};
    }

    /** A lifetime drawn as a new particle would draw it, in seconds. */
    public float probeLifetime() {
        ParticleInstance p = new ParticleInstance();
        for (int i = 0; i < 4; i++) p.random[i] = scope.random.nextFloat();
        return lifetime(p);
    }

    private float lifetime(ParticleInstance p) {
        vars(p);
        SnowstormParticle.ParticleLifetime l = c.particleLifetimeExpression;
        return (float) (l == null ? 1 : eval(l.maxLifetime, 1));
    }

    private void vars(ParticleInstance p) {
        scope.v[Scope.PARTICLE_AGE] = p.age;
        scope.v[Scope.PARTICLE_LIFETIME] = p.maxLifetime;
        for (int i = 0; i < 4; i++) scope.v[Scope.PARTICLE_RANDOM + i] = p.random[i];
    }

    private double eval(@Nullable Molang m, double fallback) {
        return m == null ? fallback : m.eval(scope);
    }

    private Vec3 vec(Molang @Nullable [] m) {
        return m == null || m.length < 3 ? Vec3.ZERO : new Vec3(m[0].eval(scope), m[1].eval(scope), m[2].eval(scope));
    }

    private Vec3 randomUnit() {
        double y = scope.random.nextDouble() * 2 - 1, angle = scope.random.nextDouble() * Math.PI * 2, r = Math.sqrt(1 - y * y);
        return new Vec3(r * Math.cos(angle), y, r * Math.sin(angle));
    }

    /** The effect's own vector in the world. */
    private Vec3 turn(Vec3 v) {
        if (orientation != null) return orientation.apply(v);
        float degrees = yaw + (float) Math.toDegrees(parametricYaw);
        return degrees == 0 ? v : DecoSeating.rotate(v, degrees + 180);
    }
}
