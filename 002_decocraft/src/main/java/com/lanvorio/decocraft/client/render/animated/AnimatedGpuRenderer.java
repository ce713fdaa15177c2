/*
 * Caches the geometry of animated blocks, vehicles and previews on the GPU so that each frame
 * draws from buffers instead of rebuilding vertices. submit is called once per block per frame. It
 * captures a block's static parts into per-render-type layers, merges those into one buffer per
 * chunk section, and queues the moving bones. drawSolid and drawTranslucent then draw the queued
 * sections, bones and vehicles. Bones are either skinned on the GPU from a shared matrix texture
 * or posed on the CPU into batches. Mirror passes reuse the same caches and may clip the mirror's
 * own block. All of this state lives in static maps and lists, and is driven by a frame counter
 * that advances when drawTranslucent ends each frame.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.pbr.DecoBloom;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;
import com.lanvorio.decocraft.client.pbr.DecoPostPasses;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.client.render.DecoColors;
import com.lanvorio.decocraft.client.render.DecoDataTexture;
import com.lanvorio.decocraft.client.render.mirror.MirrorWorldRenderer;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.blocks.MirrorBlock;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;

/**
 * Caches animated blocks' geometry on the GPU. Static parts are captured once
 * per variant and merged per chunk section; moving parts are captured bone by
 * bone in rest space and either posed on the CPU or skinned on the GPU from a
 * matrix texture. Any failure falls back to the immediate path for the rest of
 * the session.
 */
@Environment(EnvType.CLIENT)
public final class AnimatedGpuRenderer {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Frames an entry may go unseen before its geometry is freed. */
    private static final int KEEP_FRAMES = 240;

    /** Entries within this many blocks of the camera get the longer timeout below. */
    private static final double KEEP_NEAR = 64;
    /**
     * Timeout for a near entry. Because sweep only runs every KEEP_FRAMES frames, an entry is
     * freed somewhere between its timeout and one sweep interval after it.
     */
    private static final int KEEP_FRAMES_NEAR = 7200;

    /**
     * Geometry captures allowed per frame; blocks beyond it draw the immediate
     * way until a later frame.
     */
    private static final int MAX_BUILDS_PER_FRAME = 6;
    /**
     * Counts first-time captures in the current frame against MAX_BUILDS_PER_FRAME.
     * drawTranslucent sets it back to zero as the frame ends.
     */
    private static int buildsThisFrame;

    /** Cleared for the rest of the session after any failure in the cached path. */
    private static volatile boolean useGpuPath = DecoBlockRenderTypes.shadingIsOurs();
    /**
     * frame advances once per frame in drawTranslucent. Entries, sections and vehicle meshes use
     * it to record when they were last seen, which drives their expiry. generation rises with each
     * reset() and is stored on every entry built under it, so submit's validity check rejects an
     * entry from an older generation.
     */
    private static int frame, generation;

    /**
     * Static geometry of one render type for one block. rebuild merges it into a section's
     * SectionLayer, and Entry.close frees the native vertex memory.
     */
    private static final class BlockLayer {
        final RenderType type;
        /** Captured vertices in the layer's vertex format, relative to the block; native memory. */
        final ByteBuffer vertices;
        final int vertexCount;

        BlockLayer(RenderType type, ByteBuffer vertices, int vertexCount) {
            this.type = type;
            this.vertices = vertices;
            this.vertexCount = vertexCount;
        }
    }

    /**
     * Cache record for one block position, keyed by BlockPos.asLong in ENTRIES or
     * UNDERLAY_ENTRIES. It owns its static layers, its bones and its mirror-clipped copy. Release
     * it with close, through drop when it belongs to a section.
     */
    private static final class Entry {
        /**
         * SectionPos key of the chunk section holding the block. It is used to find the entry's
         * Section and to derive the section origin for local coordinates.
         */
        final long section;
        /** Block position. */
        final int x, y, z;
        final List<BlockLayer> layers = new ArrayList<>();

        /**
         * Set by build. queueBones clears it when the walked bones no longer match the capture,
         * which sends the next submit back through build.
         */
        boolean built;
        // The inputs the geometry was captured against — a change rebuilds.
        JsonContainer.Entry meta;
        BBModel model;
        Direction facing;
        int subRotation;
        double rest;
        int packedLight;
        int partitionHash;
        int displayHash;
        CardinalLighting lighting;
        @Nullable String excludeNode;
        /** The {@link AnimatedRenderer.AnimatedRenderState#variantHash} the geometry was built for. */
        int variantHash;

        /** Per-bone captures in the renderer's bone order; null without moving parts. */
        @Nullable List<Bone> bones;

        /**
         * Each bone's current transform (walked matrix times rest inverse),
         * cached per pose object and version.
         */
        org.joml.Matrix4f @Nullable [] posed;
        /**
         * The pose object and its version that posed was computed from. queueBones compares the
         * object by identity and the version by value before reusing the matrices.
         */
        @Nullable Object posedWith;
        int posedVersion;

        /**
         * gen is compared with generation in submit. lastFrame is the frame in which the block was
         * last submitted, in the main view or a mirror, and sweep reads it for expiry.
         */
        int gen;
        int lastFrame;

        // This entry's geometry without the quads behind its own mirror plane (section-local, packed like SectionLayer).
        final Map<RenderType, SectionLayer> own = new HashMap<>();
        /**
         * The plane point, normal and margin the clipped geometry was built for. ownReflection
         * skips rebuilding while an equal array comes in, and closeOwn nulls it to force the next
         * rebuild.
         */
        float @Nullable [] ownPlane;

        /** Free the clipped geometry; the next mirror pass rebuilds it against the then-current plane. */
        void closeOwn() {
            for (SectionLayer layer : own.values()) layer.close();
            own.clear();
            ownPlane = null;
        }


        Entry(net.minecraft.core.BlockPos pos) {
            // Shifting right by four floors negative coordinates too. For example, block z = -3
            // lands in section -1, whose origin is -16.
            this.section = net.minecraft.core.SectionPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
            this.x = pos.getX();
            this.y = pos.getY();
            this.z = pos.getZ();
        }

        /**
         * Frees everything the entry owns but leaves its section membership untouched. Callers go
         * through drop, which also marks the section dirty so its merged buffers are rebuilt
         * without this entry.
         */
        void close() {
            closeOwn();
            for (BlockLayer layer : layers) {
                org.lwjgl.system.MemoryUtil.memFree(layer.vertices);
            }
            layers.clear();
            if (bones != null) {
                for (Bone bone : bones) bone.close();
                bones = null;
            }
            // The pose cache is cleared so a rebuilt entry never reuses matrices sized for its old
            // bone list.
            posed = null;
            posedWith = null;
            built = false;
        }
    }

    /** One bone's captured vertices, in the bone's rest space. */
    private static final class Bone {
        final RenderType type;
        /**
         * Null when the bone produced no geometry. Such a bone still holds its place in the list,
         * so list indices keep matching the order in which the walk reports matrices.
         */
        @Nullable ByteBuffer vertices;
        final int vertexCount;
        /**
         * The bone's rest transform, inverted: the walked matrix times this
         * poses the captured vertices.
         */
        final org.joml.Matrix4f restInverse;

        /** Vertices posed on the CPU, cached for the matrix that produced them. */
        @Nullable ByteBuffer posedVertices;
        /**
         * Compared by reference in batchBones. Because the posed matrices are mutated in place,
         * queueBones nulls this field whenever it rewrites them.
         */
        org.joml.@Nullable Matrix4f posedFor;

        /**
         * Index in SKIN_SLOTS when the bone is GPU-skinned, otherwise -1; and
         * its first vertex in the skin buffer, or -1.
         */
        int slot = -1;
        /**
         * skinFirst stays -1 while the bone is only pending and has not yet been written into the
         * skin buffer.
         */
        int skinFirst = -1;

        Bone(RenderType type, @Nullable ByteBuffer vertices, int vertexCount, org.joml.Matrix4f restInverse) {
            this.type = type;
            this.vertices = vertices;
            this.vertexCount = vertexCount;
            this.restInverse = restInverse;
        }

        /**
         * Leaves the skin first, which returns its slot to SKIN_FREE and may count its vertices as
         * holes, then frees both native copies. A second call finds nothing left to free.
         */
        void close() {
            skinRemove(this);
            if (vertices != null) {
                org.lwjgl.system.MemoryUtil.memFree(vertices);
                vertices = null;
            }
            if (posedVertices != null) {
                org.lwjgl.system.MemoryUtil.memFree(posedVertices);
                posedVertices = null;
            }
            posedFor = null;
        }
    }

    /** One bone to draw this frame, with its transform. */
    private static final class BoneDraw {
        /**
         * Mutable so that pooled instances can be refilled by boneDraw. The transform is held by
         * reference, not copied, so a later in-place change to the matrix shows up in the queued
         * draw.
         */
        private Entry entry;
        private Bone bone;
        private org.joml.Matrix4f transform;

        Entry entry() { return entry; }
        Bone bone() { return bone; }
        org.joml.Matrix4f transform() { return transform; }
    }

    /**
     * BoneDraws are pooled; the pool is handed out from the start again once
     * both bone queues are empty.
     */
    private static final List<BoneDraw> DRAW_POOL = new ArrayList<>();
    private static int drawsUsed;

    /**
     * Hands out the next pooled BoneDraw, growing the pool by one when every instance is in use.
     */
    private static BoneDraw boneDraw(Entry entry, Bone bone, org.joml.Matrix4f transform) {
        // The cursor rewinds only when both queues are empty. Otherwise draws handed to a pending
        // mirror pass earlier in the frame would be overwritten by main-view draws.
        if (MAIN_BONES.isEmpty() && MIRROR_BONES.isEmpty()) drawsUsed = 0;
        if (drawsUsed == DRAW_POOL.size()) DRAW_POOL.add(new BoneDraw());
        BoneDraw bd = DRAW_POOL.get(drawsUsed++);
        bd.entry = entry;
        bd.bone = bone;
        bd.transform = transform;
        return bd;
    }

    /**
     * One render type of a section: every member's geometry, concatenated in
     * section-local coordinates and uploaded as one buffer. Only a membership
     * change uploads.
     */
    private static final class SectionLayer {
        /**
         * Vertex buffer holding all members' quads. It is drawn with the shared sequential quad
         * index buffer, or with the sorted one for translucent layers.
         */
        GpuBuffer buffer;
        /**
         * Six indices for every four-vertex quad in the buffer.
         */
        int indexCount;
        /** member → {firstVertex, vertexCount}. */
        final Map<Entry, int[]> ranges = new HashMap<>();
        /** Quad centres (section-local) for sorting a translucent layer; null otherwise. */
        float @Nullable [] centres;
        /** Back-to-front index buffer, rebuilt once the eye has moved far enough. */
        @Nullable GpuBuffer sorted;
        /**
         * Section-local eye position the sorted index buffer was built for. sortedFor measures the
         * new eye against it.
         */
        float sortedX, sortedY, sortedZ;
        /** Squared eye travel that triggers a re-sort. */
        private static final float RESORT = 1.0F / 16.0F;

        void close() {
            if (buffer != null) {
                buffer.close();
                buffer = null;
            }
            if (sorted != null) {
                sorted.close();
                sorted = null;
            }
            centres = null;
            indexCount = 0;
        }

        /** The index buffer ordering the quads back to front for this section-local eye. */
        GpuBuffer sortedFor(float x, float y, float z) {
            float mx = x - sortedX, my = y - sortedY, mz = z - sortedZ;
            // Squared travel is compared with RESORT. A value of 1/16 means a move of a quarter
            // block: moving 0.2 blocks gives 0.04 and keeps the old order. The first call always
            // sorts, because sorted is still null.
            if (sorted != null && mx * mx + my * my + mz * mz < RESORT) return sorted;

            // Centres are present only for layers whose type sorts on upload. drawSections calls
            // this only when the centres exist.
            float[] c = centres;
            int quads = c.length / 3;
            long[] keys = new long[quads];
            for (int q = 0; q < quads; q++) {
                float dx = c[q * 3] - x, dy = c[q * 3 + 1] - y, dz = c[q * 3 + 2] - z;
                // Each key packs the quad's squared distance into the high 32 bits and the quad's
                // index into the low 32. Squared distances are never negative, and non-negative
                // float bit patterns order like their values, so sorting the longs sorts by
                // distance while carrying the index along.
                keys[q] = ((long) Float.floatToIntBits(dx * dx + dy * dy + dz * dz) << 32) | q;
            }
            // Ascending order puts the nearest quad first.
            Arrays.sort(keys);

            // Six four-byte int indices per quad.
            ByteBuffer indices = org.lwjgl.system.MemoryUtil.memAlloc(quads * 6 * 4).order(ByteOrder.nativeOrder());
            try {
                // The keys are walked from the end, so the farthest quad's indices come first and
                // nearer quads are drawn over it.
                for (int i = quads - 1; i >= 0; i--) {
                    // Casting to int keeps the low 32 bits, which are the quad number. Its four
                    // vertices start at quad * 4, and the two triangles are (v, v+1, v+2) and
                    // (v+2, v+3, v). For quad 5 that gives 20, 21, 22, 22, 23, 20.
                    int v = (int) keys[i] * 4;
                    indices.putInt(v).putInt(v + 1).putInt(v + 2)
                            .putInt(v + 2).putInt(v + 3).putInt(v);
                }
                indices.flip();
                // The old order is closed only once the new indices are ready in staging memory.
                if (sorted != null) sorted.close();
                sorted = RenderSystem.getDevice().createBuffer(
                        () -> "Decocraft section glass order",
                        GpuBuffer.USAGE_INDEX, indices);
            } finally {
                // The staging memory is freed even when buffer creation throws.
                org.lwjgl.system.MemoryUtil.memFree(indices);
            }
            sortedX = x;
            sortedY = y;
            sortedZ = z;
            return sorted;
        }
    }

