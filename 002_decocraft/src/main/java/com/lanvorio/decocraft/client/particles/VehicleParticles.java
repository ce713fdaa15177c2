/*
 * Drives particle effects attached to vehicle entities. Each tick walks the rendered entities,
 * checks every particle spec against its gates (speed range, ridden, ground), and keeps one Source
 * per vehicle, spec and locator in SOURCES with its position moved to where the vehicle now is. It
 * then ticks every emitter and drops sources that are no longer reported and have no live
 * particles left. render draws the sources at the positions the last tick stored. clear empties
 * the map, and the next tick rebuilds whatever the world still needs.
 */
package com.lanvorio.decocraft.client.particles;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.vehicles.VehicleKind;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Emits a vehicle's particle effects (smoke while driving, say), bound to the entity so they follow
 * it as it moves: the same {@link SnowstormEmitter}, positioned by the entity's current yaw and
 * position and gated on its live speed.
 */
public final class VehicleParticles {
    private VehicleParticles() {}

    /** One running emitter, keyed by entity + particle-spec slot + source locator. Continuous effects
     *  pause rather than being re-created each time the vehicle crosses the speed gate. */
    private static final class Source {
        /**
         * Built once from the loaded particle data and kept for the life of the source, so
         * particles already spawned keep aging across ticks.
         */
        final SnowstormEmitter emitter;
        /** An instant burst, re-triggered every {@code every} ticks while the gate holds. */
        final boolean oneShot;
        /** Where this source sits now - its own locator pushed through the vehicle transform, so one
         *  vehicle's separate locators don't collapse onto its origin. */
        Vec3 at;
        /**
         * Ticks counted toward the re-trigger cadence; it only advances for one-shot sources while
         * their gate holds.
         */
        int age;
        /**
         * Reset to false at the start of every tick and set again when a vehicle still reports
         * this source; unseen sources are paused and later removed.
         */
        boolean seen;
        Source(SnowstormEmitter emitter, boolean oneShot, Vec3 at) {
            this.emitter = emitter;
            this.oneShot = oneShot;
            this.at = at;
        }
    }

    /**
     * Keys pack entity id, spec index and locator index into one long; see the key line in tick.
     */
    private static final Map<Long, Source> SOURCES = new HashMap<>();

