/*
 * Renders mirror block entities as a live reflection, optionally together with the rest of the
 * mirror's model. extractRenderState copies the block's facing, yaw, offset, light and mirror
 * entry into a MirrorRenderState. submit then either draws only the reflection or first draws the
 * model without its pane elements and then the reflection. drawPane culls by distance and draws at
 * once while a mirror view is being rendered; otherwise it adds the request to a static queue that
 * drawQueuedPanes later replays with camera-relative poses. Pane vertices are built once per model
 * and cached, then transformed on the CPU and drawn with the mirror pipeline, sampling the entry's
 * reflection target.
 */
package com.lanvorio.decocraft.client.render.mirror;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;
import com.lanvorio.decocraft.client.render.animated.AnimatedModelRenderer;
import com.lanvorio.decocraft.client.render.animated.AnimatedRenderer;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.blocks.DecoLift;
import com.lanvorio.decocraft.common.blocks.DecoWaterBlock;
import com.lanvorio.decocraft.common.blocks.MirrorBlock;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BBNodes;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Live mirrors. Two paths, chosen by the variant's {@code whole} flag:
 * <ul>
 *   <li><b>Whole prop</b> ({@code whole: true}): the model is submitted without its {@code mirror_pane}
 *       elements, then the reflection is drawn over the pane area.</li>
 *   <li><b>Frame only</b> ({@code whole: false}): only the reflection is drawn, at the block's own
 *       rotation and offset.</li>
 * </ul>
 * The reflection ({@link #drawPane}) is drawn into the pane elements' geometry, sampling the entry's
 * reflection target.
 */
public class MirrorRenderer implements BlockEntityRenderer<BlockEntity, MirrorRenderer.MirrorRenderState> {

    /**
     * Render type key passed to DecoBlockRenderTypes.forTransparency when submit flushes the
     * prop's own geometry.
     */
    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    private static final Map<String, TextureAtlasSprite> SPRITE_CACHE = new HashMap<>();
    private static final Map<String, Identifier> TEX_ID_CACHE = new HashMap<>();
    private static TextureAtlas cachedAtlas = null;

    /**
     * The provider context is ignored; all shared state in this renderer is static.
     */
    public MirrorRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override public MirrorRenderState createRenderState() { return new MirrorRenderState(); }

    /**
     * isValid, meta and model are cleared first, and isValid is set true only as the last step.
     * Any early return (no level, removed entity, no horizontal facing, block not registered as a
     * mirror) therefore leaves submit with nothing to draw, and stale data from an earlier frame
     * is not reused.
     */
    @Override
    public void extractRenderState(BlockEntity be, MirrorRenderState state, float partialTicks,
                                   Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        state.isValid = false;
        state.meta = null; state.model = null;
        if (!be.hasLevel() || be.isRemoved()) return;

        BlockState bs = be.getBlockState();
        if (!bs.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) return;
        MirrorBlock.Mirror mirror = MirrorBlock.of(bs.getBlock());
        if (mirror == null) return;

        // Base fields are filled only after the block is known to be a mirror.
        BlockEntityRenderer.super.extractRenderState(be, state, partialTicks, cameraPos, breakProgress);
        state.facing = bs.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // Used only by the frame-only path; the whole-prop path rotates by facing.toYRot()
        // instead.
        state.yRot = MirrorBlock.yaw(be.getLevel(), be.getBlockPos(), bs);
        state.meta = mirror.meta();
        state.model = mirror.model();
        state.whole = mirror.whole();
        // Combines the water-block offset (ZERO for other blocks) with the lift offset. Only the
        // frame-only path applies it; the whole path passes Vec3.ZERO.
        state.offset = (bs.getBlock() instanceof DecoWaterBlock wb) ? wb.offset(bs) : Vec3.ZERO;
        state.offset = state.offset.add(DecoLift.offset(bs));
        state.blockPos = be.getBlockPos();
        // touch the reflection target so it is allocated for this position
        MirrorTextureManager.getOrCreate(state.blockPos);

        BlockPos pos = be.getBlockPos();
        // Light is sampled at the mirror's own block position and reused for both the prop and the
        // reflection.
        state.packedLight = LightCoordsUtil.getLightCoords(be.getLevel(), pos);
        state.cardinalLighting = AnimatedRenderer.cardinalLightingOf(be.getLevel());
        state.isValid = true;
    }

    @Override
    public void submit(MirrorRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (!state.isValid || state.meta == null || state.model == null) return;

        // The entry is ensured again here, so drawPane's lookup always finds an existing target.
        MirrorTextureManager.getOrCreate(state.blockPos);

        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;

        // Only the whole-prop path writes to this buffer.
        DecoBuffers.Immediate bufferSource = DecoBuffers.immediate();
        if (!state.whole) {
            // Frame only: just the reflection, at the block's own rotation and offset.
            drawPane(pose, state.meta, state.model, state.blockPos, state.yRot, state.packedLight, state.offset);
            return;
        }
        // Whole: submit the model minus the pane, then the reflection.
        AnimatedRenderer.AnimatedRenderState ars = new AnimatedRenderer.AnimatedRenderState();
        ars.isValid = true;
        ars.meta = state.meta;
        ars.model = state.model;
        ars.keyframes = Collections.emptyMap();
        ars.facing = state.facing;
        ars.packedLight = state.packedLight;
        ars.blockPos = state.blockPos;
        ars.cardinalLighting = state.cardinalLighting;
        ars.excludeNode = "mirror_pane";
        AnimatedModelRenderer.Part prop = AnimatedGpuRenderer.submit(AnimatedRenderer.SHARED, ars);
        // If the animated submit yields no part, the prop is skipped but the reflection below is
        // still drawn.
        if (prop != null) {
            AnimatedRenderer.SHARED.renderGeometry(ars, pose, bufferSource, prop);
            // The prop batch is flushed before drawPane, so the reflection is drawn after the
            // frame.
            bufferSource.endBatch(DecoBlockRenderTypes.forTransparency(BLOCK_ATLAS, state.meta.transparency));
        }
        drawPane(pose, state.meta, state.model, state.blockPos, state.facing.toYRot(), state.packedLight, Vec3.ZERO);
    }

    /** Mirror draw request queued from {@link #drawPane} outside a mirror render, flushed by {@link #drawQueuedPanes}. */
    private record QueuedPane(JsonContainer.Entry meta, BBModel model, BlockPos pos, float yRot, int light, Vec3 offset) {}
    /**
     * Shared by every mirror. drawPane appends to it and drawQueuedPanes empties it; the only
     * other removal is the overflow clear in drawPane.
     */
    private static final List<QueuedPane> QUEUED = new ArrayList<>();

    /**
     * Draw one mirror reflection. Drawn immediately while a mirror view is being rendered; otherwise queued
     * for {@link #drawQueuedPanes}.
     */
    public static void drawPane(PoseStack pose, JsonContainer.Entry meta, BBModel model, BlockPos blockPos,
                                float yRot, int packedLight, Vec3 offset) {
        // The config switch disables both the immediate path and the queued path.
        if (!Config.mirrorReflections()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        Vec3 camPos = mc.gameRenderer.mainCamera().position();
        // Distance-cull by the mirror's own position: nothing beyond 20 blocks.
        double dxe = blockPos.getX() + 0.5 - camPos.x;
        double dye = blockPos.getY() + 0.5 - camPos.y;
        double dze = blockPos.getZ() + 0.5 - camPos.z;
        // 400 is 20 squared, so comparing squared distances needs no square root. Distance is
        // measured from the block's centre, for example centre (10.5, 64.5, 10.5) against camera
        // (10.5, 64.5, 30.5) gives 400, which is not culled.
        if (dxe * dxe + dye * dye + dze * dze > MirrorRenderHooks.REFLECTION_SAMPLE_DIST_SQ) return;
        MirrorTextureManager.Entry entry = MirrorTextureManager.getOrCreate(blockPos);

        if (!MirrorWorldRenderer.isRenderingMirror()) {
            // Capped via clear-on-overflow.
            if (QUEUED.size() > 4096) QUEUED.clear();
            // immutable() stores a position that cannot change after queuing, even if the caller
            // passes a mutable one.
            QUEUED.add(new QueuedPane(meta, model, blockPos.immutable(), yRot, packedLight, offset));
            return;
        }

        pose.pushPose();
        // The offset is applied before the block transform, so it acts in unrotated block space.
        if (!offset.equals(Vec3.ZERO)) pose.translate(offset.x, offset.y, offset.z);
        AnimatedRenderer.applyBlockTransform(pose, yRot, AnimatedRenderer.entryScale(meta));
        emitMirrorPanes(model, pose.last().pose(), DecoBuffers.immediate(), entry, packedLight);
        pose.popPose();
    }

    /** Flush all queued mirrors, each posed relative to the camera. */
    public static void drawQueuedPanes() {
        if (QUEUED.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // Without a level, queued requests are discarded rather than kept for a later frame.
        if (mc == null || mc.level == null) { QUEUED.clear(); return; }
        // Block position minus camera position is computed in double before it reaches the pose.
        Vec3 eye = mc.gameRenderer.mainCamera().position();
        // A fresh PoseStack starts at identity, so these poses hold camera-relative positions
        // only. The view rotation comes from the model-view matrix that drawPaneMesh writes into
        // the uniforms. For example, block x 100 with eye x 99.3 translates by 0.7.
        PoseStack pose = new PoseStack();
        for (QueuedPane q : QUEUED) {
            var entry = MirrorTextureManager.getOrCreate(q.pos());
            pose.pushPose();
            pose.translate(q.pos().getX() - eye.x, q.pos().getY() - eye.y, q.pos().getZ() - eye.z);
            if (!q.offset().equals(Vec3.ZERO)) pose.translate(q.offset().x, q.offset().y, q.offset().z);
            AnimatedRenderer.applyBlockTransform(pose, q.yRot(), AnimatedRenderer.entryScale(q.meta()));
            emitMirrorPanes(q.model(), pose.last().pose(), DecoBuffers.immediate(), entry, q.light());
            pose.popPose();
        }
        // Cleared after the loop, so each queued pane is drawn exactly once.
        QUEUED.clear();
    }

    /**
     * Pane geometry of a mirror model, cached per model: {@code count} vertices of 6 floats each
     * (xyz, uv normalized over the panes' projected extent, and a per-vertex alpha for the rim fade).
     */
    private record PaneGeometry(float[] vertices, int count) {}
    /**
     * Weak keys let an entry go once its model is no longer referenced elsewhere. Each value holds
     * the two slots used by paneGeometry.
     */
    private static final Map<BBModel, PaneGeometry[]> PANE_GEOMETRY = new WeakHashMap<>();
    /** The rim fade's width as a fraction of the pane's short side. */
    private static final float RIM_ZONE_FRACTION = 0.22f;
    /** Vertex color (grey level) of the reflection. */
    private static final int MIRROR_REFLECTANCE = 242;

    private static PaneGeometry paneGeometry(BBModel model, boolean pixelGrid) {
        // Two cache slots per model: standard (rim fade + subdivided grid) and pixel-grid (no fade, one quad per pane).
        PaneGeometry[] slots = PANE_GEOMETRY.computeIfAbsent(model, k -> new PaneGeometry[2]);
        int slot = pixelGrid ? 1 : 0;
        // Each slot is built lazily once. Empty geometry is cached too, so a model without panes
        // is not scanned again.
        if (slots[slot] == null) slots[slot] = buildPaneGeometry(model, pixelGrid);
        return slots[slot];
    }

    /**
     * Pane rectangles are taken from from/to in model pixels and divided by 16 into block units,
     * using only from.z as depth. From these the method finds rim segments, subdivides each pane
     * into quads with per-vertex rim alpha, places the vertices through each element's transform,
     * and finally fills the normalized UVs.
     */
    private static PaneGeometry buildPaneGeometry(BBModel model, boolean pixelGrid) {
        float oxMin = Float.POSITIVE_INFINITY, oxMax = Float.NEGATIVE_INFINITY;
        float oyMin = Float.POSITIVE_INFINITY, oyMax = Float.NEGATIVE_INFINITY;
        List<float[]> paneRects = new ArrayList<>(); // {fx, fy, tx, ty, z} per pane, for the rim rule
        List<BBModelParts.Element> paneElements = new ArrayList<>(); // matches paneRects 1:1
        for (BBModelParts.ElementBase eb : model.elements) {
            if (!(eb instanceof BBModelParts.Element e)) continue;
            // Only full elements named mirror_pane with both corners set count as panes.
            if (!"mirror_pane".equals(e.name) || e.from == null || e.to == null) continue;
            oxMin = Math.min(oxMin, Math.min(e.from.x, e.to.x));
            oxMax = Math.max(oxMax, Math.max(e.from.x, e.to.x));
            oyMin = Math.min(oyMin, Math.min(e.from.y, e.to.y));
            oyMax = Math.max(oyMax, Math.max(e.from.y, e.to.y));
            paneRects.add(new float[]{
                    Math.min(e.from.x, e.to.x) / 16f, Math.min(e.from.y, e.to.y) / 16f,
                    Math.max(e.from.x, e.to.x) / 16f, Math.max(e.from.y, e.to.y) / 16f,
                    e.from.z / 16f});
            paneElements.add(e);
        }
        float oxRange = oxMax - oxMin, oyRange = oyMax - oyMin;
        // Returns empty geometry when there are no panes or their union has no width or height.
        // This also guarantees that paneElements.get(0) below has an element.
        if (oxRange <= 0.0f || oyRange <= 0.0f) return new PaneGeometry(new float[0], 0);

        // Rim segments: the parts of each pane's sides not shared with another pane; the reflection fades
        // out towards them.
        List<float[]> rimSegs = new ArrayList<>();
        // The pixel-grid variant skips the rim search, so rimSegs stays empty and rimAlpha returns
        // 255 everywhere.
        if (!pixelGrid) for (float[] r : paneRects) {
            float fx = r[0], fy = r[1], tx = r[2], ty = r[3];
            // The four sides are right (x = tx), left (x = fx), top (y = ty) and bottom (y = fy).
            // Each open piece is stored as {x0, y0, x1, y1}.
            for (float[] s : rimSegments(paneRects, r, fy, ty, tx, true))  rimSegs.add(new float[]{tx, s[0], tx, s[1]});
            for (float[] s : rimSegments(paneRects, r, fy, ty, fx, true))  rimSegs.add(new float[]{fx, s[0], fx, s[1]});
            for (float[] s : rimSegments(paneRects, r, fx, tx, ty, false)) rimSegs.add(new float[]{s[0], ty, s[1], ty});
            for (float[] s : rimSegments(paneRects, r, fx, tx, fy, false)) rimSegs.add(new float[]{s[0], fy, s[1], fy});
        }
        float rimZone = pixelGrid ? 0.0f // 0 disables the fade (rimAlpha's guard)
                : Math.min(oxRange, oyRange) / 16f * RIM_ZONE_FRACTION;
        // Subdivide each pane so the per-vertex fade has enough vertices to follow the rim.
        float step = Math.max(rimZone * 0.5f, 0.02f);
        FloatArrayList out = new FloatArrayList();
        for (int k = 0; k < paneRects.size(); k++) {
            float[] r = paneRects.get(k);
            BBModelParts.Element e = paneElements.get(k);
            float fx = r[0], fy = r[1], tx = r[2], ty = r[3], z = r[4];
            // The cap of 24 per axis bounds each pane at 24 × 24 cells × 4 = 2304 vertices.
            int nx = pixelGrid ? 1 : Math.min(24, Math.max(1, (int) Math.ceil((tx - fx) / step)));
            int ny = pixelGrid ? 1 : Math.min(24, Math.max(1, (int) Math.ceil((ty - fy) / step)));
            for (int i = 0; i < nx; i++) {
                float x0 = fx + (tx - fx) * i / nx, x1 = fx + (tx - fx) * (i + 1) / nx;
                for (int j = 0; j < ny; j++) {
                    float y0 = fy + (ty - fy) * j / ny, y1 = fy + (ty - fy) * (j + 1) / ny;
                    // Alpha is computed from the pane-local 2D position before placement, so the
                    // rim rule works on unrotated rectangles. Each cell emits four corners in quad
                    // order.
                    paneVertex(out, e, x0, y0, z, rimAlpha(rimSegs, x0, y0, rimZone));
                    paneVertex(out, e, x1, y0, z, rimAlpha(rimSegs, x1, y0, rimZone));
                    paneVertex(out, e, x1, y1, z, rimAlpha(rimSegs, x1, y1, rimZone));
                    paneVertex(out, e, x0, y1, z, rimAlpha(rimSegs, x0, y1, rimZone));
                }
            }
        }
        // UVs: project every vertex onto the first pane's right/up axes and normalize over the projected range.
        BBModelParts.Element p0 = paneElements.get(0);
        float[] at = BBNodes.placed(p0, 0f, 0f, 0f);
        float[] front = BBNodes.placed(p0, 0f, 0f, -1f);
        // The normal is found by placing the origin and a point one pixel along -z and
        // subtracting, so it follows the element's rotation.
        Vector3f normal = new Vector3f(front[0] - at[0], front[1] - at[1], front[2] - at[2]).normalize();
        Vector3f right = new Vector3f(normal).cross(0, 1, 0);
        // When the normal is nearly vertical, the cross product with +Y vanishes and -X is used as
        // the right axis.
        if (right.lengthSquared() < 1e-6f) right.set(-1f, 0f, 0f);
        right.normalize();
        // up is right × normal, which completes an orthonormal frame on the pane plane.
        Vector3f up = new Vector3f(right).cross(normal).normalize();
        // The backing array can be longer than the list, so loops only touch count × 6 floats, and
        // toFloatArray trims the result.
        float[] v = out.elements();
        int count = out.size() / 6;
        float uMin = Float.POSITIVE_INFINITY, uMax = Float.NEGATIVE_INFINITY;
        float vMin = Float.POSITIVE_INFINITY, vMax = Float.NEGATIVE_INFINITY;
        for (int k = 0; k < count; k++) {
            int o = k * 6;
            float pu = v[o] * right.x + v[o + 1] * right.y + v[o + 2] * right.z;
            float pv = v[o] * up.x + v[o + 1] * up.y + v[o + 2] * up.z;
            v[o + 3] = pu; v[o + 4] = pv;
            uMin = Math.min(uMin, pu); uMax = Math.max(uMax, pu);
            vMin = Math.min(vMin, pv); vMax = Math.max(vMax, pv);
        }
        // The 1e-6 floor avoids division by zero when all vertices project to the same u or v.
        float uRange = Math.max(1e-6f, uMax - uMin), vRange = Math.max(1e-6f, vMax - vMin);
        for (int k = 0; k < count; k++) {
            int o = k * 6;
            // Example: u spanning 0.2 to 0.95 has a range of 0.75, so a vertex at u = 0.575 maps
            // to 0.5.
            v[o + 3] = (v[o + 3] - uMin) / uRange;
            v[o + 4] = (v[o + 4] - vMin) / vRange;
        }
        return new PaneGeometry(out.toFloatArray(), count);
    }

    /** Emit one pane point (placed through the element's transform) into the pane geometry buffer. */
    private static void paneVertex(FloatArrayList out, BBModelParts.Element element, float x, float y, float z,
                                   int rimAlpha) {
        // placed works in model pixels, so block units are scaled by 16 going in and divided by 16
        // coming out.
        float[] p = BBNodes.placed(element, x * 16f, y * 16f, z * 16f);
        out.add(p[0] / 16f); out.add(p[1] / 16f); out.add(p[2] / 16f);
        out.add(0f); out.add(0f); // uv - filled by buildPaneGeometry once all vertices are known
        // Alpha is stored as a float and cast back to int when emitted.
        out.add(rimAlpha);        // reflection alpha (see PaneGeometry)
    }

    /**
     * Emit the mirror reflection for {@code model}'s panes under {@code mat}, drawn via {@link #drawPaneMesh}.
     * While a mirror is being captured, the entry's nested target is sampled if it belongs to that capture;
     * otherwise the entry's own target.
     */
    public static void emitMirrorPanes(BBModel model, Matrix4f mat, DecoBuffers.Immediate bufferSource,
                                        MirrorTextureManager.Entry entry, int packedLight) {
        if (model == null || model.elements == null) return;
        // The pixel-grid layout is chosen whenever mirrorPixelsPerBlock is positive.
        PaneGeometry geometry = paneGeometry(model, Config.mirrorPixelsPerBlock > 0);
        if (geometry.count() == 0) return;

        // A new entry draws nothing until its target has been written at least once.
        if (!entry.targetWritten) return;

        BlockPos capturing = MirrorWorldRenderer.capturingMirror();
        // The nested target is used only during a mirror render and only if it exists. If a
        // capture is in progress, that capture must be its parent; if not, it must have been
        // refreshed in the current frame. In every other case the entry's own target is sampled.
        var paneTex = MirrorWorldRenderer.isRenderingMirror() && entry.nestedTarget != null
                && (capturing != null ? capturing.equals(entry.nestedParent)
                : entry.nestedFreshFrame == MirrorRenderHooks.currentFrame())
                ? entry.nestedTarget.getColorTextureView()
                : entry.target().getColorTextureView();

        // POSITION_TEX_COLOR takes 24 bytes per vertex (12 for the position, 8 for the UV, 4 for
        // the colour). Example: 2304 vertices need 55296 bytes; 8192 is the minimum.
        ByteBufferBuilder scratch = new ByteBufferBuilder(Math.max(8192, geometry.count() * 24));
        try {
            BufferBuilder bb = new BufferBuilder(scratch, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            Vector3f tmp = new Vector3f();
            float[] v = geometry.vertices();
            for (int i = 0; i < geometry.count(); i++) {
                int o = i * 6;
                tmp.set(v[o], v[o + 1], v[o + 2]);
                // Vertices are posed fully on the CPU; the shader then applies only the model-view
                // matrix.
                mat.transformPosition(tmp);
                bb.addVertex(tmp.x, tmp.y, tmp.z).setUv(v[o + 3], v[o + 4]).setColor(MIRROR_REFLECTANCE, MIRROR_REFLECTANCE, MIRROR_REFLECTANCE, (int) v[o + 5]);
            }
            MeshData mesh = bb.build();
            // A null mesh draws nothing. The mesh and the scratch buffer are both closed in
            // finally blocks, even if drawing throws.
            if (mesh != null) try {
                drawPaneMesh(mesh, paneTex);
            } finally {
                mesh.close();
            }
        } finally {
            scratch.close();
        }
    }

    /**
     * Constant arguments for writeTransform in drawPaneMesh: a white colour modulator, a zero
     * vector and an identity matrix. They are shared and never changed here.
     */
    private static final Vector4f PANE_WHITE = new Vector4f(1f, 1f, 1f, 1f);
    private static final Vector3f PANE_ZERO = new Vector3f();
    private static final Matrix4f PANE_IDENTITY = new Matrix4f();

    /** Tolerance for two pane sides counting as touching. */
    private static final float RIM_EDGE_EPS = 0.004f;

    /** Per-vertex pane alpha: 255 away from the rim, fading towards 0 within {@code zone} of the nearest rim segment. */
    private static int rimAlpha(List<float[]> rimSegs, float px, float py, float zone) {
        float best = Float.POSITIVE_INFINITY;
        for (float[] s : rimSegs) best = Math.min(best, segDist(px, py, s[0], s[1], s[2], s[3]));
        // No rim segments leave best infinite, and a zero zone disables the fade; both cases
        // return full alpha.
        if (!Float.isFinite(best) || zone <= 0f) return 255;
        // Example: a distance of 0.05 in a 0.165 zone gives 0.303 × 255, which is 77.
        return (int) (Math.min(1f, best / zone) * 255f);
    }

    /**
     * Projects the point onto the segment, clamps t to [0, 1] and returns the distance to that
     * closest point. A zero-length segment measures from its start. Example: point (0.5, 0.2) to
     * segment (0,0)-(1,0) gives t = 0.5 and a distance of 0.2.
     */
    private static float segDist(float px, float py, float x0, float y0, float x1, float y1) {
        float dx = x1 - x0, dy = y1 - y0;
        float lenSq = dx * dx + dy * dy;
        float t = lenSq <= 1e-9f ? 0f : Math.max(0f, Math.min(1f, ((px - x0) * dx + (py - y0) * dy) / lenSq));
        float cx = x0 + dx * t, cy = y0 + dy * t;
        return (float) Math.sqrt((px - cx) * (px - cx) + (py - cy) * (py - cy));
    }

    /** The parts of the side {@code [a, b]} (at fixed perpendicular {@code edge} of {@code r};
     *  {@code vertical}: the edge is a vertical side spanning y) not covered by another pane touching that edge. */
    private static List<float[]> rimSegments(List<float[]> rects, float[] r, float a, float b,
                                             float edge, boolean vertical) {
        // Starts with the whole side open and subtracts the span of every other pane whose
        // matching side lies on the same line. Touching is tested only on that coordinate, so z is
        // ignored.
        ArrayList<float[]> open = new ArrayList<>();
        open.add(new float[]{a, b});
        for (float[] o : rects) {
            if (o == r) continue;
            boolean touches;
            float oa, ob;
            if (vertical) {
                touches = Math.abs(o[0] - edge) < RIM_EDGE_EPS || Math.abs(o[2] - edge) < RIM_EDGE_EPS;
                oa = o[1]; ob = o[3];
            } else {
                touches = Math.abs(o[1] - edge) < RIM_EDGE_EPS || Math.abs(o[3] - edge) < RIM_EDGE_EPS;
                oa = o[0]; ob = o[2];
            }
            if (!touches) continue;
            ArrayList<float[]> next = new ArrayList<>();
            for (float[] seg : open) {
                float s0 = seg[0], s1 = seg[1];
                // The other pane's span is widened by the tolerance on each side. Pieces left over
                // that are shorter than the tolerance are dropped. Example: open [0, 1] minus a
                // span of [0.25, 0.5] keeps [0, 0.246] and [0.504, 1].
                float c0 = Math.max(s0, oa - RIM_EDGE_EPS), c1 = Math.min(s1, ob + RIM_EDGE_EPS);
                if (c1 <= c0) { next.add(seg); continue; }
                if (c0 - s0 > RIM_EDGE_EPS) next.add(new float[]{s0, c0});
                if (s1 - c1 > RIM_EDGE_EPS) next.add(new float[]{c1, s1});
            }
            open = next;
            // Stops early once the side is fully covered.
            if (open.isEmpty()) break;
        }
        return open;
    }

    /**
     * Upload and draw a pane mesh through {@link MirrorPanePipeline} into the current output color/depth
     * targets, sampling {@code paneTex}.
     */
    private static void drawPaneMesh(MeshData mesh, GpuTextureView paneTex) {
        Minecraft mc = Minecraft.getInstance();
        com.mojang.blaze3d.systems.CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
        // Vertices go into transient GPU memory with 32-byte alignment. Indices come from the
        // shared sequential quad buffer, sized to this mesh's index count.
        GpuBufferSlice vbuf = enc.transientMemory()
                .uploadGpu(mesh.vertexBuffer(), DefaultVertexFormat.POSITION_TEX_COLOR.getVertexSize(), 32);
        RenderSystem.AutoStorageIndexBuffer seq = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        int indexCount = mesh.drawState().indexCount();
        GpuBuffer ibuf = seq.getBuffer(indexCount);

            RenderTarget targetMain = mc.gameRenderer.mainRenderTarget();
            // Draws into RenderSystem's output overrides when they are set, otherwise into the
            // main target. Depth is attached only if the main target uses it.
            GpuTextureView colorView = RenderSystem.outputColorTextureOverride != null ? RenderSystem.outputColorTextureOverride : targetMain.getColorTextureView();
            GpuTextureView depthView = targetMain.useDepth ? (RenderSystem.outputDepthTextureOverride != null ? RenderSystem.outputDepthTextureOverride : targetMain.getDepthTextureView()) : null;
            // Takes a copy of the current model-view matrix, so the pane follows the active view.
            GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
                    .writeTransform(RenderSystem.getModelViewMatrixCopy(), PANE_WHITE, PANE_ZERO, PANE_IDENTITY);

            // Both clear arguments are empty, so the pass keeps the existing colour and depth
            // contents.
            try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                    () -> "decocraft:mirror_pane", colorView, Optional.empty(), depthView, OptionalDouble.empty())) {
                pass.setPipeline(MirrorPanePipeline.PIPELINE);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", transform);
                // Nearest filtering is used for pixel-grid mirrors and linear filtering otherwise.
                // Clamp-to-edge keeps UVs at 0 or 1 from wrapping.
                pass.bindTexture("Sampler0", paneTex, RenderSystem.getSamplerCache().getClampToEdge(
                        Config.mirrorPixelsPerBlock > 0 ? FilterMode.NEAREST : FilterMode.LINEAR));
                pass.setIndexBuffer(ibuf, seq.type());
                pass.setVertexBuffer(0, vbuf);
                // Draws all indices once, as a single instance with zero offsets.
                pass.drawIndexed(indexCount, 1, 0, 0, 0);
            }
    }

    /**
     * Filled by extractRenderState and read by submit. isValid gates everything else.
     */
    public static class MirrorRenderState extends BlockEntityRenderState {
        public boolean isValid = false;
        /**
         * Set from the mirror's whole flag, which chooses between the two submit paths.
         */
        public boolean whole = true; // whole prop vs reflection only
        public Vec3 offset = Vec3.ZERO;
        /**
         * Read only on the frame-only path.
         */
        public float yRot;
        public Direction facing = Direction.NORTH;
        public JsonContainer.Entry meta;
        public BBModel model;
        public BlockPos blockPos;
        public int packedLight = 0xF000F0;
        public CardinalLighting cardinalLighting = CardinalLighting.DEFAULT;
    }
}