    /** A chunk section's cached members and their merged layers. */
    private static final class Section {
        /**
         * World coordinates of the section's minimum corner, equal to sixteen times the section
         * coordinates.
         */
        final int originX, originY, originZ;
        /**
         * Insertion-ordered, so rebuild lays members out in a stable order and each member's
         * vertex range stays contiguous.
         */
        final Set<Entry> members = new LinkedHashSet<>();
        final Map<RenderType, SectionLayer> layers = new LinkedHashMap<>();
        /**
         * Starts dirty so the first draw merges the layers. Every membership change sets it again,
         * and rebuild clears it.
         */
        boolean dirty = true;
        /**
         * The frame in which the section was last added to WANTED. It keeps the section from being
         * queued twice in one frame.
         */
        int wantedFrame = -1;

        Section(long key) {
            this.originX = net.minecraft.core.SectionPos.x(key) << 4;
            this.originY = net.minecraft.core.SectionPos.y(key) << 4;
            this.originZ = net.minecraft.core.SectionPos.z(key) << 4;
        }

        /**
         * Frees the merged GPU layers but keeps the member set. rebuild calls this before merging
         * again, and sweep calls it on sections left with no members.
         */
        void close() {
            for (SectionLayer layer : layers.values()) layer.close();
            layers.clear();
        }
    }

    /** Entries for blocks drawn normally. */
    private static final Map<Long, Entry> ENTRIES = new HashMap<>();
    /** Entries for underlay renders, kept apart from the normal ones. */
    private static final Map<Long, Entry> UNDERLAY_ENTRIES = new HashMap<>();

    /**
     * Underlay renders and normal renders of the same position get separate entries, so neither
     * one invalidates the other's cache.
     */
    private static Map<Long, Entry> entries(AnimatedRenderer.AnimatedRenderState state) {
        return state.underlay ? UNDERLAY_ENTRIES : ENTRIES;
    }
    /**
     * Sections keyed by SectionPos, shared by both entry maps. A section can hold a normal and an
     * underlay entry of the same position side by side.
     */
    private static final Map<Long, Section> SECTIONS = new HashMap<>();

    /** Sections to draw this frame. */
    private static final List<Section> WANTED = new ArrayList<>();
    /** Bones to draw in the main view this frame, and in the next mirror pass. */
    private static final List<BoneDraw> MAIN_BONES = new ArrayList<>();
    private static final List<BoneDraw> MIRROR_BONES = new ArrayList<>();

    /** Bones captured for a single frame by frameGeometry — closed after the frame's draw. */
    private static final List<Bone> FRAME_BONES = new ArrayList<>();

    /**
     * Shared identity transform for per-frame bones. Nothing writes to it.
     */
    private static final org.joml.Matrix4f IDENTITY = new org.joml.Matrix4f();

    /**
     * Captures geometry for this frame only and queues it as identity-posed
     * bones of the block's entry. Returns false when the block has no built
     * entry.
     */
    static boolean frameGeometry(AnimatedRenderer.AnimatedRenderState state,
                                 Consumer<DecoBuffers> draw) {
        // Only a block that already has a built entry can take this route. The entry supplies the
        // section offset and the lighting that bone drawing needs.
        Entry entry = useGpuPath ? entries(state).get(state.blockPos.asLong()) : null;
        if (entry == null || !entry.built) return false;
        // Inside a mirror pass the bones go to the mirror queue, which drawForMirrorPass empties
        // after drawing.
        List<BoneDraw> queue = MirrorWorldRenderer.RENDERING_MIRROR ? MIRROR_BONES : MAIN_BONES;

        // The callback draws into private builders, one per render type, rather than into the real
        // buffers.
        Capture capture = new Capture();
        DecoModelBoxes.setCapturing(true);
        try {
            draw.accept(capture);
            for (Map.Entry<RenderType, com.mojang.blaze3d.vertex.BufferBuilder> e : capture.builders.entrySet()) {
                MeshData mesh = e.getValue().build();
                // A builder that received no vertices yields null and is skipped.
                if (mesh == null) continue;
                try {
                    // Each render type becomes one bone with the identity transform.
                    ByteBuffer data = mesh.vertexBuffer();
                    // The vertices are copied into native memory owned by the bone, because the
                    // mesh is closed immediately afterwards.
                    ByteBuffer copy = org.lwjgl.system.MemoryUtil.memAlloc(data.remaining()).order(ByteOrder.nativeOrder());
                    copy.put(data.duplicate()).flip();
                    Bone bone = new Bone(e.getKey(), copy, mesh.drawState().vertexCount(), IDENTITY);
                    // FRAME_BONES keeps these bones alive until drawTranslucent closes them at the
                    // end of the frame.
                    FRAME_BONES.add(bone);
                    queue.add(boneDraw(entry, bone, IDENTITY));
                } finally {
                    mesh.close();
                }
            }
        } finally {
            DecoModelBoxes.setCapturing(false);
            // Closing the capture releases all builder memory, including builders whose mesh came
            // out empty.
            capture.close();
        }
        return true;
    }

    private static final org.joml.Vector4f WHITE = new org.joml.Vector4f(1, 1, 1, 1);
    private static final org.joml.Vector3f ZERO_OFFSET = new org.joml.Vector3f();
    private static final org.joml.Matrix4f IDENTITY_TEX = new org.joml.Matrix4f();

    private AnimatedGpuRenderer() {}

    /**
     * Returns which parts the caller still draws itself: ALL, ANIMATED, or
     * null for none.
     */
    public static AnimatedModelRenderer.@Nullable Part submit(AnimatedRenderer renderer,
                                                               AnimatedRenderer.AnimatedRenderState state) {
        // With the cached path off, or no block position to key on, the caller draws everything
        // itself.
        if (!useGpuPath || state.blockPos == null) return AnimatedModelRenderer.Part.ALL;

        long key = state.blockPos.asLong();
        Map<Long, Entry> entries = entries(state);
        Entry entry = entries.get(key);

        // In a mirror pass the static parts come from every cached section that drawForMirrorPass
        // finds in the frustum. This branch only decides the moving parts.
        if (MirrorWorldRenderer.RENDERING_MIRROR) {
            if (entry != null && entry.built) {
                // Being seen in a mirror counts as being seen, which keeps the entry from
                // expiring.
                entry.lastFrame = frame;
                // A zero partition hash means no moving parts, so the caller has nothing left to
                // draw.
                if (entry.partitionHash == 0) return null;
                if (!MirrorWorldRenderer.animatedPartsVisible(state.blockPos)) return null;
                // If there are no captured bones, or the walk no longer matches them, the result
                // is ANIMATED and the caller draws the moving parts itself.
                if (entry.bones != null && queueBones(renderer, state, entry, MIRROR_BONES)) return null;
                return AnimatedModelRenderer.Part.ANIMATED;
            }
            // Not built yet: build within the budget, without queuing its section,
            // and draw the immediate way this time.
            if (buildsThisFrame < MAX_BUILDS_PER_FRAME) {
                if (entry == null) {
                    entry = new Entry(state.blockPos);
                    entries.put(key, entry);
                }
                entry.lastFrame = frame;
                buildsThisFrame++;
                try {
                    build(renderer, state, entry,
                            state.pose != null ? state.pose.partitionHash() : hashAnimatedBones(state.keyframes),
                            hashDisplay(state.displayItems, state.displayRotations));
                } catch (Throwable t) {
                    LOGGER.error("Decocraft blocks: capturing block geometry threw, drawing "
                            + "the immediate way for the rest of the session", t);
                    useGpuPath = false;
                    // The entry is removed from the map before drop, so no later lookup finds the
                    // closed entry.
                    entries.remove(key);
                    drop(entry);
                    return AnimatedModelRenderer.Part.ALL;
                }
                // Only blocks with static geometry join a section. The section is not added to
                // WANTED here, since the main view queues it when it sees the block.
                if (!entry.layers.isEmpty()) {
                    Section section = SECTIONS.computeIfAbsent(entry.section, Section::new);
                    if (section.members.add(entry)) section.dirty = true;
                }
            }
            return AnimatedModelRenderer.Part.ALL;
        }
        if (entry == null) {
            entry = new Entry(state.blockPos);
            entries.put(key, entry);
        }
        entry.lastFrame = frame;

        // Both hashes are taken from the current state and compared with the values stored at
        // build time.
        int partitionHash = state.pose != null ? state.pose.partitionHash() : hashAnimatedBones(state.keyframes);
        int displayHash = hashDisplay(state.displayItems, state.displayRotations);
        // meta and model are compared by reference and rest by exact double equality. Any
        // difference, a changed variant or an older generation forces a rebuild.
        boolean valid = entry.built
                && entry.meta == state.meta
                && entry.model == state.model
                && entry.facing == state.facing
                && entry.subRotation == state.subRotation
                && entry.rest == state.rest
                && entry.packedLight == state.packedLight
                && entry.partitionHash == partitionHash
                && entry.displayHash == displayHash
                && entry.lighting == state.cardinalLighting
                && entry.gen == generation // reset() bumps the generation
                && java.util.Objects.equals(entry.excludeNode, state.excludeNode)
                && entry.variantHash == state.variantHash();
        if (!valid) {
            // Only first builds count against the per-frame budget; the rest
            // draw the immediate way.
            if (!entry.built) {
                // Over budget, an unbuilt entry stays unbuilt and the caller draws the whole
                // block. lastFrame was already stamped, so the entry survives until a later frame
                // builds it.
                if (buildsThisFrame >= MAX_BUILDS_PER_FRAME) return AnimatedModelRenderer.Part.ALL;
                buildsThisFrame++;
            }
            try {
                build(renderer, state, entry, partitionHash, displayHash);
            } catch (Throwable t) {
                // Disable the cached path for the session rather than fail every frame.
                LOGGER.error("Decocraft blocks: capturing block geometry threw, drawing "
                        + "the immediate way for the rest of the session", t);
                useGpuPath = false;
                // The entry stays in its map but is closed and unbuilt. With useGpuPath cleared,
                // submit returns ALL before ever looking it up again.
                drop(entry);
                return AnimatedModelRenderer.Part.ALL;
            }
        }

        // Join the section and queue it once per frame.
        if (!entry.layers.isEmpty()) {
            Section section = SECTIONS.computeIfAbsent(entry.section, Section::new);
            // A membership change rebuilds the section's layers.
            if (section.members.add(entry)) section.dirty = true;
            // Several blocks of one section submit in the same frame, and the frame stamp queues
            // the section only once.
            if (section.wantedFrame != frame) {
                section.wantedFrame = frame;
                WANTED.add(section);
            }
        }
        // A block with no moving parts is drawn entirely from its section.
        if (partitionHash == 0) return null;
        // When the bones are queued, the cache draws the whole block. Otherwise the caller draws
        // the moving parts on top of the cached static ones.
        if (entry.bones != null && queueBones(renderer, state, entry, MAIN_BONES)) {
            return null;
        }
        return AnimatedModelRenderer.Part.ANIMATED;
    }

    /**
     * Walks the bone matrices (unless the cached pose is still current) and
     * queues every bone that has vertices. Returns false, and marks the entry
     * for rebuilding, when the walk does not match the captured bones.
     */
    private static boolean queueBones(AnimatedRenderer renderer, AnimatedRenderer.AnimatedRenderState state,
                                      Entry entry, List<BoneDraw> queue) {
        // bones is non-null here, because both callers check entry.bones first.
        List<Bone> bones = entry.bones;
        AnimatedTileEntity.FlatPose pose = state.pose;
        org.joml.Matrix4f[] posed = entry.posed;
        // Recompute unless the same pose object reports the same version as last time. Without a
        // pose object every call walks again.
        if (pose == null || posed == null || entry.posedWith != pose
                || entry.posedVersion != pose.version()) {
            WALKED.clear();
            boolean ok = renderer.bones(state, false, null, COLLECT);
            // The walked bones no longer match the capture: rebuild next time.
            if (!ok || WALKED.size() != bones.size()) {
                WALKED.clear();
                entry.posed = null;
                entry.built = false;
                return false;
            }
            // Keep the matrix array while a pose object is in use.
            boolean reuse = pose != null && posed != null && posed.length == bones.size();
            if (!reuse) posed = new org.joml.Matrix4f[bones.size()];
            for (int i = 0; i < posed.length; i++) {
                if (posed[i] == null) posed[i] = new org.joml.Matrix4f();
                // Walked matrix times rest inverse: a vertex captured in rest space is first taken
                // back out of the rest transform, then carried into the current one. At rest the
                // walked matrix equals the rest matrix and the product is the identity.
                posed[i].set(WALKED.get(i)).mul(bones.get(i).restInverse);
                // The matrix instance is reused and changed in place, so the reference check in
                // batchBones would miss the change. Clearing posedFor forces a fresh CPU pose.
                bones.get(i).posedFor = null;
            }
            WALKED.clear();
            // Without a pose object the array is not kept, so the next call allocates and walks
            // again.
            entry.posed = pose != null ? posed : null;
            entry.posedWith = pose;
            entry.posedVersion = pose != null ? pose.version() : 0;
        }
        // Bones without vertices keep their index in the list but queue nothing.
        for (int i = 0; i < posed.length; i++) {
            Bone bone = bones.get(i);
            if (bone.vertices != null) queue.add(boneDraw(entry, bone, posed[i]));
        }
        return true;
    }

