/*
 * Keeps a set of reflection render targets for each mirror position in a static map, so a mirror's
 * texture lasts between frames under a stable identifier. getOrCreate allocates the first
 * full-resolution target and registers it. ensureSize then moves the registered texture to the
 * wanted resolution tier, and when the full size changes it rebuilds every tier and the nested
 * target. ensureNested adds a second full-size target under its own id. release, releaseAll and
 * the snapshot from active remove entries and free both their texture registrations and their GPU
 * buffers. ACTIVE is a plain HashMap with no locking.
 */
package com.lanvorio.decocraft.client.render.mirror;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.lanvorio.decocraft.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

// One reflection texture per live mirror, keyed by the mirror's position. Each entry keeps a render target per
// resolution tier plus an optional nested target, all registered with the texture manager under the entry's ids.
public class MirrorTextureManager {
    /**
     * Per-mirror state: the texture targets this manager owns, plus cached geometry, culling and
     * timing fields that are public so render code can read and write them directly.
     */
    public static final class Entry {
        // The reflection texture currently registered under `id`; points at one of the tier targets below.
        private TextureTarget target;
        /**
         * Kept in step with target: ensureSize replaces both together and registers this texture
         * under id.
         */
        private MirrorRenderTexture texture;
        /**
         * Built from the block position in getOrCreate and fixed for the entry's life; every tier
         * switch re-registers under this same id, so anything bound to it picks up the new tier.
         */
        private final Identifier id;

        // Cached pane geometry, reused between composes while nothing it depends on changes.
        public Object cachedModel;
        public net.minecraft.world.phys.AABB cachedPaneBox;
        public float cachedPaneSize;
        public List<Vector3f[]> cachedPaneCorners;
        public Vector3f cachedPaneNormal;
        public Vector3f cachedPanePoint;
        // The mirror yaw and scale the pane geometry was cached for.
        public float cachedYaw = Float.NaN;
        /**
         * NaN compares unequal to every float, so the first comparison against a real yaw or scale
         * reads as a mismatch.
         */
        public float cachedScale = Float.NaN;

        // The last eye position this mirror was drawn from; null until the mirror has been composed.
        public Vec3 lastReflectedEye;
        // When the mirror was last composed.
        public long lastUpdateNanos;
        // The last frame this mirror was captured.
        public long lastCaptureFrame = -4611686018427387904L;

        // Which resolution tier of the reflection texture is currently wanted.
        public int tier = 0; // 0 full, 1 half, 2 quarter
        // Whether the current target has been drawn into since it was last switched.
        public boolean targetWritten = false;
        // The tier the current target was built for.
        public int targetTier = 0;

        // One target per resolution tier, built on demand by ensureSize.
        private final TextureTarget[] tierTargets = new TextureTarget[3];
        /**
         * Parallel to tierTargets: index t holds the texture wrapping tierTargets[t], or null when
         * that tier is not built.
         */
        private final MirrorRenderTexture[] tierTextures = new MirrorRenderTexture[3];

        // The full-resolution size the tier targets are derived from. A change here rebuilds every target.
        int fullWidth, fullHeight;
        // The resolution this entry was created at.
        final int fixedRes;
        // Whether the last compose drew dynamic content into this mirror.
        public boolean lastDynamic = true;
        // The sections the last compose visited and the meshes each one had.
        public SectionRenderDispatcher.RenderSection[] seenSections = new SectionRenderDispatcher.RenderSection[64];
        /**
         * Parallel to seenSections and seenNodes, slot for slot; seenCount says how many leading
         * slots are filled.
         */
        public SectionMesh[] seenMeshes = new SectionMesh[64];
        public long[] seenNodes = new long[64];
        public int seenCount;
        // The view area the sections were read from.
        public Object seenViewArea;
        // The culling state of the last compose.
        public net.minecraft.client.renderer.culling.Frustum lastFrustum;
        public Vector3f lastPlaneNormal;
        public float lastFar;
        public float lastTexelsPerBlock;
        public long lastEntitySignature;
        // The nested target, built by ensureNested, and its state.
        public Vec3 nestedEye;
        public long nestedUpdateNanos;
        public TextureTarget nestedTarget;
        public MirrorRenderTexture nestedTexture;
        public Identifier nestedId;
        // The render frame the nested image was last composed in.
        public long nestedFreshFrame = -1;
        public BlockPos nestedParent;
        // Whether rendering goes to the nested target instead of the main one.
        public boolean renderToNested = false;

