/*
 * Keeps client-side particle emitters for instruments being played, in two maps: one emitter per
 * block in SOURCES, and one per block plus a caller-chosen site key in PLACED. The first note or
 * noteAt call for an entry loads the particle definition, turns the emitter to the block's
 * horizontal facing and stores it without bursting; only later calls reset its idle count and
 * burst it. tick advances every emitter by one step, moves per-block emitters onto a carrying
 * player, and drops any entry that has been idle for over 200 ticks and has no live particles.
 * render draws both maps the same way, and clear empties them so the next note starts over.
 */
package com.lanvorio.decocraft.client.music;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.client.particles.SnowstormEmitter;
import com.lanvorio.decocraft.client.particles.SnowstormParticleLoader;
import com.lanvorio.decocraft.client.particles.SnowstormParticleRenderer;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Pretty notes coming out of a playing instrument.
 */
public final class NoteParticles {

    private NoteParticles() {
    }

    /**
     * One emitter with its world anchor; idle counts ticks since the last note, reset to 0 by note
     * or noteAt and raised by tick.
     */
    private static final class Source {
        final SnowstormEmitter emitter;
        Vec3 at;
        int idle;

        Source(SnowstormEmitter emitter, Vec3 at) {
            this.emitter = emitter;
            this.at = at;
        }
    }

    /**
     * Keys are immutable copies (see note), so a mutable position handed in later cannot shift a
     * stored key's hash.
     */
    private static final Map<BlockPos, Source> SOURCES = new HashMap<>();
    /**
     * Keyed by the packed block position plus the site key, so one block can hold several
     * independent emitters; their anchor comes only from the caller, never from place.
     */
    private static final Map<String, Source> PLACED = new HashMap<>();