    /** Matrices reported by the walk, copied into pooled instances. */
    private static final List<org.joml.Matrix4f> WALKED = new ArrayList<>();
    private static final List<org.joml.Matrix4f> WALKED_POOL = new ArrayList<>();
    /**
     * Copies each reported matrix into a pooled instance. Once the pool has grown to the largest
     * bone count seen, the walk needs no further allocation.
     */
    private static final Consumer<org.joml.Matrix4f> COLLECT = m -> {
        int i = WALKED.size();
        if (i == WALKED_POOL.size()) WALKED_POOL.add(new org.joml.Matrix4f());
        WALKED.add(WALKED_POOL.get(i).set(m));
    };

    /** Frames a vehicle's key and type must hold before its mesh is built. */
    private static final int VEHICLE_SETTLE = 10;
    /** A vehicle mesh drawn this frame at an offset from the model-view matrix. */
    private record VehicleDraw(VehicleMesh mesh, float x, float y, float z) {}

    /**
     * Package access to the frame counter.
     */
    static int frame() { return frame; }

    /**
     * Leaving the section marks it dirty, so its merged layers are rebuilt without this entry at
     * the next draw. The entry object itself stays in its map and can be built again.
     */
    private static void drop(Entry entry) {
        Section section = SECTIONS.get(entry.section);
        if (section != null && section.members.remove(entry)) section.dirty = true;
        entry.close();
    }

    /** Drops both cached entries of a changed block right away. */
    public static void onBlockChanged(net.minecraft.core.BlockPos pos) {
        // The emptiness check skips the boxed map lookup when nothing is cached.
        Entry entry = ENTRIES.isEmpty() ? null : ENTRIES.remove(pos.asLong());
        if (entry != null) drop(entry);
        Entry underlay = UNDERLAY_ENTRIES.isEmpty() ? null : UNDERLAY_ENTRIES.remove(pos.asLong());
        if (underlay != null) drop(underlay);
    }

    private static void build(AnimatedRenderer renderer, AnimatedRenderer.AnimatedRenderState state,
                              Entry entry, int partitionHash, int displayHash) {
        // Drop the old geometry, its section membership and its mirror-clipped copy first.
        drop(entry);

        // The static parts, captured with a fresh pose stack.
        Capture capture = new Capture();
        // Capture mode is switched on only around the render call, and switched off again even if
        // the call throws.
        DecoModelBoxes.setCapturing(true);
        try {
            // An empty pose stack keeps the captured vertices relative to the block, as BlockLayer
            // expects. rebuild adds the section offset later.
            renderer.renderGeometry(state, new PoseStack(), capture, AnimatedModelRenderer.Part.STATIC);
        } catch (Throwable t) {
            capture.close();
            throw t;
        } finally {
            DecoModelBoxes.setCapturing(false);
        }
        try {
            // Layers follow the order in which render types were first requested during the render
            // call.
            for (Map.Entry<RenderType, BufferBuilder> e : capture.builders.entrySet()) {
                MeshData mesh = e.getValue().build();
                if (mesh == null) continue;
                try {
                    ByteBuffer data = mesh.vertexBuffer();
                    ByteBuffer copy = org.lwjgl.system.MemoryUtil.memAlloc(data.remaining())
                            .order(ByteOrder.nativeOrder());
                    // duplicate() leaves the mesh buffer's position untouched while its bytes are
                    // copied. The copy is then flipped so that its remaining bytes are exactly the
                    // vertex data.
                    copy.put(data.duplicate()).flip();
                    entry.layers.add(
                            new BlockLayer(e.getKey(), copy, mesh.drawState().vertexCount()));
                } finally {
                    mesh.close();
                }
            }
        } finally {
            capture.close();
        }


        // A zero hash marks a block without animated bones, and such a block keeps bones null.
        if (partitionHash != 0) {
            // The moving parts, captured bone by bone; a walk that fails keeps none of them.
            BoneCapture bones = new BoneCapture();
            DecoModelBoxes.setCapturing(true);
            boolean ok;
            try {
                ok = renderer.bones(state, true, bones, null);
            } catch (Throwable t) {
                for (Bone bone : bones.bones) bone.close();
                throw t;
            } finally {
                DecoModelBoxes.setCapturing(false);
                // Closing the sink frees any builder left open after the last bone, even when the
                // walk throws.
                bones.close();
            }
            if (ok) {
                // The captured list becomes the entry's bones in walk order, which queueBones
                // later pairs with walked matrices by index. Every bone with geometry is also
                // registered for GPU skinning.
                entry.bones = bones.bones;
                skinAdd(entry.bones);
            } else {
                // After a failed walk, bones stays null. submit then returns ANIMATED and the
                // caller draws the moving parts.
                for (Bone bone : bones.bones) bone.close();
            }
        }
        // The inputs are recorded only after both captures succeed, so an exception above leaves
        // built false.
        entry.built = true;
        entry.meta = state.meta;
        entry.excludeNode = state.excludeNode;
        entry.variantHash = state.variantHash();
        entry.model = state.model;
        entry.facing = state.facing;
        entry.subRotation = state.subRotation;
        entry.rest = state.rest;
        entry.packedLight = state.packedLight;
        entry.partitionHash = partitionHash;
        entry.displayHash = displayHash;
        entry.lighting = state.cardinalLighting;
        entry.gen = generation;
    }

    /**
     * Collects one Bone per bone() call. A bone that made no geometry is still
     * added without vertices, keeping the order the pose walk reports.
     */
    private static final class BoneCapture implements AnimatedRenderer.BoneSink {
        final List<Bone> bones = new ArrayList<>();
        private @Nullable ByteBufferBuilder memory;
        private @Nullable BufferBuilder current;
        private @Nullable RenderType type;

        @Override
        public VertexConsumer buffer(RenderType type) {
            // Starting a new buffer discards whatever the previous builder held if no bone() call
            // claimed it.
            close();
            // Each bone gets its own builder and memory, released when the bone is built or when
            // the next buffer starts.
            memory = new ByteBufferBuilder(16384);
            current = new BufferBuilder(memory, type.primitiveTopology(), type.format());
            this.type = type;
            return current;
        }

        @Override
        public void bone(org.joml.Matrix4f restMatrix) {
            // The rest matrix is inverted once here, so posing a bone each frame costs a single
            // matrix multiply.
            org.joml.Matrix4f restInverse = new org.joml.Matrix4f(restMatrix).invert();
            // Vertices written since the last buffer() call become this bone. If there are none,
            // an empty bone is added so that indices stay aligned.
            MeshData mesh = current != null ? current.build() : null;
            if (mesh == null) {
                bones.add(new Bone(type, null, 0, restInverse));
            } else {
                try {
                    ByteBuffer data = mesh.vertexBuffer();
                    ByteBuffer copy = org.lwjgl.system.MemoryUtil.memAlloc(data.remaining())
                            .order(ByteOrder.nativeOrder());
                    copy.put(data.duplicate()).flip();
                    bones.add(new Bone(type, copy, mesh.drawState().vertexCount(), restInverse));
                } finally {
                    mesh.close();
                }
            }
            close();
        }

        void close() {
            if (memory != null) {
                memory.close();
                memory = null;
            }
            current = null;
        }
    }

    /** Records geometry into private builders, one per render type. */
    private static final class Capture implements DecoBuffers {
        /**
         * LinkedHashMap keeps first-use order, which build and buildMeshes carry through as layer
         * and mesh order.
         */
        final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();
        final List<ByteBufferBuilder> memory = new ArrayList<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return builders.computeIfAbsent(type, t -> {
                // Every builder's memory is listed, so close can release it whether or not its
                // mesh was built.
                ByteBufferBuilder bytes = new ByteBufferBuilder(65536);
                memory.add(bytes);
                return new BufferBuilder(bytes, t.primitiveTopology(), t.format());
            });
        }