        // The target rendering currently goes to: the nested one when requested and built, the main one otherwise.
        public TextureTarget activeTarget() {
            return renderToNested && nestedTarget != null ? nestedTarget : target;
        }

        /**
         * The initial target becomes tier 0 and its size becomes the full size, so a later
         * ensureSize with the same size and tier 0 reuses it instead of rebuilding.
         */
        Entry(TextureTarget target, MirrorRenderTexture texture, Identifier id, int fixedRes) {
            this.target = target; this.texture = texture; this.id = id; this.fixedRes = fixedRes;
            tierTargets[0] = target; tierTextures[0] = texture;
            this.fullWidth = target.width; this.fullHeight = target.height;
        }

        public int fixedRes() { return fixedRes; }

        public TextureTarget target() { return target; }
        public MirrorRenderTexture texture() { return texture; }
        public Identifier id() { return id; }
    }

    public static Entry getOrCreate(BlockPos pos) {
        // The key is made immutable because a mutable BlockPos changed after insertion could no
        // longer be found in the map.
        BlockPos key = pos.immutable();
        Entry existing = ACTIVE.get(key);
        if (existing != null) return existing;

        // Allocate a square target at the configured resolution.
        int res = Config.mirrorResolutionPx;
        TextureTarget target = new TextureTarget(
            "decocraft_mirror_" + key.asLong(), res, res, true, GpuFormat.RGBA8_UNORM);
        MirrorRenderTexture texture = new MirrorRenderTexture(target);
        // The path spells out x_y_z, so each position gets its own id.
        Identifier id = Identifier.fromNamespaceAndPath("decocraft", "mirror/" + key.getX() + "_" + key.getY() + "_" + key.getZ());

        // The id is registered before the entry is stored, so it already resolves to this texture
        // once the entry can be looked up.
        Minecraft.getInstance().getTextureManager().register(id, texture);
        Entry entry = new Entry(target, texture, id, res);
        ACTIVE.put(key, entry);
        return entry;
    }

    /**
     * Lookup only: returns null for a position with no entry and never allocates.
     */
    public static Entry get(BlockPos pos) {
        return ACTIVE.get(pos);
    }

    // Point the registered texture at the wanted tier, rebuilding the targets if the full size changed.
    public static void ensureSize(Entry e, int fullWidth, int fullHeight, int tier) {
        TextureManager texMgr = Minecraft.getInstance().getTextureManager();
        if (e.fullWidth != fullWidth || e.fullHeight != fullHeight) {
            // The id is released first, so the texture manager stops holding a texture whose
            // target is about to be destroyed.
            texMgr.release(e.id);
            // Every tier is derived from the old size, so all of them go.
            for (int t = 0; t < e.tierTargets.length; t++) {
                if (e.tierTargets[t] == null) continue;
                e.tierTargets[t].destroyBuffers();
                e.tierTargets[t] = null; e.tierTextures[t] = null;
            }
            e.target = null; // freed by the loop above
            e.fullWidth = fullWidth; e.fullHeight = fullHeight;
            // Rebuild the nested target at the new size if one exists.
            if (e.nestedTarget != null) {
                texMgr.release(e.nestedId);
                e.nestedTarget.destroyBuffers();
                e.nestedTarget = new TextureTarget("decocraft_mirror_nested_" + e.id.getPath(),
                        fullWidth, fullHeight, true, GpuFormat.RGBA8_UNORM);
                e.nestedTexture = new MirrorRenderTexture(e.nestedTarget);
                texMgr.register(e.nestedId, e.nestedTexture);
                // Clearing the parent and eye keeps the new, empty nested image from being taken
                // as drawn from a known source.
                e.nestedParent = null; e.nestedEye = null;
            }
        }

        // Each tier halves the size by a shift, with an 8-pixel floor. A full size of 512 gives
        // 512, 256 and 128 for tiers 0, 1 and 2. A full size of 20 at tier 2 gives 5, which is
        // raised to 8. tier must be 0 to 2, or the array index throws.
        int width = Math.max(8, fullWidth >> tier);
        int height = Math.max(8, fullHeight >> tier);
        TextureTarget wanted = e.tierTargets[tier];
        if (wanted == null || wanted.width != width || wanted.height != height) {
            // The destroy skips the target that is currently registered, since it is still live
            // until the swap below.
            if (wanted != null && wanted != e.target) wanted.destroyBuffers();
            wanted = new TextureTarget("decocraft_mirror_" + e.id.getPath() + "_t" + tier,
                    width, height, true, GpuFormat.RGBA8_UNORM);
            e.tierTargets[tier] = wanted;
            e.tierTextures[tier] = new MirrorRenderTexture(wanted);
        }
        // The swap only happens when the target differs, so repeated calls for the same tier and
        // size do no work and leave targetWritten and lastReflectedEye as they are.
        if (e.target != wanted) {
            // After a size change target is already null and the id already released above, so it
            // is not released twice.
            if (e.target != null) texMgr.release(e.id);
            e.target = wanted;
            e.targetTier = tier;
            // Marks the fresh tier as empty until something draws into it.
            e.targetWritten = false;
            e.texture = e.tierTextures[tier];
            texMgr.register(e.id, e.texture);
            // The new target has no contents yet, so forget the eye it was last drawn from.
            e.lastReflectedEye = null;
        }
    }

