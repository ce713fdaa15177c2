/*
 * One live particle of a SnowstormEmitter, in world coordinates and seconds. The emitter fills it
 * at spawn and evaluates its look (size, colour, flipbook frame, UV region) every tick; tick here
 * takes one step of the dynamic motion the way DecoGpuParticles and the GPU shader sum it:
 * v += a dt, v *= 1 - drag dt (kept within 1e-4..1), p += v dt. Rotation is in radians, so the
 * renderer can hand it to Axis.ZP.rotation as it is.
 */
package com.lanvorio.decocraft.client.particles;

import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A single particle spawned by a Snowstorm emitter.
 */
public class ParticleInstance {

    public Vec3 position;
    public Vec3 spawnPosition;
    public @Nullable Vec3 velocity;
    public @Nullable Vec3 acceleration;
    public float linearDragCoefficient;
    /** Seconds. */
    public float maxLifetime;
    /** RGBA, 0..1. */
    public float @Nullable [] color = {1, 1, 1, 1};
    public float rotation;
    public float rotationSpeed;
    public int currentFrame;
    /** The static UV region in texture pixels. */
    public float uvU, uvV, uvWidth, uvHeight;

    /** Seconds lived. */
    float age;
    /** variable.particle_random_1..4. */
    final float[] random = new float[4];
    /** Width and height in blocks: twice the billboard's half size; 0.2 when the effect gives none. */
    final float[] size = {0.2f, 0.2f};
    /** A direction set by the parametric motion, in place of the velocity's. */
    @Nullable Vec3 direction;
    /** Which side of the kill plane the particle was born on. */
    double side;

    public float[] getBillboardSize() {
        return size;
    }

    /** The way the particle points: its parametric direction, else its velocity; null when still. */
    public @Nullable Vec3 getDirectionForBillboard() {
        Vec3 d = direction != null ? direction : velocity;
        return d == null || d.lengthSqr() < 1e-8 ? null : d.normalize();
    }

    /** One step of dynamic motion and spin, {@code dt} seconds long. */
    void tick(float dt, float rotationAcceleration, float rotationDrag) {
        Vec3 v = velocity == null ? Vec3.ZERO : velocity;
        if (acceleration != null) v = v.add(acceleration.scale(dt));
        v = v.scale(Math.min(1, Math.max(1e-4, 1 - linearDragCoefficient * dt)));
        velocity = v;
        position = position.add(v.scale(dt));
        rotationSpeed += (rotationAcceleration - rotationDrag * rotationSpeed) * dt;
        rotation += rotationSpeed * dt;
    }
}