        void close() {
            // Only the byte memory needs freeing; the builders are discarded along with the
            // capture.
            for (ByteBufferBuilder bytes : memory) bytes.close();
        }
    }

    /**
     * Called from drawSections, and only for a dirty section.
     */
    private static void rebuild(Section section) {
        section.close();
        // Merge every member's geometry per render type, shifted from
        // block-relative to section-local coordinates.
        Map<RenderType, Integer> sizes = new LinkedHashMap<>();
        // The first pass sums bytes per render type, so each merged buffer is allocated once at
        // its exact size.
        for (Entry member : section.members) {
            for (BlockLayer layer : member.layers) {
                sizes.merge(layer.type, layer.vertices.remaining(), Integer::sum);
            }
        }
        for (Map.Entry<RenderType, Integer> e : sizes.entrySet()) {
            RenderType type = e.getKey();
            // Vertex size in bytes for this type. All layers of one type share its format, so one
            // stride serves every member.
            int stride = type.format().getVertexSize();
            ByteBuffer merged = org.lwjgl.system.MemoryUtil.memAlloc(e.getValue()).order(ByteOrder.nativeOrder());
            int[] vertexCount = {0};
            Map<Entry, int[]> ranges = new HashMap<>();
            try {
                for (Entry member : section.members) {
                    // Offset from the section origin to the block, between 0 and 15 on each axis.
                    // For example, block (35, 70, -3) in the section with origin (32, 64, -16)
                    // gives (3, 6, 13).
                    float dx = member.x - section.originX;
                    float dy = member.y - section.originY;
                    float dz = member.z - section.originZ;
                    for (BlockLayer layer : member.layers) {
                        if (layer.type != type) continue;
                        ByteBuffer src = layer.vertices;
                        int base = merged.position();
                        // Copies the layer without moving its source position, then adds the
                        // offset to the first three floats of each vertex, which hold the
                        // position.
                        merged.put(src.duplicate());
                        for (int v = 0; v < layer.vertexCount; v++) {
                            int at = base + v * stride;
                            merged.putFloat(at, merged.getFloat(at) + dx);
                            merged.putFloat(at + 4, merged.getFloat(at + 4) + dy);
                            merged.putFloat(at + 8, merged.getFloat(at + 8) + dz);
                        }
                        // A member's layers of one type are written back to back, so one {first,
                        // count} range per member covers all of them.
                        int[] range = ranges.computeIfAbsent(member, m -> new int[] { vertexCount[0], 0 });
                        range[1] += layer.vertexCount;
                        vertexCount[0] += layer.vertexCount;
                    }
                }
                merged.flip();
                SectionLayer layer = new SectionLayer();
                layer.ranges.putAll(ranges);
                layer.buffer = RenderSystem.getDevice().createBuffer(() -> "Decocraft section blocks",
                        GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, merged);
                // Every member contributes whole quads: 100 vertices make 25 quads and 150
                // indices.
                layer.indexCount = vertexCount[0] / 4 * 6;
                // Only render types that sort on upload get quad centres for back-to-front
                // ordering.
                if (type.sortOnUpload()) {
                    // Quad centres, for sorting the layer back to front.
                    int quads = vertexCount[0] / 4;
                    float[] centres = new float[quads * 3];
                    int position = 0; // position leads the vertex
                    for (int q = 0; q < quads; q++) {
                        for (int v = 0; v < 4; v++) {
                            int at = (q * 4 + v) * stride + position;
                            // Each centre is the average of its four corners, accumulated a
                            // quarter at a time.
                            centres[q * 3] += merged.getFloat(at) * 0.25F;
                            centres[q * 3 + 1] += merged.getFloat(at + 4) * 0.25F;
                            centres[q * 3 + 2] += merged.getFloat(at + 8) * 0.25F;
                        }
                    }
                    layer.centres = centres;
                }
                section.layers.put(type, layer);
            } finally {
                // The merged staging memory is freed whether or not the upload succeeded. The
                // members keep their own copies.
                org.lwjgl.system.MemoryUtil.memFree(merged);
            }
        }
        // Cleared only after every render type has been merged.
        section.dirty = false;
    }

    /* ------------------------------------------------------------------ */
    /* vehicles                                                            */
    /* ------------------------------------------------------------------ */

    /** A cached mesh for a vehicle or preview: one buffer of quads in one render type. */
    public static final class VehicleMesh {
        @Nullable GpuBuffer buffer;
        int indexCount;
        RenderType type;
        /**
         * Caller-supplied content key. A change of key or of type discards the mesh and restarts
         * the settle wait.
         */
        long key;
        boolean built;
        /** Last frame the mesh was queued, and the frame its key or type last changed. */
        int lastFrame;
        int lastChange = -1 << 30;

        void close() {
            if (buffer != null) {
                buffer.close();
                buffer = null;
            }
            built = false;
        }
    }

    /**
     * Meshes keyed by caller id. sweepVehicles frees any mesh not queued for more than KEEP_FRAMES
     * frames.
     */
    private static final Map<Integer, VehicleMesh> VEHICLE_MESHES = new HashMap<>();
    /**
     * This frame's vehicle draws. They are drawn in the solid stage and cleared at the end of the
     * frame.
     */
    private static final List<VehicleDraw> VEHICLES = new ArrayList<>();

    /** Set once the translucent layers were drawn this frame. */
    private static boolean translucentDrawn;

    /* Order-independent transparency state. */
    private static boolean oitUnavailable;
    /**
     * The main depth texture the OIT targets were last used with. A different one closes both
     * targets so that ensure makes them again at the current size.
     */
    private static com.mojang.blaze3d.textures.GpuTexture oitDepth;
    /**
     * Colour target that replaces the main one while an OIT pass draws; null at all other times.
     */
    private static com.mojang.blaze3d.textures.GpuTextureView oitColor;
    /**
     * Pipeline used in place of each render type's own during OIT passes. While it is set,
     * per-section quad sorting is also skipped.
     */
    private static com.mojang.blaze3d.pipeline.RenderPipeline oitPipeline;

    /**
     * Queues a vehicle's mesh for this frame, building it once its key has
     * held for a few frames. Returns false when the caller must draw it
     * itself.
     */
    public static boolean queueVehicle(int id, long key, RenderType type, float x, float y, float z,
                                       Consumer<VertexConsumer> emit) {
        // Vehicles are not cached in mirror passes or for render types that sort on upload; the
        // caller draws those itself.
        if (!useGpuPath || MirrorWorldRenderer.RENDERING_MIRROR || type.sortOnUpload()) return false;
        VehicleMesh mesh = VEHICLE_MESHES.computeIfAbsent(id, i -> new VehicleMesh());
        mesh.lastFrame = frame;
        // Build when the mesh is unbuilt or when its key or type differ from the ones given.
        if (!mesh.built || mesh.key != key || mesh.type != type) {
            if (mesh.key != key || mesh.type != type) {
                mesh.key = key;
                mesh.type = type;
                mesh.lastChange = frame;
                mesh.close();
            }
            // A key that keeps changing never settles, so such a vehicle stays on the immediate
            // path. For example, a change at frame 100 allows a build from frame 110.
            if (frame - mesh.lastChange < VEHICLE_SETTLE) return false;
            try {
                buildVehicle(mesh, type, emit);
            } catch (Throwable t) {
                LOGGER.error("Decocraft vehicles: building a vehicle's mesh threw, drawing them the immediate way", t);
                // The key and lastChange stay recorded, so a later call tries the build again
                // without waiting to settle.
                mesh.close();
                return false;
            }
        }
        if (mesh.buffer != null && mesh.indexCount != 0) {
            VEHICLES.add(new VehicleDraw(mesh, x, y, z));
            return true;
        }
        // A built mesh without geometry needs no draw at all.
        return mesh.built;
    }

    private static void buildVehicle(VehicleMesh mesh, RenderType type, Consumer<VertexConsumer> emit) {
        // Temporary CPU memory for the emitted vertices, released when the method returns.
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(65536)) {
            BufferBuilder builder = new BufferBuilder(bytes, type.primitiveTopology(), type.format());
            emit.accept(builder);
            // Marked built before the upload, so an emitter that writes nothing yields a built,
            // empty mesh that needs no draw.
            mesh.built = true;
            try (MeshData data = builder.build()) {
                if (data == null) {
                    mesh.indexCount = 0;
                    return;
                }
                mesh.buffer = RenderSystem.getDevice().createBuffer(() -> "Decocraft vehicle", GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, data.vertexBuffer());
                // Four vertices per quad become six sequential indices.
                mesh.indexCount = data.drawState().vertexCount() / 4 * 6;
            }
        }
    }

    /**
     * Each vehicle gets its own transform: the current model-view translated by the vehicle's
     * offset.
     */
    private static void drawVehicles() {
        if (VEHICLES.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        Matrix4f baseModelView = new Matrix4f(RenderSystem.getModelViewMatrixCopy());
        Matrix4f perVehicle = new Matrix4f();
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        GpuTextureView colorView = RenderSystem.outputColorTextureOverride != null
                ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
        GpuTextureView depthView = target.useDepth
                ? RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView()
                : null;
        // One render pass per render type.
        Map<RenderType, List<VehicleDraw>> byType = new LinkedHashMap<>();
        for (VehicleDraw d : VEHICLES) byType.computeIfAbsent(d.mesh().type, t -> new ArrayList<>()).add(d);
        for (Map.Entry<RenderType, List<VehicleDraw>> e : byType.entrySet()) {
            RenderType type = e.getKey();
            List<VehicleDraw> group = e.getValue();
            int maxIndexCount = 0;
            for (VehicleDraw d : group) maxIndexCount = Math.max(maxIndexCount, d.mesh().indexCount);
            // The sequential quad index buffer is sized for the largest mesh in the group and
            // shared by all of them.
            RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(type.primitiveTopology());
            GpuBuffer indexBuffer = sequential.getBuffer(maxIndexCount);
            IndexType indexType = sequential.type();
            // The type's prepared textures are bound once per pass and serve every vehicle of that
            // type.
            List<PreparedRenderType.Texture> setupTextures = type.prepare().textures();
            GpuBufferSlice[] transforms = new GpuBufferSlice[group.size()];
            for (int i = 0; i < group.size(); i++) {
                VehicleDraw d = group.get(i);
                perVehicle.set(baseModelView).translate(d.x(), d.y(), d.z());
                // A copy is passed because perVehicle is reused for the next vehicle.
                transforms[i] = RenderSystem.getDynamicUniforms()
                        .writeTransform(new Matrix4f(perVehicle), WHITE, ZERO_OFFSET, IDENTITY_TEX);
            }
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "Decocraft vehicle draw", colorView, Optional.empty(),
                    depthView, OptionalDouble.empty())) {
                pass.setPipeline(type.pipeline());
                RenderSystem.bindDefaultUniforms(pass);
                for (PreparedRenderType.Texture tex : setupTextures) {
                    pass.bindTexture(tex.name(), tex.textureView(), tex.sampler());
                }
                pass.setIndexBuffer(indexBuffer, indexType);
                for (int i = 0; i < group.size(); i++) {
                    VehicleMesh mesh = group.get(i).mesh();
                    pass.setUniform("DynamicTransforms", transforms[i]);
                    pass.setVertexBuffer(0, mesh.buffer.slice());
                    pass.drawIndexed(mesh.indexCount, 1, 0, 0, 0);
                }
            }
        }
    }

    /** Builds a standalone cached mesh, or returns null when it must be drawn the immediate way. */
    public static @Nullable VehicleMesh buildMesh(RenderType type, Consumer<VertexConsumer> emit) {
        // Sorted render types are refused here, as in queueVehicle.
        if (!useGpuPath || type.sortOnUpload()) return null;
        VehicleMesh mesh = new VehicleMesh();
        mesh.type = type;
        try {
            buildVehicle(mesh, type, emit);
            return mesh;
        } catch (Throwable t) {
            LOGGER.error("Decocraft: building a cached mesh threw, drawing it the immediate way", t);
            mesh.close();
            return null;
        }
    }

    /** Builds one cached mesh per render type the emitter writes, or null on failure. */
    public static @Nullable List<VehicleMesh> buildMeshes(Consumer<DecoBuffers> emit) {
        // Each render type the emitter touches becomes its own mesh with its own buffer.
        if (!useGpuPath) return null;
        Capture capture = new Capture();
        List<VehicleMesh> out = new ArrayList<>();
        try {
            emit.accept(capture);
            for (Map.Entry<RenderType, BufferBuilder> e : capture.builders.entrySet()) {
                try (MeshData data = e.getValue().build()) {
                    // Render types that received no vertices produce no mesh.
                    if (data == null) continue;
                    VehicleMesh mesh = new VehicleMesh();
                    mesh.type = e.getKey();
                    mesh.built = true;
                    mesh.buffer = RenderSystem.getDevice().createBuffer(() -> "Decocraft preview", GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, data.vertexBuffer());
                    mesh.indexCount = data.drawState().vertexCount() / 4 * 6;
                    out.add(mesh);
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Decocraft: building a preview's meshes threw, drawing it the immediate way", t);
            // Meshes already uploaded are closed, so a failure returns nothing half-built.
            out.forEach(VehicleMesh::close);
            return null;
        } finally {
            capture.close();
        }
        return out;
    }

    /**
     * Accepts null, so callers can release a mesh that failed to build.
     */
    public static void closeMesh(@Nullable VehicleMesh mesh) {
        if (mesh != null) mesh.close();
    }

    /**
     * Places the mesh at a translation applied after the current model-view.
     */
    public static boolean drawMeshNow(@Nullable VehicleMesh mesh, float x, float y, float z) {
        return drawMeshNow(mesh, new Matrix4f().translation(x, y, z));
    }

    public static boolean drawMeshNow(@Nullable VehicleMesh mesh, Matrix4f place) {
        return drawMeshNow(mesh, place, null, WHITE);
    }

    /** Cutout previews draw in two passes: depth first, then shading. */
    public static boolean drawPreviewNow(@Nullable VehicleMesh mesh, Matrix4f place, Vector4fc tint) {
        // Cutout meshes draw with DecoBlockRenderTypes' depth pipeline and then its shade
        // pipeline. The && skips the shading draw if the depth draw did not happen.
        if (mesh != null && mesh.type != null && mesh.type.pipeline() == DecoBlockRenderTypes.CUTOUT_PIPELINE) {
            return drawMeshNow(mesh, place, DecoBlockRenderTypes.CUTOUT_DEPTH_PIPELINE, tint)
                    && drawMeshNow(mesh, place, DecoBlockRenderTypes.CUTOUT_SHADE_PIPELINE, tint);
        }
        return drawMeshNow(mesh, place, null, tint);
    }

    /**
     * Draws a cached mesh right away. Returns false when the caller must draw
     * it the immediate way; an empty built mesh counts as drawn.
     */
    private static boolean drawMeshNow(@Nullable VehicleMesh mesh, Matrix4f place, @Nullable RenderPipeline pipeline,
                                       Vector4fc tint) {
        // An unbuilt or missing mesh reports false. A built mesh with no geometry reports true, as
        // already drawn, as long as the cached path is on.
        if (!useGpuPath || mesh == null || mesh.buffer == null || mesh.indexCount == 0) {
            return mesh != null && mesh.built && mesh.indexCount == 0 && useGpuPath;
        }
        Minecraft mc = Minecraft.getInstance();
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        GpuTextureView colorView = RenderSystem.outputColorTextureOverride != null
                ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
        GpuTextureView depthView = target.useDepth
                ? RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView()
                : null;
        RenderType type = mesh.type;
        RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(type.primitiveTopology());
        GpuBuffer indexBuffer = sequential.getBuffer(mesh.indexCount);
        // place is multiplied after the model-view, so it positions the mesh in the caller's model
        // space.
        Matrix4f at = new Matrix4f(RenderSystem.getModelViewMatrixCopy()).mul(place);
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
                .writeTransform(at, new Vector4f(tint), ZERO_OFFSET, IDENTITY_TEX);
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Decocraft cached mesh", colorView, Optional.empty(),
                depthView, OptionalDouble.empty())) {
            pass.setPipeline(pipeline != null ? pipeline : type.pipeline());
            RenderSystem.bindDefaultUniforms(pass);
            for (PreparedRenderType.Texture tex : type.prepare().textures()) {
                pass.bindTexture(tex.name(), tex.textureView(), tex.sampler());
            }
            pass.setIndexBuffer(indexBuffer, sequential.type());
            pass.setUniform("DynamicTransforms", transform);
            pass.setVertexBuffer(0, mesh.buffer.slice());
            pass.drawIndexed(mesh.indexCount, 1, 0, 0, 0);
        }
        return true;
    }

    private static void sweepVehicles() {
        for (Iterator<Map.Entry<Integer, VehicleMesh>> it = VEHICLE_MESHES.entrySet().iterator(); it.hasNext(); ) {
            VehicleMesh mesh = it.next().getValue();
            // Since this only runs from sweep, once every KEEP_FRAMES frames, an unused mesh can
            // live up to about twice that long.
            if (frame - mesh.lastFrame > KEEP_FRAMES) {
                mesh.close();
                it.remove();
            }
        }
    }

    /** Draws the solid cached geometry, bones and vehicles. */
    public static void drawSolid(LevelRenderContext context) {
        // The context is unused. The solid stage draws this frame's queued sections, solid bones
        // and vehicles.
        draw(false);
    }

    /** Draws the translucent cached geometry, at most once per frame. */
    public static void drawTranslucentLayers() {
        // The flag lets an earlier caller draw the translucent layers mid-frame without
        // drawTranslucent drawing them a second time.
        if (!translucentDrawn) {
            translucentDrawn = true;
            draw(true);
        }
    }

    /**
     * Ends the frame: draws the translucent geometry if that has not happened
     * yet, frees this frame's bones, clears the queues and sweeps now and then.
     */
    public static void drawTranslucent(LevelRenderContext context) {
        // Draws the translucent layers now if nothing else did this frame, then clears the flag
        // for the next frame.
        drawTranslucentLayers();
        translucentDrawn = false;

        // Per-frame bones are closed only after both stages have drawn them.
        for (Bone bone : FRAME_BONES) bone.close();
        FRAME_BONES.clear();
        WANTED.clear();
        // MIRROR_BONES is left alone, because drawForMirrorPass empties it after each mirror pass.
        MAIN_BONES.clear();
        VEHICLES.clear();
        // frame advances before the sweep check. For example, as frame 239 ends the counter
        // becomes 240 and the sweep runs.
        frame++;
        buildsThisFrame = 0;
        if (frame % KEEP_FRAMES == 0) sweep();
    }

    private static void draw(boolean translucent) {
        // When there is nothing queued, or the cached path is off, the stage is skipped along with
        // its profiler section.
        if ((WANTED.isEmpty() && MAIN_BONES.isEmpty() && VEHICLES.isEmpty()) || !useGpuPath) return;

        ProfilerFiller profiler = Profiler.get();
        profiler.push(translucent ? "decocraft_blocks_translucent" : "decocraft_blocks_solid");
        try {
            drawStage(translucent);
        } catch (Throwable t) {
            // Loud, once, and then the immediate path for everything.
            LOGGER.error("Decocraft blocks: the cached geometry draw threw, drawing the "
                    + "immediate way for the rest of the session", t);
            useGpuPath = false;
            // reset frees every cache, so nothing stale is left once the immediate path takes
            // over.
            reset();
        } finally {
            profiler.pop();
        }
    }

    private static void drawStage(boolean translucent) {
        Minecraft mc = Minecraft.getInstance();
        // The camera position anchors the section and bone transforms and the translucent
        // ordering.
        Vec3 cam = mc.gameRenderer.mainCamera().position();

        // Translucent geometry goes through order-independent transparency when available.
        if (translucent && oit(mc)) {
            // OIT replaces sorting. When it runs, the usual translucent section and bone draws are
            // skipped.
            drawOit(mc, cam);
            return;
        }

        drawSections(WANTED, cam, translucent);
        drawBones(MAIN_BONES, cam, translucent);
        // Vehicles are drawn only in the solid stage.
        if (!translucent) drawVehicles();
    }

    /**
     * The accumulation target is half-float. The revealage target is created without a format
     * argument.
     */
    private static final DecoPostPasses.Target OIT_ACCUM =
            new DecoPostPasses.Target("oit accum", GpuFormat.RGBA16_FLOAT);
    private static final DecoPostPasses.Target OIT_REVEAL = new DecoPostPasses.Target("oit reveal");

    /** The entry whose own clipped geometry replaces its share of its section in the current mirror pass. */
    private static @Nullable Entry skipped;

    /** Texels per row of the skinning data textures. */
    private static final int SKIN_WIDTH = 1024;
    /** Texels ahead of the matrices: the cardinal light levels. */
    private static final int SKIN_HEADER = 2;

    /** Whether this frame has translucent cached geometry and OIT can be used. */
    private static boolean oit(Minecraft mc) {
        // OIT needs the PBR setting, DecoBlockRenderTypes' custom pipelines, the main colour
        // target with depth, no output override, and oitUnavailable clear.
        if (oitUnavailable || !Config.pbrEnabled || !DecoBlockRenderTypes.customPipelines()
                || RenderSystem.outputColorTextureOverride != null || !mc.gameRenderer.mainRenderTarget().useDepth) {
            return false;
        }
        // Even then it is used only if some queued bone or section layer is translucent.
        for (BoneDraw draw : MAIN_BONES) {
            if (draw.bone().type.sortOnUpload()) return true;
        }
        for (Section section : WANTED) {
            for (Map.Entry<RenderType, SectionLayer> e : section.layers.entrySet()) {
                if (e.getKey().sortOnUpload() && e.getValue().indexCount > 0) return true;
            }
        }
        return false;
    }

    /**
     * Translucent geometry in three passes — solid, accumulation, revealage —
     * then composited onto the main target.
     */
    private static void drawOit(Minecraft mc, Vec3 cam) {
        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        GpuTexture depth = main.getDepthTexture();
        // Both targets are closed when the main depth texture object changes; ensure then makes
        // them again.
        if (depth != oitDepth) {
            OIT_ACCUM.close();
            OIT_REVEAL.close();
            oitDepth = depth;
        }
        GpuTextureView accum = OIT_ACCUM.ensure(main.width, main.height);
        GpuTextureView reveal = OIT_REVEAL.ensure(main.width, main.height);
        CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        // Before each OIT frame, accumulation is cleared with argb(0) and revealage with argb(-1).
        encoder.clearColorTexture(OIT_ACCUM.texture(), DecoColors.argb(0));
        encoder.clearColorTexture(OIT_REVEAL.texture(), DecoColors.argb(-1));
        // The translucent bones are posed on the CPU once and drawn in all three passes. GPU
        // skinning is not used here.
        List<BoneBatch> bones = batchBones(MAIN_BONES, true);
        try {
            // First pass: the OIT solid pipeline, drawing into the main colour target because
            // oitColor is still null.
            oitPipeline = DecoBlockRenderTypes.OIT_SOLID_PIPELINE;
            drawSections(WANTED, cam, true);
            drawBoneBatches(bones, cam);
            oitColor = accum;
            // Second pass: the same geometry into the accumulation target.
            oitPipeline = DecoBlockRenderTypes.OIT_ACCUM_PIPELINE;
            drawSections(WANTED, cam, true);
            drawBoneBatches(bones, cam);
            // Third pass: the same geometry into revealage, with DecoBloom suspended for its
            // duration.
            oitColor = reveal;
            oitPipeline = DecoBlockRenderTypes.OIT_REVEAL_PIPELINE;
            DecoBloom.suspended = true;
            drawSections(WANTED, cam, true);
            drawBoneBatches(bones, cam);
        } finally {
            // The overrides are cleared even if a pass throws, so later draws go to the main
            // target again.
            oitColor = null;
            oitPipeline = null;
            DecoBloom.suspended = false;
            closeBatches(bones);
        }
        // Combines accumulation and revealage onto the main colour texture.
        DecoPostPasses.run("oit composite", DecoPostPasses.OIT_COMPOSITE, main.getColorTextureView(),
                new DecoPostPasses.Input("AccumSampler", accum, false),
                new DecoPostPasses.Input("RevealSampler", reveal, false));
    }

    public static void renderForMirrorPass(Frustum frustum, Vec3 eye) {
        // Without a plane no block is clipped, and every section is drawn whole.
        renderForMirrorPass(frustum, eye, null, null, null, 0.0F);
    }

    /**
     * Draws the cached geometry for a mirror pass. The mirror's own block, if
     * given with its plane, draws only the quads in front of that plane.
     */
    public static void renderForMirrorPass(Frustum frustum, Vec3 eye, @Nullable BlockPos self,
                                           @Nullable Vector3f planePoint, @Nullable Vector3f normal, float margin) {
        // The mirror's own entry is chosen only when position, plane point and normal are all
        // given.
        skipped = self != null && planePoint != null && normal != null ? ownEntry(self) : null;
        try {
            if (skipped != null) ownReflection(skipped, planePoint, normal, margin);
            drawForMirrorPass(frustum, eye);
        } catch (Throwable t) {
            LOGGER.error("Decocraft blocks: the cached geometry draw threw in a mirror pass, drawing the "
                    + "immediate way for the rest of the session", t);
            useGpuPath = false;
            reset();
        } finally {
            // skipped is cleared afterwards, so main-view draws never cut a hole.
            skipped = null;
        }
    }

    private static @Nullable Entry ownEntry(BlockPos self) {
        ClientLevel level = Minecraft.getInstance().level;
        // If a mirror block is at the position, the normal entry is used. Otherwise the entry
        // comes from an underlay render and sits in UNDERLAY_ENTRIES.
        boolean block = level != null && MirrorBlock.of(level.getBlockState(self).getBlock()) != null;
        return (block ? ENTRIES : UNDERLAY_ENTRIES).get(self.asLong());
    }

    /**
     * Builds the entry's geometry without the quads lying within the margin
     * behind the plane, section-local; skipped while the plane is unchanged.
     */
    private static void ownReflection(Entry entry, Vector3f planePoint, Vector3f normal, float margin) {
        // The plane's seven values are packed into one array and compared whole with the previous
        // one.
        float[] plane = {planePoint.x, planePoint.y, planePoint.z, normal.x, normal.y, normal.z, margin};
        if (entry.ownPlane != null && Arrays.equals(entry.ownPlane, plane)) return;
        entry.closeOwn();
        entry.ownPlane = plane;
        // Offset from the section origin to the block, as in rebuild.
        float dx = entry.x - (SectionPos.x(entry.section) << 4);
        float dy = entry.y - (SectionPos.y(entry.section) << 4);
        float dz = entry.z - (SectionPos.z(entry.section) << 4);
        // The plane point in block-relative coordinates, matching the captured vertices.
        float px = planePoint.x - entry.x;
        float py = planePoint.y - entry.y;
        float pz = planePoint.z - entry.z;
        Map<RenderType, Integer> sizes = new LinkedHashMap<>();
        for (BlockLayer layer : entry.layers) {
            sizes.merge(layer.type, layer.vertices.remaining(), Integer::sum);
        }
        for (Map.Entry<RenderType, Integer> e : sizes.entrySet()) {
            RenderType type = e.getKey();
            int stride = type.format().getVertexSize();
            ByteBuffer kept = MemoryUtil.memAlloc(e.getValue()).order(ByteOrder.nativeOrder());
            try {
                for (BlockLayer layer : entry.layers) {
                    if (layer.type != type) continue;
                    ByteBuffer src = layer.vertices;
                    int start = src.position();
                    // Quads are tested whole, four vertices at a time. A trailing partial quad is
                    // never kept.
                    for (int quad = 0; quad + 4 <= layer.vertexCount; quad += 4) {
                        // The quad's furthest reach in front of the plane.
                        float reach = Float.NEGATIVE_INFINITY;
                        for (int v = 0; v < 4; v++) {
                            int at = start + (quad + v) * stride;
                            // Signed distance of each corner along the normal. Example: normal (0,
                            // 0, 1), plane point 0.5 into the block, margin 0.01. A quad with
                            // corners from z 0.2 to 0.4 reaches -0.1 and is dropped; one reaching
                            // z 0.6 reaches 0.1 and is kept.
                            reach = Math.max(reach, (src.getFloat(at) - px) * normal.x
                                    + (src.getFloat(at + 4) - py) * normal.y
                                    + (src.getFloat(at + 8) - pz) * normal.z);
                        }
                        if (reach <= margin) continue;
                        int base = kept.position();
                        // Only the kept quad's bytes are copied; they are then shifted to
                        // section-local positions.
                        ByteBuffer quadBytes = src.duplicate().order(ByteOrder.nativeOrder());
                        quadBytes.position(start + quad * stride).limit(start + (quad + 4) * stride);
                        kept.put(quadBytes);
                        for (int v = 0; v < 4; v++) {
                            int at = base + v * stride;
                            kept.putFloat(at, kept.getFloat(at) + dx);
                            kept.putFloat(at + 4, kept.getFloat(at + 4) + dy);
                            kept.putFloat(at + 8, kept.getFloat(at + 8) + dz);
                        }
                    }
                }
                kept.flip();
                // An empty result still records a layer, with no buffer and a zero index count, so
                // drawSections draws nothing for that type.
                SectionLayer layer = new SectionLayer();
                if (kept.remaining() > 0) {
                    layer.indexCount = kept.remaining() / stride / 4 * 6;
                    layer.buffer = RenderSystem.getDevice().createBuffer(() -> "Decocraft mirror own block", GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, kept);
                }
                entry.own.put(type, layer);
            } finally {
                MemoryUtil.memFree(kept);
            }
        }
    }

    private static void drawForMirrorPass(Frustum frustum, Vec3 eye) {
        // With the cached path off, the queued mirror bones are discarded so they cannot pile up.
        if (!useGpuPath) {
            MIRROR_BONES.clear();
            return;
        }
        List<Section> visible = new ArrayList<>();
        // Mirror passes walk every non-empty cached section, not only this frame's WANTED list,
        // and filter by the mirror's own frustum.
        for (Section section : SECTIONS.values()) {
            if (section.members.isEmpty()) continue;
            // The box pads each 16-block section by two blocks on every side, to cover geometry
            // reaching past the section.
            if (!frustum.isVisible(new AABB(section.originX - 2, section.originY - 2, section.originZ - 2,
                    section.originX + 18, section.originY + 18, section.originZ + 18))) continue;
            visible.add(section);
        }
        try {
            // Solid sections and bones are drawn first, then translucent ones with per-quad
            // sorting. OIT is not used in mirrors.
            if (!visible.isEmpty()) drawSections(visible, eye, false);
            drawBones(MIRROR_BONES, eye, false);
            if (!visible.isEmpty()) drawSections(visible, eye, true);
            drawBones(MIRROR_BONES, eye, true);
            MIRROR_BONES.clear();
        } catch (Throwable t) {
            LOGGER.error("Decocraft blocks: the cached geometry draw threw in a mirror pass, drawing the "
                    + "immediate way for the rest of the session", t);
            useGpuPath = false;
            reset();
        }
    }

    /**
     * Draws the sections' solid or translucent layers, one render pass per
     * render type. Translucent sections draw far to near, each with its quads
     * sorted unless OIT is running.
     */
    private static void drawSections(List<Section> sections, Vec3 cam, boolean translucent) {
        for (Section section : sections) {
            // Dirty sections are merged before grouping, so the layers read below are current.
            if (section.dirty) rebuild(section);
        }
        Map<RenderType, List<Section>> byType = new LinkedHashMap<>();
        for (Section section : sections) {
            for (Map.Entry<RenderType, SectionLayer> e : section.layers.entrySet()) {
                // Layers belonging to the other stage are skipped, as are layers with no indices.
                if (e.getKey().sortOnUpload() == translucent && e.getValue().indexCount > 0) {
                    byType.computeIfAbsent(e.getKey(), t -> new ArrayList<>()).add(section);
                }
            }
        }
        if (byType.isEmpty()) return;
        if (translucent) {
            for (List<Section> sorted : byType.values()) {
                // Sorting by negated squared distance from each section's centre orders the
                // sections far to near.
                sorted.sort(Comparator.comparingDouble(section -> {
                    double dx = section.originX + 8 - cam.x;
                    double dy = section.originY + 8 - cam.y;
                    double dz = section.originZ + 8 - cam.z;
                    return -(dx * dx + dy * dy + dz * dz);
                }));
            }
        }
        Minecraft mc = Minecraft.getInstance();
        Matrix4f baseModelView = new Matrix4f(RenderSystem.getModelViewMatrixCopy());
        Matrix4f perSection = new Matrix4f();
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        // OIT passes redirect colour to their own target. Otherwise an output override takes
        // precedence over the main target.
        GpuTextureView colorView = oitColor != null ? oitColor
                : RenderSystem.outputColorTextureOverride != null ? RenderSystem.outputColorTextureOverride
                : target.getColorTextureView();
        GpuTextureView depthView = target.useDepth
                ? RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView()
                : null;
        for (Map.Entry<RenderType, List<Section>> e : byType.entrySet()) {
            RenderType type = e.getKey();
            List<Section> group = e.getValue();
            int maxIndexCount = 0;
            for (Section section : group) maxIndexCount = Math.max(maxIndexCount, section.layers.get(type).indexCount);
            RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(type.primitiveTopology());
            GpuBuffer indexBuffer = sequential.getBuffer(maxIndexCount);
            IndexType indexType = sequential.type();
            List<PreparedRenderType.Texture> setupTextures = type.prepare().textures();
            GpuBufferSlice[] transforms = new GpuBufferSlice[group.size()];
            for (int i = 0; i < group.size(); i++) {
                Section s = group.get(i);
                // Each section's transform translates by origin minus camera, so vertex positions
                // stay small section-local floats.
                perSection.set(baseModelView).translate((float) (s.originX - cam.x), (float) (s.originY - cam.y),
                        (float) (s.originZ - cam.z));
                transforms[i] = RenderSystem.getDynamicUniforms()
                        .writeTransform(new Matrix4f(perSection), WHITE, ZERO_OFFSET, IDENTITY_TEX);
            }
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "Decocraft block draw", colorView, Optional.empty(),
                    depthView, OptionalDouble.empty())) {
                pass.setPipeline(oitPipeline != null ? oitPipeline : type.pipeline());
                RenderSystem.bindDefaultUniforms(pass);
                for (PreparedRenderType.Texture tex : setupTextures) {
                    pass.bindTexture(tex.name(), tex.textureView(), tex.sampler());
                }
                pass.setIndexBuffer(indexBuffer, indexType);
                for (int i = 0; i < group.size(); i++) {
                    SectionLayer layer = group.get(i).layers.get(type);
                    pass.setUniform("DynamicTransforms", transforms[i]);
                    pass.setVertexBuffer(0, layer.buffer.slice());
                    // A section cuts out a member's vertex range only while a mirror pass has
                    // picked that member as its own block.
                    int[] hole = skipped != null ? layer.ranges.get(skipped) : null;
                    if (hole == null) {
                        // Sorted drawing swaps in the layer's back-to-front index buffer, which
                        // uses 32-bit indices, and restores the shared buffer afterwards.
                        if (oitPipeline == null && layer.centres != null) {
                            Section s = group.get(i);
                            pass.setIndexBuffer(layer.sortedFor((float) (cam.x - s.originX),
                                    (float) (cam.y - s.originY), (float) (cam.z - s.originZ)), IndexType.INT);
                            pass.drawIndexed(layer.indexCount, 1, 0, 0, 0);
                            pass.setIndexBuffer(indexBuffer, indexType);
                        } else {
                            pass.drawIndexed(layer.indexCount, 1, 0, 0, 0);
                        }
                    } else {
                        // Draw around the mirror's own block, then its clipped geometry instead.
                        int holeFirst = hole[0] / 4 * 6;
                        // Index range of the hole. The vertex range {8, 12} covers indices 12 to
                        // 29, so the two draws cover indices 0 to 11 and 30 to the end.
                        int holeEnd = holeFirst + hole[1] / 4 * 6;
                        if (holeFirst > 0) pass.drawIndexed(holeFirst, 1, 0, 0, 0);
                        if (layer.indexCount > holeEnd) pass.drawIndexed(layer.indexCount - holeEnd, 1, holeEnd, 0, 0);
                        // The replacement is drawn in the same pass with the same section
                        // transform, since ownReflection applied the same origin offset.
                        SectionLayer own = skipped.own.get(type);
                        if (own != null && own.buffer != null && own.indexCount > 0) {
                            pass.setVertexBuffer(0, own.buffer.slice());
                            pass.drawIndexed(own.indexCount, 1, 0, 0, 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * CPU-posed bones of one render type in one buffer, in section-local
     * coordinates, with runs of vertices sharing a section origin.
     */
    private static final class BoneBatch {
        final RenderType type;
        final ByteBuffer vertices;
        /**
         * Total vertices written, equal to the sum of the counts of the batch's runs.
         */
        int vertexCount;

        /** {originX, originY, originZ, firstVertex, vertexCount}. */
        final List<int[]> runs = new ArrayList<>();

        BoneBatch(RenderType type, ByteBuffer vertices) {
            this.type = type;
            this.vertices = vertices;
        }
    }

    private static void drawBones(List<BoneDraw> draws, Vec3 cam, boolean translucent) {
        if (draws.isEmpty()) return;
        // Solid bones go to the GPU skin first; whatever it cannot take is posed on the CPU.
        if (!translucent && !skinBroken && skinEnabled) {
            try {
                draws = drawSkinned(draws, cam);
            } catch (Throwable t) {
                LOGGER.error("Decocraft blocks: posing moving parts on the GPU threw, posing them on the CPU "
                        + "for the rest of the session", t);
                // A failure turns skinning off for the session. This frame's bones are then posed
                // on the CPU, because draws still holds the full list.
                skinBroken = true;
            }
            if (draws.isEmpty()) return;
        }
        List<BoneBatch> batches = batchBones(draws, translucent);
        try {
            drawBoneBatches(batches, cam);
        } finally {
            // Batch memory is freed even if drawing throws.
            closeBatches(batches);
        }
    }

    /** Poses the solid or translucent bones on the CPU into one batch per render type. */
    private static List<BoneBatch> batchBones(List<BoneDraw> draws, boolean translucent) {
        // Sizes are summed per render type first, so each batch is allocated once at its exact
        // size.
        Map<RenderType, Integer> sizes = new LinkedHashMap<>();
        for (BoneDraw draw : draws) {
            Bone bone = draw.bone();
            if (bone.type.sortOnUpload() == translucent && bone.vertices != null) {
                sizes.merge(bone.type, bone.vertices.remaining(), Integer::sum);
            }
        }
        List<BoneBatch> batches = new ArrayList<>(sizes.size());
        if (sizes.isEmpty()) return batches;
        Vector3f v = new Vector3f();
        try {
            for (Map.Entry<RenderType, Integer> e : sizes.entrySet()) {
                RenderType type = e.getKey();
                VertexFormat format = type.format();
                int stride = format.getVertexSize();
                // Element offsets come from the format. Normal and colour are optional and passed
                // as -1 when absent.
                int position = format.getElement("Position").offset();
                int normal = format.contains("Normal") ? format.getElement("Normal").offset() : -1;
                int color = format.contains("Color") ? format.getElement("Color").offset() : -1;
                BoneBatch batch = new BoneBatch(type, MemoryUtil.memAlloc(e.getValue()).order(ByteOrder.nativeOrder()));
                batches.add(batch);
                ByteBuffer out = batch.vertices;
                int[] run = null;
                for (BoneDraw draw : draws) {
                    Bone bone = draw.bone();
                    if (bone.type != type || bone.vertices == null) continue;
                    Entry entry = draw.entry();
                    // Bones are positioned relative to their entry's section origin, like the
                    // sections themselves.
                    int originX = SectionPos.x(entry.section) << 4;
                    int originY = SectionPos.y(entry.section) << 4;
                    int originZ = SectionPos.z(entry.section) << 4;
                    float dx = entry.x - originX;
                    float dy = entry.y - originY;
                    float dz = entry.z - originZ;
                    Matrix4f transform = draw.transform();
                    int base = out.position();
                    int bytes = bone.vertices.remaining();
                    // Native address of the batch at the write position; memCopy and pose write
                    // through it directly.
                    long dst = MemoryUtil.memAddress0(out) + base;
                    // posedFor is compared by reference. queueBones clears it whenever it rewrites
                    // a matrix in place, and frame bones always use the unchanging IDENTITY.
                    if (bone.posedFor == transform && bone.posedVertices != null) {
                        // Same matrix as last time: reuse the posed copy.
                        MemoryUtil.memCopy(MemoryUtil.memAddress(bone.posedVertices), dst, bytes);
                    } else {
                        MemoryUtil.memCopy(MemoryUtil.memAddress(bone.vertices), dst, bytes);
                        pose(dst, bone.vertexCount, stride, position, normal, color, entry.lighting, transform,
                                dx, dy, dz, v);
                        // The posed cache is allocated once at the bone's size and overwritten by
                        // later poses.
                        if (bone.posedVertices == null) bone.posedVertices = MemoryUtil.memAlloc(bytes);
                        MemoryUtil.memCopy(dst, MemoryUtil.memAddress(bone.posedVertices), bytes);
                        bone.posedFor = transform;
                    }
                    out.position(base + bytes);
                    // Consecutive bones from the same section share a run. A bone from another
                    // section starts a new run with its own transform.
                    if (run == null || run[0] != originX || run[1] != originY || run[2] != originZ) {
                        run = new int[] { originX, originY, originZ, batch.vertexCount, 0 };
                        batch.runs.add(run);
                    }
                    run[4] += bone.vertexCount;
                    batch.vertexCount += bone.vertexCount;
                }
                out.flip();
            }
            return batches;
        } catch (Throwable t) {
            // On failure the batches made so far are freed before the exception is rethrown.
            closeBatches(batches);
            throw t;
        }
    }

    /**
     * Transforms positions and normals in place and offsets the positions
     * into the section. Vertex colours that match the rest normal's
     * cardinal shade are reshaded for the posed normal.
     */
    private static void pose(long address, int count, int stride, int position, int normal, int color,
                             @Nullable CardinalLighting lighting, Matrix4f transform, float dx, float dy, float dz,
                             Vector3f v) {
        // lastIn caches the previous input normal. restShade and nowShade start at -1, which keeps
        // reshading off until a normal is seen with both lighting and a colour element present.
        int lastIn = Integer.MIN_VALUE;
        byte nx = 0, ny = 0, nz = 0;
        int restShade = -1;
        int nowShade = -1;
        for (int i = 0; i < count; i++) {
            long at = address + (long) i * stride;
            long p = at + position;
            transform.transformPosition(MemoryUtil.memGetFloat(p), MemoryUtil.memGetFloat(p + 4L),
                    MemoryUtil.memGetFloat(p + 8L), v);
            // The position is transformed and moved into section-local space in a single write.
            MemoryUtil.memPutFloat(p, v.x + dx);
            MemoryUtil.memPutFloat(p + 4L, v.y + dy);
            MemoryUtil.memPutFloat(p + 8L, v.z + dz);
            if (normal < 0) continue;
            long n = at + normal;
            byte ix = MemoryUtil.memGetByte(n);
            byte iy = MemoryUtil.memGetByte(n + 1L);
            byte iz = MemoryUtil.memGetByte(n + 2L);
            // The three normal bytes packed into an int serve as the cache key.
            int in = ix & 0xff | (iy & 0xff) << 8 | (iz & 0xff) << 16;
            // Neighbouring vertices usually share a normal: transform it once.
            if (in != lastIn) {
                lastIn = in;
                // Normal bytes are signed, and dividing by 127 maps them back to the unit range.
                transform.transformDirection(ix / 127.0F, iy / 127.0F, iz / 127.0F, v);
                float length = v.length();
                // A near-zero transformed normal keeps the rest normal bytes unchanged.
                if (length > 1e-06F) {
                    nx = packNormal(v.x / length);
                    ny = packNormal(v.y / length);
                    nz = packNormal(v.z / length);
                } else {
                    nx = ix;
                    ny = iy;
                    nz = iz;
                }
                if (lighting != null && color >= 0) {
                    // Shades for the rest normal and the posed normal, compared for each vertex
                    // below.
                    restShade = shadeByte(lighting, ix / 127.0F, iy / 127.0F, iz / 127.0F);
                    nowShade = length > 1e-06F ? shadeByte(lighting, v.x / length, v.y / length, v.z / length)
                            : restShade;
                }
            }
            MemoryUtil.memPutByte(n, nx);
            MemoryUtil.memPutByte(n + 1L, ny);
            MemoryUtil.memPutByte(n + 2L, nz);
            if (restShade >= 0 && nowShade != restShade) {
                long c = at + color;
                int r = MemoryUtil.memGetByte(c) & 0xff;
                int g = MemoryUtil.memGetByte(c + 1L) & 0xff;
                int b = MemoryUtil.memGetByte(c + 2L) & 0xff;
                // Only colours within 3 of the rest shade on every channel count as plain shading
                // and are replaced. Example: with rest shade 204 and posed shade 153, a vertex
                // coloured (203, 204, 205) becomes (153, 153, 153), while (180, 204, 204) is left
                // as it is.
                if (Math.abs(r - restShade) <= 3 && Math.abs(g - restShade) <= 3 && Math.abs(b - restShade) <= 3) {
                    byte shade = (byte) nowShade;
                    MemoryUtil.memPutByte(c, shade);
                    MemoryUtil.memPutByte(c + 1L, shade);
                    MemoryUtil.memPutByte(c + 2L, shade);
                }
            }
        }
    }

    private static int shadeByte(CardinalLighting lighting, float x, float y, float z) {
        float shade = AnimatedModelRenderer.cardinalShade(lighting, x, y, z);
        // Rounded and clamped to a byte: a shade of 0.8 gives 204.
        return Math.max(0, Math.min(255, Math.round(shade * 255.0F)));
    }

    private static byte packNormal(float value) {
        // Clamped to [-1, 1], scaled by 127 and truncated: 0.5 gives 63 and -1 gives -127.
        return (byte) ((int) (Math.max(-1.0F, Math.min(1.0F, value)) * 127.0F) & 0xff);
    }

    private static void closeBatches(List<BoneBatch> batches) {
        for (BoneBatch batch : batches) MemoryUtil.memFree(batch.vertices);
        batches.clear();
    }

    private static void drawBoneBatches(List<BoneBatch> batches, Vec3 cam) {
        if (batches.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        Matrix4f baseModelView = new Matrix4f(RenderSystem.getModelViewMatrixCopy());
        Matrix4f perSection = new Matrix4f();
        RenderTarget target = mc.gameRenderer.mainRenderTarget();
        GpuTextureView colorView = oitColor != null ? oitColor
                : RenderSystem.outputColorTextureOverride != null ? RenderSystem.outputColorTextureOverride
                : target.getColorTextureView();
        GpuTextureView depthView = target.useDepth
                ? RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView()
                : null;
        for (BoneBatch batch : batches) {
            if (batch.vertexCount == 0) continue;
            RenderType type = batch.type;
            RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(type.primitiveTopology());
            // One index buffer sized for the whole batch; each run draws a slice of it.
            GpuBuffer indexBuffer = sequential.getBuffer(batch.vertexCount / 4 * 6);
            IndexType indexType = sequential.type();
            List<PreparedRenderType.Texture> setupTextures = type.prepare().textures();
            // The batch bytes are uploaded through transient memory for this draw. The caller
            // frees the batch afterwards.
            GpuBufferSlice vertexBuffer = RenderSystem.getDevice().createCommandEncoder().transientMemory()
                    .uploadGpu(batch.vertices.duplicate(), type.format().getVertexSize(), 32);
            GpuBufferSlice[] transforms = new GpuBufferSlice[batch.runs.size()];
            for (int i = 0; i < transforms.length; i++) {
                int[] run = batch.runs.get(i);
                perSection.set(baseModelView)
                        .translate((float) (run[0] - cam.x), (float) (run[1] - cam.y), (float) (run[2] - cam.z));
                transforms[i] = RenderSystem.getDynamicUniforms()
                        .writeTransform(new Matrix4f(perSection), WHITE, ZERO_OFFSET, IDENTITY_TEX);
            }
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "Decocraft bone draw", colorView, Optional.empty(),
                    depthView, OptionalDouble.empty())) {
                pass.setPipeline(oitPipeline != null ? oitPipeline : type.pipeline());
                RenderSystem.bindDefaultUniforms(pass);
                for (PreparedRenderType.Texture tex : setupTextures) {
                    pass.bindTexture(tex.name(), tex.textureView(), tex.sampler());
                }
                pass.setIndexBuffer(indexBuffer, indexType);
                pass.setVertexBuffer(0, vertexBuffer);
                for (int i = 0; i < transforms.length; i++) {
                    int[] run = batch.runs.get(i);
                    pass.setUniform("DynamicTransforms", transforms[i]);
                    // Runs start and end on quad boundaries, so first vertex divided by 4, times
                    // 6, is the run's first index.
                    pass.drawIndexed(run[4] / 4 * 6, 1, run[3] / 4 * 6, 0, 0);
                }
            }
        }
    }

    /**
     * GPU-skinned bones of one render type sharing one vertex buffer. Each
     * vertex's bone slot comes from an id texture, and the skinned pipeline
     * reads the slot's matrix from the shared matrix texture. Bones are
     * appended; removed ones leave holes until the buffer is compacted.
     */
    private static final class Skin {
        final RenderType type;
        final com.mojang.blaze3d.pipeline.RenderPipeline pipeline;
        /**
         * All registered bones of this type in insertion order. compactSkin lays them out in this
         * order.
         */
        final Set<Bone> bones = new LinkedHashSet<>();
        /** Bones added since the last upload. */
        final Set<Bone> pending = new LinkedHashSet<>();
        /**
         * Vertex buffer sized for capacity vertices, of which vertexCount are in use, holes
         * included.
         */
        @Nullable GpuBuffer buffer;
        int capacity;
        int vertexCount;
        /** Vertices belonging to removed bones: reclaimed only by a rebuild. */
        int holes;
        /** Bone slot per vertex. */
        @Nullable IntBuffer ids;
        /** The ids as an R32_SINT texture, SKIN_WIDTH per row. */
        com.lanvorio.decocraft.client.render.@Nullable DecoDataTexture idTexture;
        /**
         * Row count of idTexture. A resize that changes the count makes a new texture.
         */
        int idRows;

        Skin(RenderType type, com.mojang.blaze3d.pipeline.RenderPipeline pipeline) {
            this.type = type;
            this.pipeline = pipeline;
        }

        void close() {
            if (buffer != null) {
                buffer.close();
                buffer = null;
            }
            if (idTexture != null) {
                idTexture.close();
                idTexture = null;
            }
            if (ids != null) {
                org.lwjgl.system.MemoryUtil.memFree(ids);
                ids = null;
            }
            capacity = vertexCount = holes = 0;
        }
    }

    /**
     * One Skin per render type, holding that type's skinned pipeline and shared buffer.
     */
    private static final Map<RenderType, Skin> SKINS = new LinkedHashMap<>();
    /** Bone per slot; a slot's matrix sits at SKIN_HEADER + slot * 4 texels. */
    private static final List<@Nullable Bone> SKIN_SLOTS = new ArrayList<>();
    /**
     * Released slots. push and poll both work at the head, so the most recently freed slot is
     * reused first.
     */
    private static final java.util.ArrayDeque<Integer> SKIN_FREE = new java.util.ArrayDeque<>();

    /** Skinning matrices: the lighting header, then four texels per slot. */
    private static com.lanvorio.decocraft.client.render.@Nullable DecoDataTexture skinBoneTexture;

    /**
     * Rows in skinBoneTexture. It grows by doubling and never shrinks.
     */
    private static int skinBoneRows;
    /**
     * CPU staging for the matrix texture, four floats per texel.
     */
    private static java.nio.@Nullable FloatBuffer skinBoneData;
    /**
     * Set after a skinning failure. skinAdd then registers nothing, and drawBones skips the GPU
     * route.
     */
    private static boolean skinBroken;
    /** When off, moving parts are posed on the CPU. */
    public static volatile boolean skinEnabled = true;

    /**
     * Scratch matrix reused for every skinned bone.
     */
    private static final org.joml.Matrix4f SKIN_MATRIX = new org.joml.Matrix4f();
    /** Holes tolerated before a crowded skin is compacted. */
    private static final int SKIN_HOLES_KEPT = 64 * 1024;
    /** Smallest skin buffer, in vertices. */
    private static final int SKIN_MIN_CAPACITY = 16384;

    private static void skinAdd(@Nullable List<Bone> bones) {
        if (skinBroken || bones == null) return;
        for (Bone bone : bones) {
            // Skips bones without geometry and bones that already hold a slot.
            if (bone.vertices == null || bone.vertexCount <= 0 || bone.slot >= 0) continue;
            // Sorted render types are not skinned.
            if (bone.type.sortOnUpload()) continue;
            com.mojang.blaze3d.pipeline.RenderPipeline skinned =
                    DecoBlockRenderTypes.skinned(bone.type.pipeline());
            // A pipeline without a skinned counterpart leaves the bone to CPU posing.
            if (skinned == null) continue;
            // A freed slot is reused before the slot list grows.
            Integer free = SKIN_FREE.poll();
            if (free != null) {
                bone.slot = free;
                SKIN_SLOTS.set(free, bone);
            } else {
                bone.slot = SKIN_SLOTS.size();
                SKIN_SLOTS.add(bone);
            }
            Skin skin = SKINS.computeIfAbsent(bone.type, t -> new Skin(t, skinned));
            skin.bones.add(bone);
            // pending marks the bone to be appended at the next prepareSkin.
            skin.pending.add(bone);
        }
    }

    private static void skinRemove(Bone bone) {
        // A bone without a slot was never skinned and holds nothing to release.
        if (bone.slot < 0) return;
        Skin skin = SKINS.get(bone.type);
        if (skin != null && skin.bones.remove(bone)) {
            // A still-pending bone was never written to the buffer and leaves no hole. An uploaded
            // bone leaves its vertices behind as a hole until compaction.
            if (!skin.pending.remove(bone) && bone.skinFirst >= 0) skin.holes += bone.vertexCount;
        }
        SKIN_SLOTS.set(bone.slot, null);
        SKIN_FREE.push(bone.slot);
        bone.slot = -1;
        bone.skinFirst = -1;
    }

    /**
     * Appends the pending bones, or rebuilds the buffer when it is missing,
     * too small, or mostly holes.
     */
    private static void prepareSkin(Skin skin) {
        int adding = 0;
        // Total vertices waiting to be appended.
        for (Bone bone : skin.pending) adding += bone.vertexCount;
        // Compaction happens when there are more than SKIN_HOLES_KEPT holes and they also make up
        // over half the used vertices. For example, 120000 holes out of 200000 is crowded; 120000
        // out of 300000 is not.
        boolean crowded = skin.holes > SKIN_HOLES_KEPT && skin.holes * 2 > skin.vertexCount;
        if (skin.buffer == null || skin.vertexCount + adding > skin.capacity || crowded) {
            compactSkin(skin);
            return;
        }
        // Otherwise the pending bones are written after the last used vertex.
        if (adding > 0) appendSkin(skin);
    }

    private static void appendSkin(Skin skin) {
        int stride = skin.type.format().getVertexSize();
        // from marks the first new vertex, so only the id rows that changed are uploaded.
        int from = skin.vertexCount;
        com.mojang.blaze3d.systems.CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
        for (Bone bone : skin.pending) {
            if (bone.vertices == null) continue;
            bone.skinFirst = skin.vertexCount;
            encoder.writeToBuffer(skin.buffer.slice((long) bone.skinFirst * stride, (long) bone.vertexCount * stride),
                    bone.vertices.duplicate());
            // Every vertex of the bone is tagged with the bone's slot in the id array.
            for (int i = 0; i < bone.vertexCount; i++) skin.ids.put(bone.skinFirst + i, bone.slot);
            skin.vertexCount += bone.vertexCount;
        }
        skin.pending.clear();
        // Row range covering the new vertices. Going from 3000 to a new vertexCount of 5100
        // uploads rows 2 to 4.
        uploadSkinIds(skin, from / SKIN_WIDTH, (skin.vertexCount - 1) / SKIN_WIDTH, false);
    }

    private static void compactSkin(Skin skin) {
        // Pending bones are included in the full layout below, so nothing is left to append.
        skin.pending.clear();
        int total = 0;
        // Capacity example: 10000 vertices double to 20000 and round up to 20480, while 5000
        // double to 10240 and are raised to the 16384 minimum.
        for (Bone bone : skin.bones) if (bone.vertices != null) total += bone.vertexCount;
        // Twice the needed space leaves room for appends; rounded up to whole
        // id rows so the id texture can follow.
        int capacity = Math.max(SKIN_MIN_CAPACITY, ((total * 2 + SKIN_WIDTH - 1) / SKIN_WIDTH) * SKIN_WIDTH);
        int stride = skin.type.format().getVertexSize();
        if (skin.buffer != null) {
            skin.buffer.close();
            skin.buffer = null;
        }
        if (skin.ids == null || skin.ids.capacity() < capacity) {
            if (skin.ids != null) org.lwjgl.system.MemoryUtil.memFree(skin.ids);
            skin.ids = org.lwjgl.system.MemoryUtil.memAllocInt(capacity);
        }
        // The whole id array is zeroed, so vertices beyond the used range read slot 0.
        org.lwjgl.system.MemoryUtil.memSet(org.lwjgl.system.MemoryUtil.memAddress0(skin.ids), 0, (long) skin.ids.capacity() * 4);
        // Zero-filled staging at full capacity, so the unused tail of the buffer is zero.
        ByteBuffer merged = org.lwjgl.system.MemoryUtil.memCalloc(capacity * stride).order(ByteOrder.nativeOrder());
        int at = 0;
        try {
            for (Bone bone : skin.bones) {
                if (bone.vertices == null) { bone.skinFirst = -1; continue; }
                bone.skinFirst = at;
                merged.position(at * stride);
                merged.put(bone.vertices.duplicate());
                for (int i = 0; i < bone.vertexCount; i++) skin.ids.put(at + i, bone.slot);
                at += bone.vertexCount;
            }
            // clear() exposes the whole capacity for upload, not just the written part.
            merged.clear();
            skin.buffer = RenderSystem.getDevice().createBuffer(() -> "Decocraft skinned parts",
                    GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, merged);
        } finally {
            org.lwjgl.system.MemoryUtil.memFree(merged);
        }
        skin.capacity = capacity;
        skin.vertexCount = at;
        skin.holes = 0;
        // After a compaction all id rows are uploaded, and the texture is made again if its row
        // count changed.
        uploadSkinIds(skin, 0, capacity / SKIN_WIDTH - 1, true);
    }

    private static void uploadSkinIds(Skin skin, int first, int last, boolean resized) {
        // An empty row range uploads nothing.
        if (last < first) return;
        int rows = skin.capacity / SKIN_WIDTH;
        // The texture is made on first use, and made again only by a resize that changes the row
        // count.
        if (skin.idTexture == null || (resized && skin.idRows != rows)) {
            if (skin.idTexture != null) skin.idTexture.close();
            skin.idTexture = com.lanvorio.decocraft.client.render.DecoDataTexture.create(
                    "Decocraft skinned part numbers", GpuFormat.R32_SINT,
                    SKIN_WIDTH, rows);
            skin.idRows = rows;
        }
        skin.idTexture.upload(skin.ids, first, last - first + 1);
    }

    /**
     * SKIN_REST and SKIN_USED are reused on every call, so the list returned by drawSkinned is
     * only valid until the next call.
     */
    private static final List<BoneDraw> SKIN_REST = new ArrayList<>();
    private static final Map<Skin, List<Bone>> SKIN_USED = new LinkedHashMap<>();
    /** Vertex ranges to draw per skin: (first, end) pairs, adjacent bones merged. */
    private static int[] skinRuns = new int[64];

    /**
     * Orders bones by their position in the skin buffer, which lets neighbouring bones merge into
     * one draw.
     */
    private static final Comparator<Bone> SKIN_ORDER = Comparator.comparingInt(b -> b.skinFirst);

    /**
     * Draws the bones that are GPU-skinned and returns the rest, to be posed
     * on the CPU.
     */
    private static List<BoneDraw> drawSkinned(List<BoneDraw> draws, Vec3 cam) {
        List<BoneDraw> rest = SKIN_REST;
        rest.clear();
        Map<Skin, List<Bone>> used = SKIN_USED;
        // Each list is emptied while its key is kept, which preserves the order of the skins
        // across frames.
        used.values().removeIf(l -> { l.clear(); return false; });
        // Skins no longer present in SKINS are dropped from the map.
        used.keySet().removeIf(s -> !SKINS.containsValue(s));
        boolean anyUsed = false;

        // The header, then four texels (one matrix) per slot.
        int texels = SKIN_HEADER + SKIN_SLOTS.size() * 4;
        // Example: 300 slots need 2 + 1200 = 1202 texels, which is two rows of 1024.
        int rows = Math.max(1, (texels + SKIN_WIDTH - 1) / SKIN_WIDTH);
        if (skinBoneData == null || skinBoneData.capacity() < rows * SKIN_WIDTH * 4) {
            if (skinBoneData != null) org.lwjgl.system.MemoryUtil.memFree(skinBoneData);
            // Allocated for at least as many rows as the texture already has.
            skinBoneData = org.lwjgl.system.MemoryUtil.memAllocFloat(Math.max(rows, skinBoneRows) * SKIN_WIDTH * 4);
        }
        java.nio.FloatBuffer data = skinBoneData;
        // Only the rows in use are zeroed, so slots not drawn this frame hold zero matrices.
        org.lwjgl.system.MemoryUtil.memSet(org.lwjgl.system.MemoryUtil.memAddress0(data), 0, (long) rows * SKIN_WIDTH * 4 * 4);
        CardinalLighting lighting = null;
        for (BoneDraw draw : draws) {
            Bone bone = draw.bone();
            Skin skin = bone.slot >= 0 ? SKINS.get(bone.type) : null;
            // Bones without a slot, a skin or vertices go back to the caller for CPU posing.
            if (skin == null || bone.vertices == null) { rest.add(draw); continue; }
            if (lighting == null) lighting = draw.entry().lighting;
            Entry entry = draw.entry();
            // The bone's matrix includes the offset from the camera to the block, so the skinned
            // draw needs only the plain model-view transform.
            SKIN_MATRIX.translation((float) (entry.x - cam.x), (float) (entry.y - cam.y), (float) (entry.z - cam.z))
                    .mul(draw.transform());
            // A slot's matrix fills four RGBA texels, 16 floats, starting at float (2 + slot * 4)
            // * 4. For slot 3 that is float 56.
            SKIN_MATRIX.get((SKIN_HEADER + bone.slot * 4) * 4, data);
            List<Bone> list = used.get(skin);
            if (list == null) used.put(skin, list = new ArrayList<>());
            list.add(bone);
            anyUsed = true;
        }
        if (!anyUsed) {
            return rest;
        }
        // The first skinned bone's lighting goes in the header.
        if (lighting == null) lighting = CardinalLighting.DEFAULT;
        // Texel 0 holds the up, down, north and south levels; texel 1 holds east and west followed
        // by two zeros.
        data.put(0, lighting.up()).put(1, lighting.down()).put(2, lighting.north()).put(3, lighting.south());
        data.put(4, lighting.east()).put(5, lighting.west()).put(6, 0).put(7, 0);
        // Grows by doubling.
        if (skinBoneTexture == null || skinBoneRows < rows) {
            if (skinBoneTexture != null) skinBoneTexture.close();
            // Example: 2 rows grow to 4 when 3 are needed, which keeps texture re-creations rare.
            skinBoneRows = Math.max(rows, skinBoneRows * 2);
            skinBoneTexture = com.lanvorio.decocraft.client.render.DecoDataTexture.create(
                    "Decocraft skinned part matrices", GpuFormat.RGBA32_FLOAT, SKIN_WIDTH, skinBoneRows);
        }
        skinBoneTexture.upload(data, 0, rows);

        Minecraft mc = Minecraft.getInstance();
        org.joml.Matrix4f modelView = new org.joml.Matrix4f(RenderSystem.getModelViewMatrixCopy());
        com.mojang.blaze3d.pipeline.RenderTarget target = mc.gameRenderer.mainRenderTarget();
        com.mojang.blaze3d.textures.GpuTextureView colorView = oitColor != null ? oitColor
                : RenderSystem.outputColorTextureOverride != null ? RenderSystem.outputColorTextureOverride
                : target.getColorTextureView();
        com.mojang.blaze3d.textures.GpuTextureView depthView = target.useDepth
                ? RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView()
                : null;
        com.mojang.blaze3d.buffers.GpuBufferSlice transform = com.mojang.blaze3d.systems.RenderSystem.getDynamicUniforms()
                .writeTransform(modelView, WHITE, ZERO_OFFSET, IDENTITY_TEX);

        for (Map.Entry<Skin, List<Bone>> use : used.entrySet()) {
            Skin skin = use.getKey();
            // prepareSkin may compact and move bones, so the runs are built only after it.
            prepareSkin(skin);
            if (skin.buffer == null || skin.vertexCount == 0) continue;
            List<Bone> drawn = use.getValue();
            if (drawn.isEmpty()) continue;
            // In buffer order, so neighbouring bones merge into one draw.
            drawn.sort(SKIN_ORDER);
            if (skinRuns.length < drawn.size() * 2) skinRuns = new int[Math.max(drawn.size() * 2, skinRuns.length * 2)];
            int[] runs = skinRuns;
            int runCount = 0, runStart = -1, runEnd = -1;
            for (Bone bone : drawn) {
                if (bone.skinFirst < 0) continue;
                int end = bone.skinFirst + bone.vertexCount;
                // A bone starting at or before the current run's end joins that run. Example:
                // bones at [0, 24), [24, 48) and [96, 120) give the runs (0, 48) and (96, 120).
                if (runStart >= 0 && bone.skinFirst <= runEnd) {
                    runEnd = Math.max(runEnd, end);
                } else {
                    if (runStart >= 0) { runs[runCount++] = runStart; runs[runCount++] = runEnd; }
                    runStart = bone.skinFirst;
                    runEnd = end;
                }
            }
            if (runStart >= 0) { runs[runCount++] = runStart; runs[runCount++] = runEnd; }
            if (runCount == 0) continue;
            RenderType type = skin.type;
            com.mojang.blaze3d.systems.RenderSystem.AutoStorageIndexBuffer sequential =
                    com.mojang.blaze3d.systems.RenderSystem.getSequentialBuffer(type.primitiveTopology());
            // The runs are sorted, so the last end is the highest vertex that needs an index.
            com.mojang.blaze3d.buffers.GpuBuffer indexBuffer = sequential.getBuffer(runs[runCount - 1] / 4 * 6);
            List<PreparedRenderType.Texture> setupTextures = type.prepare().textures();
            try (com.mojang.blaze3d.systems.RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "Decocraft skinned parts", colorView, java.util.Optional.empty(),
                    depthView, java.util.OptionalDouble.empty())) {
                pass.setPipeline(skin.pipeline);
                RenderSystem.bindDefaultUniforms(pass);
                for (PreparedRenderType.Texture tex : setupTextures) {
                    pass.bindTexture(tex.name(), tex.textureView(), tex.sampler());
                }
                // Both data textures are bound next to the render type's own textures for the
                // skinned pipeline.
                skinBoneTexture.bind(pass, "DecoBones");
                skin.idTexture.bind(pass, "DecoBoneIds");
                pass.setIndexBuffer(indexBuffer, sequential.type());
                pass.setVertexBuffer(0, skin.buffer.slice());
                pass.setUniform("DynamicTransforms", transform);
                for (int r = 0; r < runCount; r += 2) {
                    // Each run draws its quads starting at the index derived from its first
                    // vertex, as in drawBoneBatches.
                    pass.drawIndexed((runs[r + 1] - runs[r]) / 4 * 6, 1, runs[r] / 4 * 6, 0, 0);
                }
            }
        }
        return rest;
    }

    /**
     * Frees vehicle meshes and entries unseen for too long (longer for entries
     * near the camera), then the sections left empty.
     */
    private static void sweep() {
        // Vehicle meshes are swept on the same schedule as block entries.
        sweepVehicles();

        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        for (Map<Long, Entry> entries : List.of(ENTRIES, UNDERLAY_ENTRIES))
        for (Iterator<Map.Entry<Long, Entry>> it = entries.entrySet().iterator(); it.hasNext(); ) {
            Entry entry = it.next().getValue();
            int unseen = frame - entry.lastFrame;
            // Distance is measured to the block's centre. Within 64 blocks an entry may go unseen
            // for 7200 frames; farther away, for 240.
            boolean near = camera.distanceToSqr(entry.x + 0.5, entry.y + 0.5, entry.z + 0.5) < KEEP_NEAR * KEEP_NEAR;
            if (unseen > (near ? KEEP_FRAMES_NEAR : KEEP_FRAMES)) {
                drop(entry);
                it.remove();
            }
        }
        // Sections are removed only once all their members are gone, after the entry pass above
        // has dropped the expired ones.
        for (Iterator<Map.Entry<Long, Section>> it = SECTIONS.entrySet().iterator(); it.hasNext(); ) {
            Section section = it.next().getValue();
            if (section.members.isEmpty()) {
                section.close();
                it.remove();
            }
        }
    }

    /** Frees all cached geometry; the generation bump invalidates anything built before. */
    public static void reset() {
        for (Map<Long, Entry> entries : List.of(ENTRIES, UNDERLAY_ENTRIES)) {
            for (Entry entry : entries.values()) entry.close();
            entries.clear();
        }
        for (Section section : SECTIONS.values()) section.close();
        SECTIONS.clear();
        WANTED.clear();
        MAIN_BONES.clear();
        MIRROR_BONES.clear();
        // Skins keep their buffers. Closing the entries above has already taken every bone out of
        // its skin and freed its slot.
        for (VehicleMesh mesh : VEHICLE_MESHES.values()) mesh.close();
        VEHICLE_MESHES.clear();
        VEHICLES.clear();
        generation++;
    }

    /** Stable across frames for the same set of animated bones; 0 when there are none. */
    private static int hashAnimatedBones(Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes) {
        // Null or empty keyframes mean the block has no moving parts.
        if (keyframes == null || keyframes.isEmpty()) {
            return 0;
        }
        int h = 1;
        // The value depends on the key set's iteration order, so the same map contents give the
        // same value from frame to frame.
        for (UUID bone : keyframes.keySet()) h = h * 31 + bone.hashCode();
        // 0 is reserved for no moving parts, so a non-empty set that happens to hash to 0 is moved
        // to 1.
        return h == 0 ? 1 : h;
    }

    /**
     * Hashes the display items (slot, item and rotation) so a change rebuilds
     * the cached geometry; 0 when there are none.
     */
    private static int hashDisplay(java.util.Map<String, ItemStack> items, java.util.Map<String, Float> rotations) {
        if (items == null || items.isEmpty()) {
            return 0;
        }
        int h = 1;
        for (java.util.Map.Entry<String, ItemStack> e : items.entrySet()) {
            h = h * 31 + e.getKey().hashCode();
            ItemStack stack = e.getValue();
            // Items are hashed by registry name, so two stacks of the same item hash alike
            // whatever their count.
            h = h * 31 + (stack.isEmpty() ? 0 : BuiltInRegistries.ITEM.getKey(stack.getItem()).hashCode());
            Float rot = rotations != null ? rotations.get(e.getKey()) : null;
            // Rotations are hashed by their float bits, so 0.0 and -0.0 hash differently.
            h = h * 31 + (rot != null ? Float.floatToIntBits(rot) : 0);
        }
        return h;
    }
}
