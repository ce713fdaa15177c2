/*
 * Once registered, runs a reflection pass at the start of each main level render. The pass gathers
 * capture jobs from two sources: mirror blocks whose positions already have texture entries, and
 * underlays whose material is flagged as a mirror. Both are filtered by the same distance and
 * frustum gates. The jobs are sorted by how stale their texture is, and at most CAPTURES_PER_FRAME
 * of them run. Entries whose position no longer holds a mirror block or an underlay are released
 * along the way.
 */
package com.lanvorio.decocraft.client.render.mirror;

import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.render.animated.AnimatedRenderer;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.MirrorBlock;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class MirrorRenderHooks {

    /**
     * Makes repeated register() calls add no second listener, which would run the pass twice per
     * frame.
     */
    private static boolean registered = false;

    /**
     * Compared against squared offsets so no square root is needed; 400 means 20 blocks from the
     * block centre.
     */
    public static final double REFLECTION_SAMPLE_DIST_SQ = 20.0 * 20.0;

    /**
     * Advances only on passes where reflections are enabled and a level is loaded.
     */
    private static long FRAME_COUNTER = 0L;

    public static long currentFrame() { return FRAME_COUNTER; }

    public static void register() {
        if (registered) return;
        registered = true;
        // Capture mirror reflections at the start of the main level render.
        LevelRenderEvents.START_MAIN.register(ctx -> {
            ProfilerFiller profiler = Profiler.get();
            profiler.push("decocraft_mirrors");
            // The finally keeps the profiler push and pop balanced even if a capture throws.
            try { renderMirrors(); } finally { profiler.pop(); }
        });
    }

    /**
     * Checked against MirrorWorldRenderer.capturesThisFrame() before each job runs, so jobs beyond
     * this count wait for a later frame.
     */
    private static final int CAPTURES_PER_FRAME = 2;

    // Mirrors never reflected sort first, then the least recently updated ones.
    private record Pending(MirrorTextureManager.Entry entry, Runnable capture) {
        /**
         * Long.MIN_VALUE sorts before any real timestamp, so a mirror with no lastReflectedEye
         * always goes ahead of one that has been reflected.
         */
        long age() { return entry.lastReflectedEye == null ? Long.MIN_VALUE : entry.lastUpdateNanos; }
    }
    /**
     * Reused across frames and cleared at the end of each pass.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    private static void renderMirrors() {
        if (!Config.mirrorReflections()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        FRAME_COUNTER++;

        // New frame: reset the per-frame capture budget.
        MirrorWorldRenderer.beginFrame();

        Camera cam = mc.gameRenderer.mainCamera();
        Vec3 camPos = cam.position();
        Frustum frustum = cam.getCullFrustum();
        UnderlayManager um = UnderlayManager.get(mc.level);

        // Allocated only when needed; releases are deferred until iteration over active() has
        // finished.
        List<BlockPos> stale = null;
        for (Map.Entry<BlockPos, MirrorTextureManager.Entry> e : MirrorTextureManager.active()) {
            BlockPos pos = e.getKey();
            BlockState state = mc.level.getBlockState(pos);
            MirrorBlock.Mirror mirror = MirrorBlock.of(state.getBlock());
            if (mirror == null) {
                // Underlay mirrors are not mirror blocks, so MirrorBlock.of() returns null for them.
                // Their textures must not be released here; they are handled in the pass below.
                if (um != null && um.hasUnderlay(pos)) continue;
                // Otherwise, the block at this position is gone or no longer a mirror — stale.
                if (stale == null) stale = new ArrayList<>();
                stale.add(pos);
                continue;
            }

            // Offset from the block centre; e.g. mirror (10,64,10) and camera (25.5,64.5,22.5)
            // give 225+0+156.25=381.25, under 400, so it passes.
            double dx = pos.getX() + 0.5 - camPos.x;
            double dy = pos.getY() + 0.5 - camPos.y;
            double dz = pos.getZ() + 0.5 - camPos.z;
            double distSq = dx * dx + dy * dy + dz * dz;

            // Skip mirrors beyond the reflection sampling distance.
            if (distSq > REFLECTION_SAMPLE_DIST_SQ) continue;

            // Frustum check for the reflection capture, with a margin around the mirror geometry.
            AABB bounds = new AABB(
                pos.getX() - 1, pos.getY(), pos.getZ() - 1,
                pos.getX() + 2, pos.getY() + 3, pos.getZ() + 2);
            if (!frustum.isVisible(bounds)) continue;

            // These values are resolved now and captured by the lambda, since rendering is
            // deferred until after sorting.
            float yaw = MirrorBlock.yaw(mc.level, pos, state);
            float scale = AnimatedRenderer.entryScale(mirror.meta());
            MirrorTextureManager.Entry entry = e.getValue();
            BBModel mirrorModel = mirror.model();
            PENDING.add(new Pending(entry, () -> MirrorWorldRenderer.renderReflection(entry, pos, yaw, scale, mirrorModel)));
        }

        if (stale != null) for (BlockPos p : stale) MirrorTextureManager.release(p);

        // Underlay mirrors, with the same distance and frustum gates as regular mirrors.
        UnderlayManager underlayManager = UnderlayManager.get(mc.level);
        if (underlayManager != null) {
            // Walks every underlay, not only positions with an existing texture entry.
            for (java.util.Map.Entry<BlockPos, UnderlayData> ue : underlayManager.getAllUnderlays().entrySet()) {
                BlockPos uPos = ue.getKey();
                UnderlayData data = ue.getValue();
                if (data == null || !data.isValid()) continue;

                JsonContainer.Entry meta = ModuleBlocks.MAT_TO_ENTRY.get(data.getMaterialId());
                BBModel uModel = ModuleBlocks.MAT_TO_BB_MODEL.get(data.getMaterialId());
                // Needs both a mirror-flagged entry and a loaded model for the material; otherwise
                // there is nothing to render.
                if (meta == null || !meta.mirror || uModel == null) continue;

                double udx = uPos.getX() + 0.5 - camPos.x;
                double udy = uPos.getY() + 0.5 - camPos.y;
                double udz = uPos.getZ() + 0.5 - camPos.z;
                double uDistSq = udx * udx + udy * udy + udz * udz;
                if (uDistSq > REFLECTION_SAMPLE_DIST_SQ) continue;

                AABB ubounds = new AABB(
                    uPos.getX() - 1, uPos.getY(), uPos.getZ() - 1,
                    uPos.getX() + 2, uPos.getY() + 3, uPos.getZ() + 2);
                if (!frustum.isVisible(ubounds)) continue;

                // getOrCreate gives the underlay a texture entry, so it shows up in active() on
                // later frames, where the hasUnderlay check keeps it from being released.
                MirrorTextureManager.Entry entry = MirrorTextureManager.getOrCreate(uPos);
                float uScale = AnimatedRenderer.entryScale(meta);
                // Yaw comes from the underlay's facing rather than MirrorBlock.yaw, since there is
                // no mirror block state here.
                PENDING.add(new Pending(entry, () ->
                        MirrorWorldRenderer.renderReflection(entry, uPos, data.getFacing().toYRot(), uScale, uModel)));
            }
        }

        if (PENDING.isEmpty()) return;
        // Ascending age: never-reflected mirrors come first, then the oldest update times, so the
        // budget goes to the stalest textures.
        PENDING.sort(Comparator.comparingLong(Pending::age));
        for (Pending p : PENDING) {
            // E.g. with five jobs, two run. The other three are dropped and gathered again next
            // frame, when the updated ones sort after them.
            if (MirrorWorldRenderer.capturesThisFrame() >= CAPTURES_PER_FRAME) break;
            p.capture().run();
        }
        // Cleared so jobs, and the entries and positions their lambdas hold, never carry over into
        // the next pass.
        PENDING.clear();
    }
}