    /** Syncs the emitters to the vehicles in {@code level}, then ages their particles. */
    public static void tick(ClientLevel level) {
        Minecraft client = Minecraft.getInstance();
        // Cleared first, so that after the entity walk only sources some vehicle still reports are
        // marked.
        for (Source s : SOURCES.values()) s.seen = false;
        for (Entity entityIn : level.entitiesForRendering()) {
            if (!(entityIn instanceof DecoVehicleEntity vehicle)) continue;
            VehicleKind kind = vehicle.kind();
            if (kind == null || kind.particles == null) continue;
            // Absolute speed, so reversing passes the same speed gates as driving forward.
            float speed = Math.abs(vehicle.state.speed);
            String ground = null;                 // resolved lazily - only a ground-gated spec asks
            for (int i = 0; i < kind.particles.length; i++) {
                VehicleKind.Particle pspec = kind.particles[i];
                if (pspec == null || pspec.particle == null) continue;
                // Both speed bounds are inclusive; a ridden spec also needs at least one passenger
                // on the vehicle.
                boolean on = speed >= pspec.min_speed && speed <= pspec.max_speed
                        && (!pspec.ridden || vehicle.isVehicle());
                // The ground id is looked up only when the other gates already hold, and at most
                // once per vehicle per tick.
                if (on && pspec.on != null) {
                    if (ground == null) ground = vehicle.groundId();
                    on = VehicleKind.groundMatches(pspec.on, ground);
                }
                for (int j = 0; j < pspec.at.length; j++) {
                    // Entity id above bit 16, spec index in bits 8 to 15, locator index in the low
                    // 8 bits; for example, id 5, spec 1, locator 2 gives 327680 + 256 + 2 =
                    // 327938. The fields stay distinct while both indices are below 256.
                    long key = ((long) vehicle.getId() << 16) | ((long) i << 8) | j;
                    Source src = SOURCES.get(key);
                    // No source yet and the gate is off: nothing is loaded or created for this
                    // locator.
                    if (src == null && !on) continue;
                    // Track the locator through the vehicle's yaw.
                    Vec3 at = place(vehicle, pspec.at[j]);
                    if (src == null) {
                        SnowstormParticle data = SnowstormParticleLoader.loadParticle(client.getResourceManager(), pspec.particle);
                        // On a failed load nothing is stored, so the load is tried again on the
                        // next tick the gate holds.
                        if (data == null || data.particleEffect == null || data.particleEffect.components == null) continue;
                        src = new Source(new SnowstormEmitter(data),
                                data.particleEffect.components.emitterRateInstant != null, at);
                        SOURCES.put(key, src);
                    } else if (src.oneShot && on && (++src.age % Math.max(1, pspec.every) == 0)) {
                        src.emitter.burst();                 // re-trigger the burst on its cadence
                    }
                    // Continuous effects hold their emitter but pause when the gate drops them.
                    src.emitter.paused = !on && !src.oneShot;
                    src.at = at;
                    src.seen = true;
                }
            }
        }
        Iterator<Source> it = SOURCES.values().iterator();
        while (it.hasNext()) {
            Source src = it.next();
            // Continuous emitters whose vehicle no longer reports them stop spawning, but their
            // existing particles keep aging below.
            if (!src.seen && !src.oneShot) src.emitter.paused = true;   // held emitters stop once their vehicle is gone
            // 0.05 seconds is one game tick at 20 ticks per second.
            src.emitter.tick(0.05F, src.at);
            // An unseen source is dropped only once its particles have died out, so its effect
            // fades rather than vanishing at once.
            if (!src.seen && !src.emitter.hasLiveParticles()) it.remove();
        }
    }

    /**
     * The world position of a hull {@code [x, y, z]} {@code at} in 1/16ths: the offset is rotated
     * around the up axis by the vehicle's yaw and added to its position. A missing coordinate
     * defaults to 0.
     */
    private static Vec3 place(DecoVehicleEntity vehicle, float[] at) {
        // Locator values are in sixteenths of a block; for example, at = [8, 0, 16] gives x 0.5
        // and z 1.0.
        double x = at.length > 0 ? at[0] / 16.0 : 0;
        double y = at.length > 1 ? at[1] / 16.0 : 0;
        double z = at.length > 2 ? at[2] / 16.0 : 0;
        // getYRot is in degrees. At yaw 0 (sin 0, cos 1) the point is (X - x, Y + y, Z + z); at
        // yaw 90 (sin 1, cos 0) it becomes (X - z, Y + y, Z - x).
        double yaw = Math.toRadians(vehicle.getYRot());
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        return new Vec3(vehicle.getX() - sin * z - cos * x,
                vehicle.getY() + y,
                vehicle.getZ() + cos * z - sin * x);
    }

    /** Drops every emitter, as on a world reload - {@link #tick} re-creates any the world still needs. */
    public static void clear() {
        SOURCES.clear();
    }

    /** Draws every emitter with live particles at its source position, lit by the light there. */
    public static void render(PoseStack matrices, DecoBuffers buffers, Vec3 cameraPos) {
        Minecraft client = Minecraft.getInstance();
        // Without a level there is no light to sample, so nothing is drawn.
        if (client.level == null) return;

        for (Source src : SOURCES.values()) {
            // Sources with no live particles are skipped, including paused ones that have gone
            // quiet.
            if (!src.emitter.hasLiveParticles()) continue;
            matrices.pushPose();
            // Each source carries its own world position, set in tick().
            matrices.translate(src.at.x - cameraPos.x, src.at.y - cameraPos.y, src.at.z - cameraPos.z);
            SnowstormParticleRenderer.render(src.emitter, matrices, buffers,
                    LightCoordsUtil.getLightCoords(client.level, BlockPos.containing(src.at)), src.at, cameraPos);
            matrices.popPose();
        }
    }
}