    // Build and register the nested target at the entry's full size, once.
    public static void ensureNested(BlockPos pos, Entry entry) {
        // Runs once: an existing nested target is kept as is, and only ensureSize resizes it.
        if (entry.nestedTarget != null) return;

        // Sized to the full size, not the current tier.
        entry.nestedTarget = new TextureTarget("decocraft_mirror_nested_" + pos.asLong(),
            entry.fullWidth, entry.fullHeight, true, GpuFormat.RGBA8_UNORM);
        entry.nestedTexture = new MirrorRenderTexture(entry.nestedTarget);
        entry.nestedId = Identifier.fromNamespaceAndPath("decocraft", "mirror_nested/" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ());
        Minecraft.getInstance().getTextureManager().register(entry.nestedId, entry.nestedTexture);
    }

    public static void release(BlockPos pos) {
        // The entry is removed from the map before its resources are freed; an unknown position
        // does nothing.
        Entry e = ACTIVE.remove(pos);
        if (e != null) releaseEntry(e);
    }

    /**
     * Releases both ids and destroys every built buffer. The entry's target and texture fields are
     * left pointing at the destroyed objects, so a released entry must not be drawn with again.
     */
    private static void releaseEntry(Entry e) {
        Minecraft.getInstance().getTextureManager().release(e.id);
        // Free every built tier; `target` is always one of them.
        for (int t = 0; t < e.tierTargets.length; t++) {
            if (e.tierTargets[t] == null) continue;
            e.tierTargets[t].destroyBuffers();
            e.tierTargets[t] = null;
        }
        if (e.nestedTarget != null) {
            Minecraft.getInstance().getTextureManager().release(e.nestedId);
            e.nestedTarget.destroyBuffers();
            e.nestedTarget = null;
        }
    }

    public static void releaseAll() {
        // Uses the iterator's remove, so entries can be dropped inside the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<BlockPos, Entry>> it = ACTIVE.entrySet().iterator();
        while (it.hasNext()) {
            releaseEntry(it.next().getValue());
            it.remove();
        }
    }

    public static Iterable<Map.Entry<BlockPos, Entry>> active() {
        // Snapshot, so callers can release entries while iterating.
        List<Map.Entry<BlockPos, Entry>> snapshot = new ArrayList<>(ACTIVE.size());
        for (Map.Entry<BlockPos, Entry> e : ACTIVE.entrySet()) {
            // Map.entry builds an unmodifiable pair, so setValue on a snapshot element cannot
            // write back into ACTIVE.
            snapshot.add(Map.entry(e.getKey(), e.getValue()));
        }
        return snapshot;
    }

    /**
     * The only store of entries, keyed by the immutable positions from getOrCreate.
     */
    private static final Map<BlockPos, Entry> ACTIVE = new HashMap<>();
}