    /**
     * Puffs from a specific playing site, keyed per block and site.
     */
    public static void noteAt(BlockPos pos, String key, Vec3 at, String particle) {
        // For example, key "left" on a block gives the packed long followed by "#left", distinct
        // from "right" on the same block.
        String id = pos.asLong() + "#" + key;
        Source existing = PLACED.get(id);
        if (existing == null) {
            var mc = Minecraft.getInstance();
            // With no level nothing is stored, so the next call tries again.
            if (mc.level == null) {
                return;
            }
            var def = SnowstormParticleLoader.loadParticle(mc.getResourceManager(), particle);
            // An unknown particle stores nothing, so every later call with it loads again.
            if (def == null) {
                return;
            }
            var emitter = new SnowstormEmitter(def);
            var state = mc.level.getBlockState(pos);
            if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                // NORTH and any other value fall to yaw 0; SOUTH is a half turn, EAST +π/2 and
                // WEST -π/2.
                float yaw = switch (mc.level.getBlockState(pos).getValue(BlockStateProperties.HORIZONTAL_FACING)) {
                    case SOUTH -> (float) Math.PI;
                    case EAST -> (float) (Math.PI / 2);
                    case WEST -> (float) (-Math.PI / 2);
                    default -> 0;
                };
                emitter.parametricYaw = yaw;
            }
            // The creating call neither bursts nor resets anything; bursts start with the next
            // call.
            PLACED.put(id, new Source(emitter, at));
            return;
        }
        existing.idle = 0;
        // The site may move between notes, so the anchor is replaced before bursting.
        existing.at = at;
        existing.emitter.burst();
    }

    /**
     * Puffs a fresh burst from the block's emitter, creating the emitter on first use.
     */
    public static void note(BlockPos pos, String particle) {
        Source existing = SOURCES.get(pos);
        if (existing == null) {
            var mc = Minecraft.getInstance();
            if (mc.level == null) {
                return;
            }
            var def = SnowstormParticleLoader.loadParticle(mc.getResourceManager(), particle);
            if (def == null) {
                return;
            }
            var emitter = new SnowstormEmitter(def);
            var state = mc.level.getBlockState(pos);
            // turn the emitter to the block's own facing
            if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                float yaw = switch (mc.level.getBlockState(pos).getValue(BlockStateProperties.HORIZONTAL_FACING)) {
                    case SOUTH -> (float) Math.PI;
                    case EAST -> (float) (Math.PI / 2);
                    case WEST -> (float) (-Math.PI / 2);
                    default -> 0;
                };
                emitter.parametricYaw = yaw;
            }
            // The rest spot is worked out once here; afterwards only a carrier's position can move
            // it, in tick.
            SOURCES.put(pos.immutable(), new Source(emitter, place(mc, pos, particle)));
            return;
        }
        existing.idle = 0;
        existing.emitter.burst();
    }

    /**
     * Where a player carrying this instrument plays it from, or null when nobody carries it.
     */
    private static @Nullable Vec3 carriedAt(Minecraft mc, BlockPos pos) {
        var holder = HeldPose.carrier(mc.level, pos);
        if (holder == null) {
            return null;
        }
        // a little ahead of where the player's body faces, one block up
        var ahead = Vec3.directionFromRotation(0, holder.yBodyRot);
        // Pitch 0 keeps the direction horizontal, so the spot is 0.35 block ahead of the body and
        // exactly one block above the feet.
        return holder.position().add(ahead.x * 0.35, 1.0, ahead.z * 0.35);
    }


    /**
     * The particle's rest spot - the carrier if held, else the model's locator named like the particle, else above the block.
     */
    private static Vec3 place(Minecraft mc, BlockPos pos, String particle) {
        // carried, the notes come from the holder, not a spot on the held model
        var carried = carriedAt(mc, pos);
        if (carried != null) {
            return carried;
        }
        // The locator is looked up under the particle's own name; a missing model, locator table
        // or entry falls through to the spot above the block.
        if (mc.level.getBlockEntity(pos) instanceof AnimatedTileEntity te && te.getModel() != null && te.getModel().locators != null) {
            var locator = te.getModel().locators.get(particle);
            if (locator != null && locator.position != null) {
                var facing = te.getBlockState().hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                        ? te.getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING)
                        : Direction.NORTH;
                // A missing meta or a scale of zero or less counts as 1.
                float scale = te.getMeta() != null && te.getMeta().scale > 0 ? te.getMeta().scale : 1f;
                // model-local space -> block, the same turn the model renders with
                double mx = locator.position.x / 16.0 * scale, my = locator.position.y / 16.0 * scale, mz = locator.position.z / 16.0 * scale;
                double px, pz;
                // With that example (mx 0.5, mz 0), SOUTH gives (-0.5, 0), EAST (0, 0.5) and WEST
                // (0, -0.5).
                switch (facing) {
                    case SOUTH -> { px = -mx; pz = -mz; }
                    case EAST -> { px = -mz; pz = mx; }
                    case WEST -> { px = mz; pz = -mx; }
                    default -> { px = mx; pz = mz; }
                }
                // Horizontal offsets count from the block's centre, height from its bottom face.
                return new Vec3(pos.getX() + 0.5 + px, pos.getY() + my, pos.getZ() + 0.5 + pz);
            }
        }
        // just above the block
        return new Vec3(pos.getX() + 0.5, pos.getY() + 1.25, pos.getZ() + 0.5);
    }


    /**
     * Each call steps every emitter by 0.05, a twentieth, at its current anchor.
     */
    public static void tick() {
        var mc = Minecraft.getInstance();
        // An explicit iterator lets it.remove() drop entries mid-loop without a
        // concurrent-modification error.
        var it = SOURCES.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            var source = entry.getValue();
            var carried = carriedAt(mc, entry.getKey());
            if (carried != null) {
                source.at = carried;
            }
            source.emitter.tick(0.05f, source.at);
            // gone quiet and drained - forget the source, the next note there wakes a new one
            if (++source.idle > 200 && !source.emitter.hasLiveParticles()) {
                it.remove();
            }
        }
        // Placed emitters never follow a carrier; only noteAt moves them.
        var placedIt = PLACED.values().iterator();
        while (placedIt.hasNext()) {
            var source = placedIt.next();
            source.emitter.tick(0.05f, source.at);
            if (++source.idle > 200 && !source.emitter.hasLiveParticles()) {
                placedIt.remove();
            }
        }
    }


    public static void clear() {
        SOURCES.clear();
        PLACED.clear();
    }


    /**
     * Draws every emitter with live particles, relative to the camera.
     */
    public static void render(PoseStack matrices, DecoBuffers buffers, Vec3 cameraPos) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // placed emitters ride alongside the per-block ones - same draw
        var all = new ArrayList<>(SOURCES.values());
        all.addAll(PLACED.values());
        for (var source : all) {
            if (!source.emitter.hasLiveParticles()) {
                continue;
            }
            matrices.pushPose();
            // Drawing is relative to the camera; the push and pop keep each emitter's translation
            // from carrying into the next.
            matrices.translate(source.at.x - cameraPos.x, source.at.y - cameraPos.y, source.at.z - cameraPos.z);
            SnowstormParticleRenderer.render(source.emitter, matrices, buffers,
                    LightCoordsUtil.getLightCoords(mc.level, BlockPos.containing(source.at)),
                    source.at, cameraPos);
            matrices.popPose();
        }
    }
}
