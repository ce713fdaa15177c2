/*
 * Renders what a mirror pane reflects. A virtual eye is mirrored through the pane plane, an
 * off-axis projection is fitted exactly to the pane, and terrain, block entities, underlays,
 * entities and GPU-driven models are drawn into the pane's render target. renderReflection drives
 * the work: ensurePane caches pane geometry on the entry, paneOnScreen and updateTier decide
 * whether and how often to capture, renderSectionMeshes clears the target and draws terrain, and a
 * proxy collector routes vanilla renderer submissions into one immediate buffer. Static fields
 * hold per-frame budgets, reset by beginFrame, and the state of the capture in progress, so
 * captures must run on one thread and never overlap.
 */
package com.lanvorio.decocraft.client.render.mirror;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.pbr.DecoGpuTimer;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.client.render.DecoColors;
import com.lanvorio.decocraft.client.render.UnderlayWorldRenderer;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;
import com.lanvorio.decocraft.client.render.animated.AnimatedRenderer;
import com.lanvorio.decocraft.client.render.chain.ChainGpuRenderer;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.MirrorBlock;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.mixin.client.LevelRendererAccessor;
import com.lanvorio.decocraft.mixin.client.ViewAreaAccessor;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BBNodes;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.RotatingSectionStorage;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Util;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.jspecify.annotations.Nullable;

/**
 * Captures the reflection seen in a mirror pane by rendering the world again from the reflected
 * eye into the pane's texture: chunk terrain (one indexed draw per layer), block entities,
 * underlays, entities and the GPU-driven chain and animated models. Mirrors visible inside the
 * reflection can get nested captures of their own.
 */
public class MirrorWorldRenderer {

    private static final RandomSource RANDOM = RandomSource.create();

    // Own projection-uniform buffer for the mirror pass.
    private static final ProjectionMatrixBuffer MIRROR_PROJ_BUFFER =
            new ProjectionMatrixBuffer("mirror");

    /** True while a mirror capture is rendering. */
    public static boolean RENDERING_MIRROR = false;

    /** Squared distance the reflected eye must move before a still scene is captured again. */
    private static final double TEMPORAL_COHERENCE_DIST_SQ = 0.05 * 0.05;

    // State of the capture in progress, read by animatedPartsVisible.
    private static float captureTexelsPerBlock;
    private static @Nullable Vector3f captureEye;
    private static boolean captureDynamic;

    /**
     * Number of quality tiers. TIER_SCREEN_PX_PER_TEXEL and TIER_FRAME_INTERVAL are indexed by
     * tier, so both arrays must have exactly this many entries.
     */
    static final int TIER_COUNT = 3;

    /**
     * Whether animated parts at {@code pos} are worth drawing in the current capture: they need at
     * least 3 texels per block at their distance from the reflected eye. A visible part marks the
     * capture as dynamic. Outside a capture this is always true.
     */
    public static boolean animatedPartsVisible(BlockPos pos) {
        if (!RENDERING_MIRROR || captureEye == null) return true;
        double dx = pos.getX() + 0.5 - captureEye.x;
        double dy = pos.getY() + 0.5 - captureEye.y;
        double dz = pos.getZ() + 0.5 - captureEye.z;
        // The 0.01 floor keeps the division finite when the eye sits at the block centre.
        // captureTexelsPerBlock is texels per block at unit distance. Example: with 48 of them, 48
        // / dist >= 3 holds up to 16 blocks, so parts further away are dropped.
        double dist = Math.max(0.01, Math.sqrt(dx * dx + dy * dy + dz * dz));
        boolean visible = captureTexelsPerBlock / dist >= 3.0;
        // A visible part makes the next capture of this entry follow the update interval instead
        // of waiting for sceneChanged.
        if (visible) captureDynamic = true;
        return visible;
    }

    /** Screen pixels per pane texel below which a pane drops to the next tier. */
    private static final float[] TIER_SCREEN_PX_PER_TEXEL = {
            Float.POSITIVE_INFINITY,
            1.0F,
            0.5F
    };

    /** Hysteresis band around the tier thresholds. */
    private static final float TIER_HYSTERESIS = 0.15F;

    /** Full rate inside this distance regardless of resolution. */
    private static final double TIER_FULL_WITHIN = 3.0;

    /** Capture frame intervals per tier. */
    private static final int[] TIER_FRAME_INTERVAL = {1, 2, 4};

    /** A pane filling more than this share of screen height always captures at full rate. */
    private static final float FULL_RATE_SCREEN_SHARE = 0.25F;

    /** A still, static scene is still re-captured after this long if anything in it changed. */
    private static final long STATIC_REFRESH_NANOS = 200_000_000L; // 200 ms

    /** Panes closer than this are not tested against the visible section list. */
    private static final double OCCLUSION_TEST_BEYOND = 6.0;

    /** An entity must cover at least this many pane texels to enter a reflection. */
    private static final float ENTITY_MIN_TEXELS = 1.0F;

    private static final float OWN_FRAME_MARGIN_PIXELS = 1.5F;

    /** At most this many outer captures per frame. */
    private static final int MAX_CAPTURES_PER_FRAME = 2;
    /**
     * Outer captures started this frame, compared against MAX_CAPTURES_PER_FRAME and zeroed by
     * beginFrame.
     */
    private static int capturesThisFrame = 0;

    /** At most this many world renders (outer and nested) per frame. */
    private static final int MAX_WORLD_RENDERS_PER_FRAME = 3;
    /**
     * World renders this frame, counting outer and nested captures alike. renderNestedMirrors
     * stops when this reaches MAX_WORLD_RENDERS_PER_FRAME.
     */
    private static int worldRendersThisFrame = 0;

    /**
     * Must run once at the start of every frame. It refills both capture budgets and makes
     * paneOnScreen rebuild the visible-section set for the current camera. Without it the budgets
     * stay used up and repeat captures stop.
     */
    public static void beginFrame() {
        capturesThisFrame = 0;
        worldRendersThisFrame = 0;
        visibleSectionsBuilt = false;
    }

    // Nodes of the main camera's visible sections, built once per frame on demand.
    private static final LongOpenHashSet VISIBLE_SECTIONS = new LongOpenHashSet();
    /**
     * Set by the first paneOnScreen call that needs the set in a frame. Only beginFrame clears it.
     */
    private static boolean visibleSectionsBuilt;

    /** The mirror currently being captured (outer captures only). */
    private static @Nullable BlockPos capturing;

    /** Distance of the near plane past the pane. */
    private static final float NEAR_PAST_PANE = 0.001953125F; // 1/512
    private static final int VERTEX_BUFFER_INITIAL_CAPACITY = 786432;
    private static final float MIRROR_MIN_FOV_DEG = 0.0F;

    /**
     * Filled once by the reflective lookup in addViewBob. Both stay null when the lookup failed,
     * which switches the bob offset off for the rest of the session.
     */
    private static @Nullable Method bobHurt, bobView;
    /**
     * Set before the lookup is tried, so a failing lookup runs and logs only once.
     */
    private static boolean bobLookedUp;

    /**
     * Captures longer than this, measured from before the nested mirrors to the end, are reported
     * by logSlowCapture.
     */
    private static final long SLOW_CAPTURE_NANOS = 8_000_000L; // 8 ms
    /**
     * System.nanoTime of the last slow-capture log line. It limits logging to one line a second.
     */
    private static long lastSlowLog;

    /** Whether the pane is in the main camera's frustum and, further away, in or touching a visible section. */
    private static boolean paneOnScreen(MirrorTextureManager.Entry entry, BlockPos mirrorPos, Minecraft mc, Vector3f eye) {
        AABB box = entry.cachedPaneBox;
        Camera cam = mc.gameRenderer.mainCamera();
        // Growing the box by 1/8 block keeps a thin pane that just touches a frustum plane.
        if (!cam.getCullFrustum().isVisible(box.inflate(0.125))) return false;
        // The clamps give the offset from the eye to the nearest point of the pane box. It is zero
        // when the eye is inside the box, so that case counts as near.
        double cx = Math.clamp(eye.x, box.minX, box.maxX) - eye.x;
        double cy = Math.clamp(eye.y, box.minY, box.maxY) - eye.y;
        double cz = Math.clamp(eye.z, box.minZ, box.maxZ) - eye.z;
        // Within 6 blocks (36 squared) the frustum test alone decides.
        if (cx * cx + cy * cy + cz * cz < OCCLUSION_TEST_BEYOND * OCCLUSION_TEST_BEYOND) return true;
        // The set is built lazily, at most once per frame, from the level renderer's visible
        // sections. It is built only when some pane is far enough away to need it.
        if (!visibleSectionsBuilt) {
            visibleSectionsBuilt = true;
            VISIBLE_SECTIONS.clear();
            for (SectionRenderDispatcher.RenderSection section : mc.levelRenderer.visibleSections()) {
                VISIBLE_SECTIONS.add(section.getSectionNode());
            }
        }
        // An empty set keeps every pane. Otherwise the mirror block's own section being visible is
        // enough.
        if (VISIBLE_SECTIONS.isEmpty() || VISIBLE_SECTIONS.contains(SectionPos.asLong(mirrorPos))) return true;
        // The block's own section is hidden; the pane may still reach into a visible one.
        int sx0 = SectionPos.blockToSectionCoord(box.minX);
        // Section span of the pane box. Example: a box from x 15.8 to 16.2 covers sections 0 and
        // 1, so either being visible keeps the pane.
        int sx1 = SectionPos.blockToSectionCoord(box.maxX);
        int sy0 = SectionPos.blockToSectionCoord(box.minY);
        int sy1 = SectionPos.blockToSectionCoord(box.maxY);
        int sz0 = SectionPos.blockToSectionCoord(box.minZ);
        int sz1 = SectionPos.blockToSectionCoord(box.maxZ);
        for (int sx = sx0; sx <= sx1; sx++)
            for (int sy = sy0; sy <= sy1; sy++)
                for (int sz = sz0; sz <= sz1; sz++)
                    if (VISIBLE_SECTIONS.contains(SectionPos.asLong(sx, sy, sz))) return true;
        return false;
    }

    /** Updates the entry's quality tier from its on-screen size and returns its capture frame interval. */
    private static int updateTier(MirrorTextureManager.Entry entry, Minecraft mc, Vector3f eye) {
        AABB box = entry.cachedPaneBox;
        double cx = Math.clamp(eye.x, box.minX, box.maxX) - eye.x;
        double cy = Math.clamp(eye.y, box.minY, box.maxY) - eye.y;
        double cz = Math.clamp(eye.z, box.minZ, box.maxZ) - eye.z;
        double dist = Math.sqrt(cx * cx + cy * cy + cz * cz);
        // Distance is taken to the nearest point of the pane box. Within 3 blocks the pane is
        // forced to tier 0 at full rate, whatever its resolution.
        if (dist < TIER_FULL_WITHIN) {
            entry.tier = 0;
            return 1;
        }
        int screenHeight = Math.max(1, mc.getWindow().getHeight());
        double tanHalfFov = Math.tan(Math.toRadians(mc.options.fov().get()) * 0.5);
        // Screen pixels covered by one block at this distance: height / (2 · dist · tan(fov/2)).
        // Example: 1080 px, fov 70°, 10 blocks gives 1080 / (20 · 0.700) ≈ 77 px per block.
        double screenPxPerBlock = screenHeight / (2.0 * dist * tanHalfFov);
        int pixelsPerBlock = Config.mirrorPixelsPerBlock;
        // Texels per block come from the configured pixels per block. When that is 0 or less, the
        // entry's fixed resolution is spread over the pane's largest extent, with the extent
        // floored at 1/16 block.
        double texelsPerBlock = pixelsPerBlock > 0 ? pixelsPerBlock
                : entry.fixedRes() / Math.max(0.0625, entry.cachedPaneSize);
        // Example: 77 screen px per block over 64 texels per block gives about 1.2 screen px per
        // texel.
        double pxPerTexel = screenPxPerBlock / texelsPerBlock;
        // Step up while clearing the threshold by the hysteresis margin, down while below it by the margin.
        int t = Math.clamp(entry.tier, 0, TIER_COUNT - 1);
        while (t > 0 && pxPerTexel >= TIER_SCREEN_PX_PER_TEXEL[t] * (1 + TIER_HYSTERESIS)) t--;
        while (t < TIER_COUNT - 1 && pxPerTexel < TIER_SCREEN_PX_PER_TEXEL[t + 1] * (1 - TIER_HYSTERESIS)) t++;
        entry.tier = t;
        // Tiers 1 and 2 capture every 2nd or 4th frame, unless the pane's projected height exceeds
        // a quarter of the screen. Example: a 1.5-block pane at 77 px per block is 115 px, under
        // 270 of 1080, so the tier interval applies.
        if (t != 0 && !(entry.cachedPaneSize * screenPxPerBlock > screenHeight * FULL_RATE_SCREEN_SHARE)) {
            return TIER_FRAME_INTERVAL[t];
        }
        return 1;
    }

    public static int capturesThisFrame() {
        return capturesThisFrame;
    }

    /**
     * Null outside outer captures, and also during nested captures, which never set it.
     */
    public static @Nullable BlockPos capturingMirror() {
        return capturing;
    }

    /**
     * Converts the configured update interval from milliseconds to nanoseconds, e.g. 50 ms gives
     * 50,000,000 ns. It is also the refresh limit for nested pictures.
     */
    private static long temporalCoherenceMaxNanos() {
        return Config.mirrorUpdateIntervalMs * 1_000_000L;
    }

    /** True while {@link #renderReflection} is rendering. */
    public static boolean isRenderingMirror() {
        return RENDERING_MIRROR;
    }

    /**
     * Resolves the viewer's eye and renders the reflection into the mirror's texture.
     * {@code model} is the block's own model, {@code yaw}/{@code scale} its placed transform —
     * both used only to locate the pane quad.
     */
    public static void renderReflection(MirrorTextureManager.Entry entry, BlockPos mirrorPos, float yaw, float scale, BBModel model) {
        Minecraft mc = Minecraft.getInstance();
        Camera playerCam = mc.gameRenderer.mainCamera();
        // Before the main camera is set up there is no eye to reflect, so nothing is captured.
        if (!playerCam.isInitialized()) return;
        Vec3 eye = playerCam.position();
        Vector3f viewerEye = new Vector3f((float)eye.x(), (float)eye.y(), (float)eye.z());
        // With the bob added, the reflection follows the eye as actually rendered, including sway
        // and hurt tilt.
        addViewBob(viewerEye);
        renderReflection(entry, mirrorPos, yaw, scale, model, viewerEye, false);
    }

    /** Adds the eye offset of the view bobbing and hurt tilt into {@code eye}. */
    private static void addViewBob(Vector3f eye) {
        Minecraft mc = Minecraft.getInstance();
        CameraRenderState cameraState = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;
        // If any part of the camera render state is missing, the eye stays unchanged.
        if (cameraState == null || cameraState.viewRotationMatrix == null || cameraState.entityRenderState == null) return;
        if (!bobLookedUp) {
            // Looked up by name once; if not found, reflections ignore the bob.
            bobLookedUp = true;
            // The methods are looked up by declared name. setAccessible lets invoke reach them
            // even if they are not public.
            try {
                bobHurt = GameRenderer.class.getDeclaredMethod("bobHurt", CameraRenderState.class, PoseStack.class);
                bobView = GameRenderer.class.getDeclaredMethod("bobView", CameraRenderState.class, PoseStack.class);
                bobHurt.setAccessible(true);
                bobView.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException e) {
                bobHurt = null; bobView = null;
                Decocraft.LOGGER.info("[Mirror] view bob not found, reflections ignore it: {}", e.toString());
            }
        }
        if (bobHurt == null || bobView == null) return;
        // Hurt tilt always, view sway only while the bobView option is on.
        PoseStack bob = new PoseStack();
        // The bob stack starts as identity. Any failure while invoking leaves the eye unchanged
        // for this frame only; the lookup is not repeated.
        try {
            bobHurt.invoke(mc.gameRenderer, cameraState, bob);
            if (mc.options.bobView().get()) bobView.invoke(mc.gameRenderer, cameraState, bob);
        } catch (ReflectiveOperationException | RuntimeException e) { return; }
        // Eye shift = origin of the inverted bob * view rotation.
        Vector3f shift = new Matrix4f(bob.last().pose()).mul(cameraState.viewRotationMatrix).invert().transformPosition(new Vector3f());
        // A non-finite result, such as from a singular matrix, is dropped instead of corrupting
        // the eye.
        if (Float.isFinite(shift.x) && Float.isFinite(shift.y) && Float.isFinite(shift.z)) eye.add(shift);
    }

    /** Establishes (or reuses) this entry's cached pane geometry for {@code model} at
     *  {@code (mirrorPos, yaw, scale)}. False when the model has no pane. */
    private static boolean ensurePane(MirrorTextureManager.Entry entry, BBModel model, BlockPos mirrorPos, float yaw, float scale) {
        // A cache hit needs the same model instance and exactly equal yaw and scale floats. Any
        // difference recomputes all pane data.
        if (entry.cachedPaneCorners != null && entry.cachedModel == model && entry.cachedYaw == yaw && entry.cachedScale == scale) return true;
        List<Vector3f[]> all = paneWorldCornersAll(model, mirrorPos, yaw, scale);
        if (all.isEmpty()) return false;
        // The first pane defines the mirror plane: its centre and normal cross(c1-c0, c2-c0).
        Vector3f[] corners = all.getFirst();
        Vector3f center = new Vector3f();
        for (Vector3f c : corners) center.add(c);
        center.div(4.0F);
        Vector3f v01 = new Vector3f(corners[1]).sub(corners[0]);
        Vector3f v02 = new Vector3f(corners[2]).sub(corners[0]);
        Vector3f cachedNormal = new Vector3f(v01).cross(v02).normalize();
        // Box around every pane.
        double nx0 = Double.POSITIVE_INFINITY, ny0 = Double.POSITIVE_INFINITY, nz0 = Double.POSITIVE_INFINITY;
        double nx1 = Double.NEGATIVE_INFINITY, ny1 = Double.NEGATIVE_INFINITY, nz1 = Double.NEGATIVE_INFINITY;
        for (Vector3f[] pane : all)
            for (Vector3f c : pane) {
                nx0 = Math.min(nx0, c.x); ny0 = Math.min(ny0, c.y); nz0 = Math.min(nz0, c.z);
                nx1 = Math.max(nx1, c.x); ny1 = Math.max(ny1, c.y); nz1 = Math.max(nz1, c.z);
            }
        entry.cachedPaneBox = new AABB(nx0, ny0, nz0, nx1, ny1, nz1);
        // Largest of the three box extents.
        entry.cachedPaneSize = (float) Math.max(nx1 - nx0, Math.max(ny1 - ny0, nz1 - nz0));
        entry.cachedPaneCorners = all;
        entry.cachedPanePoint = center;
        entry.cachedPaneNormal = cachedNormal;
        entry.cachedModel = model;
        entry.cachedYaw = yaw;
        entry.cachedScale = scale;
        entry.lastReflectedEye = null; // pane changed: the last capture no longer applies
        return true;
    }

    /**
     * Renders the reflection seen by {@code viewerEye} into this mirror's texture. Nested captures
     * skip the rate limits and render into the entry's nested target.
     */
    private static void renderReflection(MirrorTextureManager.Entry entry, BlockPos mirrorPos, float yaw, float scale,
                                         BBModel model, Vector3f viewerEye, boolean renderToNested) {
        // A capture started while another is rendering is ignored. Nested captures get past this
        // only because renderNestedMirrors runs before RENDERING_MIRROR is set.
        if (RENDERING_MIRROR) return;

        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        // A model without a mirror_pane element has nothing to capture.
        if (!ensurePane(entry, model, mirrorPos, yaw, scale)) return;

        Vector3f pointOnPlane = entry.cachedPanePoint;
        // Copied because the normal may be negated below, and the cached normal must keep its own
        // sign.
        Vector3f normal = new Vector3f(entry.cachedPaneNormal);

        // Signed distance of the viewer from the pane plane.
        float dot = (viewerEye.x - pointOnPlane.x) * normal.x + (viewerEye.y - pointOnPlane.y) * normal.y
                + (viewerEye.z - pointOnPlane.z) * normal.z;

        // Nested captures skip the on-screen test, since their viewer is a reflected eye and not
        // the player's camera.
        if (!renderToNested && !paneOnScreen(entry, mirrorPos, mc, viewerEye)) return;

        // After this the normal points toward the viewer and dot is the viewer's distance in front
        // of the pane. The reflected eye, the snap push, the entity plane test and the
        // nested-candidate test all rely on that orientation.
        if (dot < 0.0F) {
            normal.negate();
            dot = -dot;
        }

        // The viewer is on the plane: nothing to reflect.
        if (dot < 0.001F) return;

        // Nested captures always use interval 1 and leave entry.tier alone.
        int frameInterval = renderToNested ? 1 : updateTier(entry, mc, viewerEye);

        // Reflected eye = eye - 2 * normal * dot
        Vector3f reflectedEye = new Vector3f(viewerEye)
                .sub(new Vector3f(normal).mul(2.0f * dot));

        // Snap the reflected eye to a grid so small movements reuse the last capture.
        float snap = Config.mirrorSnapBlocks;
        if (snap > 0.0F) {
            // Each axis is rounded to the nearest multiple of the snap step. Example: snap 0.25
            // turns x 1.37 into round(5.48) · 0.25 = 1.25.
            reflectedEye.set(Math.round(reflectedEye.x / snap) * snap,
                    Math.round(reflectedEye.y / snap) * snap,
                    Math.round(reflectedEye.z / snap) * snap);
            // Keep the snapped eye at least half a grid step behind the pane plane.
            float d2 = (pointOnPlane.x - reflectedEye.x) * normal.x + (pointOnPlane.y - reflectedEye.y) * normal.y +
                       (pointOnPlane.z - reflectedEye.z) * normal.z;
            if (d2 < snap * 0.5F) reflectedEye.sub(new Vector3f(normal).mul(snap * 0.5F - d2));
        }

        // The same timestamp is stored as lastUpdateNanos when the capture completes.
        long now = System.nanoTime();
        // A first capture, with no lastReflectedEye yet, and nested captures bypass every rate
        // limit and the per-frame budget.
        if (!renderToNested && entry.lastReflectedEye != null) {
            long age = now - entry.lastUpdateNanos;
            // Hard minimum spacing between captures, configured in milliseconds.
            if (age < Config.mirrorMinCaptureIntervalMs * 1_000_000L) return;
            // At most one capture per tier interval.
            if (MirrorRenderHooks.currentFrame() - entry.lastCaptureFrame < frameInterval) return;
            double dx = reflectedEye.x - entry.lastReflectedEye.x, dy = reflectedEye.y - entry.lastReflectedEye.y, dz = reflectedEye.z - entry.lastReflectedEye.z;
            double dSq = dx * dx + dy * dy + dz * dz;
            // Squared threshold for "eye still". Example: snap 0.25 gives min(0.0025, 0.0156) =
            // 0.0025, i.e. 5 cm. Snap 0.05 gives 0.000625, i.e. 2.5 cm, so one grid step of
            // movement always counts as moved.
            double coherenceDist = snap > 0.0F ? Math.min(TEMPORAL_COHERENCE_DIST_SQ, 0.25 * snap * snap) : TEMPORAL_COHERENCE_DIST_SQ;
            // Eye still and tier settled: dynamic scenes wait for the update interval, static
            // ones also until something in them changed.
            if (dSq < coherenceDist && entry.tier == entry.targetTier) {
                // A dynamic scene waits only for the update interval. A static one waits at least
                // 200 ms or the update interval, whichever is longer. Inside that window it is
                // re-captured only when sceneChanged reports a change; after it, it is captured
                // anyway.
                if (entry.lastDynamic) {
                    if (age < temporalCoherenceMaxNanos()) return;
                } else if (age < Math.max(STATIC_REFRESH_NANOS, temporalCoherenceMaxNanos())
                        && !sceneChanged(entry, level)) return;
            }
            // The outer budget only limits repeat captures; first captures always proceed.
            if (capturesThisFrame >= MAX_CAPTURES_PER_FRAME) return;
        }

        // Camera looks along the pane normal: yaw = atan2(-normal.x, normal.z), pitch = -asin(normal.y).
        float nx = normal.x, nz = normal.z;
        float horiz = nx * nx + nz * nz;
        float yNorm = normal.y == 0.0F ? 0.0F : normal.y; // turns -0.0 into 0.0
        // Looking straight up or down leaves yaw undefined, so it is set to 0. Examples: normal
        // (0,0,1) gives 0°, and normal (1,0,0) gives atan2(−1, 0) = −90°.
        float viewYaw = horiz < 1.0e-8F ? 0.0F : (float) Math.toDegrees(Math.atan2(-nx, nz));
        // Snap yaw onto exact quarter turns when it is nearly there.
        float quarter = Math.round(viewYaw / 90.0F) * 90.0F;
        // Example: −89.995° becomes exactly −90°.
        if (Math.abs(viewYaw - quarter) < 0.01F) viewYaw = quarter;

        // Example: a normal pointing straight up, (0,1,0), gives pitch −90°.
        float viewPitch = (float) Math.toDegrees(Math.asin(-yNorm));

        // The reach grows by the viewer's distance from the pane. Example: 48 configured blocks
        // and dot 2.3 give 51, so far = max(59 · 2, 12 chunks · 16) = 192 for render distance 12.
        int radius = Config.mirrorRenderDistanceBlocks + (int) Math.ceil(dot);
        float far = Math.max((radius + 8) * 2.0F, mc.options.getEffectiveRenderDistance() * 16.0F);

        // Reflected view matrix (rotation only, eye-relative).
        Matrix4f reflectedView = new Matrix4f();
        // The matrix is rotation only. Positions are made relative to the reflected eye before
        // this is applied, both in the fit below and in every pose of the capture.
        reflectedView.rotateX((float) Math.toRadians(-viewPitch));
        reflectedView.rotateY((float) Math.toRadians(viewYaw + 180.0F));

        // Fit the frustum to the panes as seen from the reflected eye.
        float fitLeft = Float.POSITIVE_INFINITY, fitRight = Float.NEGATIVE_INFINITY;
        float fitBottom = Float.POSITIVE_INFINITY, fitTop = Float.NEGATIVE_INFINITY;
        float paneDepthSum = 0.0F; int paneCornerCount = 0;
        Vector3f cv = new Vector3f();
        for (Vector3f[] pc : entry.cachedPaneCorners)
            for (Vector3f c : pc) {
                // Each corner is made eye-relative and rotated into view space. There the camera
                // looks down −z, so −cv.z is the corner's depth.
                cv.set(c).sub(reflectedEye);
                reflectedView.transformPosition(cv);
                fitLeft = Math.min(fitLeft, cv.x); fitRight = Math.max(fitRight, cv.x);
                fitBottom = Math.min(fitBottom, cv.y); fitTop = Math.max(fitTop, cv.y);
                paneDepthSum += -cv.z; paneCornerCount++;
            }
        // Because the view looks along the pane normal, the corners of one flat pane share a
        // depth. The average covers several panes at slightly different depths.
        float paneDepth = paneDepthSum / paneCornerCount;
        // Degenerate frustum: eye too close to the pane or pane seen edge-on.
        if (paneDepth < 0.01F || fitRight - fitLeft < 1.0e-4F || fitTop - fitBottom < 1.0e-4F) return;

        // The counters are bumped only once the capture will render; every early return above
        // costs no budget.
        if (!renderToNested) capturesThisFrame++;
        worldRendersThisFrame++;

        int ppb = Config.mirrorPixelsPerBlock;
        int tierGate = renderToNested ? entry.targetTier : entry.tier;
        if (ppb > 0) {
            // Texture size is the pane's view-space extent times pixels per block, clamped to
            // 8..1024. Example: a 1.5 × 2 block pane at 32 pixels per block gets 48 × 64. Without
            // a pixels-per-block setting, outer captures use the fixed square resolution and
            // nested captures keep their current target size.
            int w = Math.max(8, Math.min(1024, Math.round((fitRight - fitLeft) * ppb)));
            int h = Math.max(8, Math.min(1024, Math.round((fitTop - fitBottom) * ppb)));
            MirrorTextureManager.ensureSize(entry, w, h, tierGate);
        } else if (!renderToNested) {
            MirrorTextureManager.ensureSize(entry, entry.fixedRes(), entry.fixedRes(), tierGate);
        }

        float halfH = (fitTop - fitBottom) * 0.5F;
        float minHalfH = paneDepth * (float) Math.tan(Math.toRadians(MIRROR_MIN_FOV_DEG));
        // The near plane sits 1/512 block past the pane. Everything between the reflected eye and
        // the pane, the world behind the mirror, is clipped away.
        float near = paneDepth + NEAR_PAST_PANE;
        // The fit was taken at the pane depth; scale it to the near plane.
        float frustumScale = near / paneDepth;
        // The device's clip depth range picks both setFrustum's z mapping and the matching change
        // in reverseDepth.
        boolean zZeroToOne = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
        Matrix4f proj = reverseDepth(new Matrix4f().setFrustum(
                fitLeft * frustumScale, fitRight * frustumScale,
                fitBottom * frustumScale, fitTop * frustumScale, near, far, zZeroToOne), zZeroToOne);

        // This frustum, prepared at the reflected eye, culls block entities, underlays, entities,
        // nested panes and the GPU-driven models. It is stored as lastFrustum for sceneChanged.
        Frustum reflectedFrustum = new Frustum(reflectedView, new Matrix4f(proj));
        reflectedFrustum.prepare(reflectedEye.x, reflectedEye.y, reflectedEye.z);

        long tCapture = System.nanoTime();
        // Used only to tag the slow-capture log line.
        boolean firstCapture = !renderToNested && !entry.targetWritten;
        // Nested mirrors are captured before this one, so their textures are ready when drawn here.
        if (!renderToNested && Config.mirrorRecursionDepth > 0) {
            Profiler.get().push("nested");
            renderNestedMirrors(mirrorPos, reflectedEye, pointOnPlane, normal, reflectedFrustum, level);
            Profiler.get().pop();
        }
        try {
            // The outer finally resets RENDERING_MIRROR, captureEye and capturing even if
            // rendering throws.
            RENDERING_MIRROR = true;
            captureDynamic = false;
            if (!renderToNested) MirrorWorldRenderer.capturing = mirrorPos;

            // Clear to the sky colour at the reflected eye.
            BlockPos eyeBlock = BlockPos.containing(reflectedEye.x, reflectedEye.y, reflectedEye.z);
            int skyFillRgb = level.environmentAttributes().getValue(EnvironmentAttributes.SKY_COLOR, eyeBlock);
            // Alpha is forced to full over the 24-bit sky RGB.
            int minecraftClear = 0xFF000000 | (skyFillRgb & 0xFFFFFF);

            // Texels per block at unit distance: the target width over the pane's view-space width
            // at paneDepth, times that depth. Example: 256 texels over 2 blocks at depth 4 gives
            // 512, so a block 8 away spans 64 texels. animatedPartsVisible and entityInCapture
            // read it.
            captureTexelsPerBlock = entry.activeTarget().width * paneDepth / (fitRight - fitLeft);
            captureEye = reflectedEye;

            // The game's projection is saved and restored once the capture has been drawn.
            RenderSystem.backupProjectionMatrix();

            // The mirror keeps its own projection uniform buffer, separate from the main pass's.
            GpuBufferSlice mirrorProj = MIRROR_PROJ_BUFFER.getBuffer(proj);
            RenderSystem.setProjectionMatrix(mirrorProj, ProjectionType.PERSPECTIVE);

            // The shared list is filled first by the terrain pass, with block entities of sections
            // in view, and then by the global loop. The inner finally clears it.
            ArrayList<BlockEntity> active = MirrorWorldRenderer.VISIBLE_BLOCK_ENTITIES;
            active.clear();

            ProfilerFiller profiler = Profiler.get();
            long tNested = System.nanoTime();
            profiler.push("terrain");
            // Terrain goes first because its render pass clears the target to the sky colour and
            // depth; everything later draws over it. Only outer captures record seen sections, so
            // nested ones never overwrite the list sceneChanged checks.
            renderSectionMeshes(entry, reflectedView, proj, reflectedEye, minecraftClear, far, active, !renderToNested);
            profiler.pop();
            long tTerrain = System.nanoTime();

            // Globally rendered block entities are not in the section meshes.
            for (BlockEntity gbe : level.getGloballyRenderedBlockEntities()) {
                BlockPos gp = gbe.getBlockPos();
                // The mirror's own block entity is skipped so the mirror does not appear in its
                // own reflection. Other entries must lie within far and have their box, grown 2
                // blocks, inside the reflected frustum.
                if (gp.equals(mirrorPos)) continue;
                double gdx = gp.getX() + 0.5 - reflectedEye.x, gdy = gp.getY() + 0.5 - reflectedEye.y, gdz = gp.getZ() + 0.5 - reflectedEye.z;
                if (gdx * gdx + gdy * gdy + gdz * gdz > (double) far * far) continue;
                if (!reflectedFrustum.isVisible(new AABB(gp).inflate(2.0))) continue;
                active.add(gbe);
            }

            // The immediate buffer and its proxy collector are created lazily and reused by every
            // capture until a failed capture discards them.
            DecoBuffers.Immediate entityBufferSource = captureBufferSource();
            SubmitNodeCollector stubCollector = captureCollector(entityBufferSource);

            PoseStack stack = new PoseStack();
            float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
            CameraRenderState cameraState = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState;

            // Render into the pane's target for the rest of the capture.
            GpuTextureView prevColorOverride = RenderSystem.outputColorTextureOverride;
            GpuTextureView prevDepthOverride = RenderSystem.outputDepthTextureOverride;
            RenderSystem.outputColorTextureOverride = entry.activeTarget().getColorTextureView();
            RenderSystem.outputDepthTextureOverride = entry.activeTarget().getDepthTextureView();

            // The model-view stack is pushed, reset and loaded with the reflected rotation. Each
            // pose then only translates by the object's position minus the reflected eye.
            Matrix4fStack mvStack = RenderSystem.getModelViewStack();
            mvStack.pushMatrix();
            mvStack.identity();
            mvStack.mul(reflectedView); // poses are relative to the reflected eye

            // Accumulates a hash over still entities in the same order and with the same test as
            // sceneChanged, so an unchanged scene reproduces the same value.
            long mirrorSignature = ENTITY_SIGNATURE_SEED;
            boolean rendered = false;
            long tBlockEntities = 0L, tEntities = 0L;
            // Code drawing through DecoBuffers' immediate path lands in this capture's buffer
            // until the finally clears the redirect.
            DecoBuffers.redirectImmediate(entityBufferSource);
            try {
            profiler.push("block_entities");
            for (BlockEntity activeBlockEntity : active) {
                if (activeBlockEntity.getBlockPos().equals(mirrorPos)) continue;
                renderBlockEntity(activeBlockEntity, reflectedEye, partialTick, stack, stubCollector, cameraState);
            }
            profiler.pop();

            // Ordinary underlays are drawn as reflected geometry. Mirror underlays take a separate
            // path and make the capture dynamic.
            UnderlayManager underlayManager = UnderlayManager.get(level);
            if (underlayManager != null) {
                Vec3 reflectedCameraPos = new Vec3(reflectedEye.x, reflectedEye.y, reflectedEye.z);
                for (Map.Entry<BlockPos, UnderlayData> ue : underlayManager.getAllUnderlays().entrySet()) {
                    BlockPos uPos = ue.getKey();
                    if (uPos.equals(mirrorPos)) continue;
                    UnderlayData u = ue.getValue();
                    // Null or invalid underlay data is skipped.
                    if (u == null || !u.isValid()) continue;
                    JsonContainer.Entry meta = ModuleBlocks.MAT_TO_ENTRY.get(u.getMaterialId());
                    BBModel m = ModuleBlocks.MAT_TO_BB_MODEL.get(u.getMaterialId());
                    // A material needs both a registry entry and a model to be drawn.
                    if (meta == null || m == null) continue;
                    double udx = uPos.getX() + 0.5 - reflectedEye.x, udy = uPos.getY() + 0.5 - reflectedEye.y, udz = uPos.getZ() + 0.5 - reflectedEye.z;
                    if (udx * udx + udy * udy + udz * udz > (double) far * far) continue;
                    if (!reflectedFrustum.isVisible(new AABB(uPos).inflate(2.0))) continue;
                    if (!meta.mirror) {
                        UnderlayWorldRenderer.renderReflectedUnderlay(stack, entityBufferSource, uPos, u, reflectedCameraPos);
                        continue;
                    }
                    captureDynamic = true; // mirror underlays show changing reflections
                    UnderlayWorldRenderer.renderMirrorUnderlay(stack, entityBufferSource, uPos, u, meta, m, reflectedCameraPos);
                }
            }
            // Flushes block entities and underlays before entities, so they reach the target in
            // that order.
            entityBufferSource.endBatch();
            tBlockEntities = System.nanoTime();
            profiler.push("entities");
            double farSq = (double) far * far;
            for (Entity entity : level.entitiesForRendering()) {
                // A self-moving entity makes the capture dynamic instead of entering the
                // signature, since a still hash cannot follow it. Still entities feed the
                // signature.
                if (!entityInCapture(entity, reflectedEye, pointOnPlane, normal, reflectedFrustum, farSq, captureTexelsPerBlock)) continue;
                if (movesByItself(entity)) captureDynamic = true;
                else mirrorSignature = entitySignatureStep(mirrorSignature, entity, partialTick);
                renderEntityViaDispatcher(entity, reflectedEye, partialTick, stack, stubCollector, cameraState);
            }
            profiler.pop();
            entityBufferSource.endBatch();
            tEntities = System.nanoTime();

            // The GPU-driven chain and animated passes draw last with the reflected frustum and
            // eye. The animated pass also gets the mirror position, pane point and normal, so it
            // can treat the mirror's own parts specially.
            ChainGpuRenderer.renderForMirrorPass(reflectedFrustum,
                    new Vec3(reflectedEye.x, reflectedEye.y, reflectedEye.z));
            AnimatedGpuRenderer.renderForMirrorPass(reflectedFrustum,
                    new Vec3(reflectedEye.x, reflectedEye.y, reflectedEye.z),
                    mirrorPos, pointOnPlane, normal, OWN_FRAME_MARGIN_PIXELS / 16F * scale);
            // Set only after every step ran. Otherwise the finally discards the capture buffers so
            // a half-filled buffer is not reused.
            rendered = true;
            } finally {
                // Undo the redirect, the model-view push and the output overrides even on a throw.
                DecoBuffers.redirectImmediate(null);
                mvStack.popMatrix();
                RenderSystem.outputColorTextureOverride = prevColorOverride;
                RenderSystem.outputDepthTextureOverride = prevDepthOverride;
                MirrorWorldRenderer.VISIBLE_BLOCK_ENTITIES.clear();
                if (!rendered) discardCaptureBuffers();
            }
            RenderSystem.restoreProjectionMatrix();

            // Only outer captures update the entry's last-capture state. Nested ones would
            // otherwise overwrite what the rate limits and sceneChanged compare against.
            if (!renderToNested) {
                entry.lastReflectedEye = new Vec3(reflectedEye.x, reflectedEye.y, reflectedEye.z);
                entry.lastUpdateNanos = now;
                entry.targetWritten = true;
                entry.lastCaptureFrame = MirrorRenderHooks.currentFrame();
                entry.lastDynamic = captureDynamic;
                // The frustum, normal, far distance and texel density are kept so sceneChanged can
                // repeat this capture's exact entity test.
                entry.lastFrustum = reflectedFrustum;
                entry.lastPlaneNormal = new Vector3f(normal);
                entry.lastFar = far;
                entry.lastTexelsPerBlock = captureTexelsPerBlock;
                entry.lastEntitySignature = mirrorSignature;
            }
            // Timings are passed in the order they were taken; phases never reached are still 0.
            logSlowCapture(mirrorPos, renderToNested, firstCapture, tCapture, tNested, tTerrain, tBlockEntities, tEntities, System.nanoTime());
        } finally {
            // Runs even after a throw, so later captures and animatedPartsVisible never see a
            // stale capture.
            RENDERING_MIRROR = false;
            captureEye = null;
            MirrorWorldRenderer.capturing = null;
        }
    }

    /** Turns the projection into reverse-Z (near maps to 1, far to 0). */
    static Matrix4f reverseDepth(Matrix4f m, boolean zZeroToOne) {
        // JOML names entries column first, so m02..m32 form the z row. In 0..1 mode the z row
        // becomes the w row minus the z row, so z_ndc becomes 1 − z_ndc: near goes from 0 to 1 and
        // far from 1 to 0. In −1..1 mode negating the z row flips [−1, 1] to [1, −1]. The render
        // passes clear depth to 0.0, the far end under this mapping.
        if (zZeroToOne) {
            m.m02(m.m03() - m.m02())
                    .m12(m.m13() - m.m12())
                    .m22(m.m23() - m.m22())
                    .m32(m.m33() - m.m32());
        } else {
            m.m02(-m.m02())
                    .m12(-m.m12())
                    .m22(-m.m22())
                    .m32(-m.m32());
        }
        return m;
    }

    /** Logs the phase split of a slow capture, at most once a second, while GPU timing is enabled. */
    private static void logSlowCapture(BlockPos pos, boolean nested, boolean first, long start, long afterNested,
                                       long afterTerrain, long afterBlockEntities, long afterEntities, long end) {
        // Logs only when GPU timing is on, the capture took at least 8 ms, and a second has passed
        // since the last line.
        if (!DecoGpuTimer.ENABLED || end - start < SLOW_CAPTURE_NANOS || end - lastSlowLog < 1_000_000_000L) return;
        lastSlowLog = end;
        // Phases that never ran take no time.
        long be = afterBlockEntities > 0L ? afterBlockEntities : afterTerrain;
        long en = afterEntities > 0L ? afterEntities : be;
        // The nested phase runs from the start to after the nested mirrors. Each later phase runs
        // from the previous mark, and "rest" covers the GPU-driven passes and bookkeeping.
        Decocraft.LOGGER.info("[Mirror] slow capture at {}{}{}: {} ms (nested mirrors {} ms, terrain {} ms, block entities {} ms, entities {} ms, rest {} ms)",
                pos.toShortString(), first ? " (first)" : "", nested ? " (nested)" : "",
                ms(end - start), ms(afterNested - start), ms(afterTerrain - afterNested), ms(be - afterTerrain),
                ms(en - be), ms(end - en));
    }

    private static String ms(long nanos) {
        // Locale.ROOT keeps the decimal point fixed whatever the user's locale.
        return String.format(Locale.ROOT, "%.1f", nanos / 1.0E6);
    }

    /** Draws a mesh into the entry's target with the entity cutout pipeline. */
    private static void submitMeshToFbo(MirrorTextureManager.Entry entry, MeshData card, GpuTextureView view, GpuSampler s, Optional<Vector4fc> clearArgb) {
        Minecraft mc = Minecraft.getInstance();
        GpuDevice device = RenderSystem.getDevice();
        MeshData.DrawState ds = card.drawState();
        int indexCount = ds.indexCount();
        // An empty mesh draws nothing and opens no pass.
        if (indexCount == 0) return;
        // Quads are drawn through the shared sequential quad index buffer, sized to this mesh's
        // index count.
        RenderSystem.AutoStorageIndexBuffer seqIdx = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuffer = seqIdx.getBuffer(indexCount);
        IndexType indexType = seqIdx.type();
        // The vertex buffer is built from the mesh's vertex data and closed in the finally once
        // the pass has ended.
        GpuBuffer vertexBuffer = device.createBuffer(() -> "decocraft:mirror_vertices", GpuBuffer.USAGE_VERTEX, card.vertexBuffer());
        try {
            // Identity transforms and a white colour, so the vertices go through unchanged.
            GpuBufferSlice dt = RenderSystem.getDynamicUniforms().writeTransform(
                    new Matrix4f(), new Vector4f(1, 1, 1, 1), new Vector3f(0, 0, 0), new Matrix4f());
            // Colour is cleared only when clearArgb is present. Depth is always cleared to 0.0,
            // the reverse-Z far value.
            try (RenderPass pass = device.createCommandEncoder().createRenderPass(() -> "decocraft:mirror_geometry", entry.activeTarget().getColorTextureView(), clearArgb, entry.activeTarget().getDepthTextureView(), OptionalDouble.of(0.0D))) {
                pass.setPipeline(RenderPipelines.ENTITY_CUTOUT);
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("DynamicTransforms", dt);
                // The same texture view and sampler are bound to both Sampler0 and Sampler1.
                pass.bindTexture("Sampler0", view, s);
                pass.bindTexture("Sampler1", view, s);
                pass.bindTexture("Sampler2", mc.gameRenderer.levelLightmap(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
                pass.setVertexBuffer(0, vertexBuffer.slice());
                pass.setIndexBuffer(indexBuffer, indexType);
                pass.drawIndexed(indexCount, 1, 0, 0, 0);
            }
        } finally {
            vertexBuffer.close();
        }
    }

    /** World corners of every pane of the model: elements named "mirror_pane", stacked
     *  neighbours merged. Empty when the model has no pane. */
    private static List<Vector3f[]> paneWorldCornersAll(BBModel model, BlockPos blockPos, float yaw, float scale) {
        List<Vector3f[]> panes = new ArrayList<>();
        // A null model or element list yields no panes.
        if (model == null || model.elements == null) return panes;
        // One rect {minX, maxX, minY, maxY, z} per pane element.
        List<float[]> rects = new ArrayList<>();
        // Maps each rect array back to its element, which supplies parent, rotation and placement
        // later. Keys are compared by identity.
        IdentityHashMap<float[], BBModelParts.Element> rectSource = new IdentityHashMap<>();
        for (BBModelParts.ElementBase eb : model.elements) {
            // Only full elements named mirror_pane with both from and to count as panes.
            if (!(eb instanceof BBModelParts.Element e) || !"mirror_pane".equals(e.name)
                    || e.from == null || e.to == null) continue;
            float pMinX = Math.min(e.from.x, e.to.x), pMaxX = Math.max(e.from.x, e.to.x);
            float pMinY = Math.min(e.from.y, e.to.y), pMaxY = Math.max(e.from.y, e.to.y);
            // A rect stores its x and y range and takes its depth from from.z.
            float[] rect = {pMinX, pMaxX, pMinY, pMaxY, e.from.z};
            rects.add(rect);
            rectSource.put(rect, e);
        }
        if (rects.isEmpty()) return panes;
        // Sorting by minX, maxX, minY puts panes of one vertical stack with equal x ranges next to
        // each other in rising y.
        rects.sort((a, b) -> {
            int c = Float.compare(a[0], b[0]);
            if (c != 0) return c;
            c = Float.compare(a[1], b[1]);
            if (c != 0) return c;
            return Float.compare(a[2], b[2]);
        });
        List<float[]> merged = new ArrayList<>();
        for (float[] rect : rects) {
            if (!merged.isEmpty()) {
                float[] last = merged.get(merged.size() - 1);
                BBModelParts.Element lastPane = rectSource.get(last);
                BBModelParts.Element thisPane = rectSource.get(rect);
                boolean sameParent = lastPane.parent == thisPane.parent
                        && unturned(lastPane) && unturned(thisPane);
                // Merging needs the same parent, both panes unrotated, matching x ranges within
                // 1e-4, and the previous top meeting this bottom. Example: [2,14,0,8] then
                // [2,14,8,16] become [2,14,0,16]. Gaps or overlaps stay separate panes.
                if (sameParent && Math.abs(last[0] - rect[0]) < 1E-4 && Math.abs(last[1] - rect[1]) < 1E-4 && Math.abs(last[3] - rect[2]) < 1E-4) {
                    last[3] = rect[3]; // extend last
                    continue;
                }
            }
            // Merging extends the stored rect, so store a copy.
            float[] kept = rect.clone();
            rectSource.put(kept, rectSource.get(rect));
            merged.add(kept);
        }
        // Block matrix: move to the block origin, then apply the placed yaw and scale.
        PoseStack block = new PoseStack();
        block.translate(blockPos.getX(), blockPos.getY(), blockPos.getZ());
        AnimatedRenderer.applyBlockTransform(block, yaw, scale);
        Matrix4f blockMat = block.last().pose();
        for (float[] f : merged) {
            BBModelParts.Element pane = rectSource.get(f);
            // This corner order is the one ensurePane relies on for the normal's direction.
            panes.add(new Vector3f[]{
                paneCorner(blockMat, pane, f[0], f[2], f[4]),
                paneCorner(blockMat, pane, f[1], f[2], f[4]),
                paneCorner(blockMat, pane, f[0], f[3], f[4]),
                paneCorner(blockMat, pane, f[1], f[3], f[4])});
        }
        return panes;
    }

    /** Only unrotated panes are merged with their neighbours. */
    private static boolean unturned(BBModelParts.Element e) {
        // A null rotation or one of exactly zero on all three axes counts as unturned.
        return e.rotation == null || (e.rotation.x == 0 && e.rotation.y == 0 && e.rotation.z == 0);
    }

    private static Vector3f paneCorner(Matrix4f block, BBModelParts.Element pane, float x, float y, float z) {
        // The placed position from BBNodes is divided by 16 and then moved by the block matrix
        // into world space.
        float[] c = BBNodes.placed(pane, x, y, z);
        return block.transformPosition(new Vector3f(c[0] / 16.0F, c[1] / 16.0F, c[2] / 16.0F));
    }

    /** Writes baked quads with their block tint; tinted quads are nudged out along their face. */
    private static void emitQuads(VertexConsumer vc, Matrix4f mat, List<BakedQuad> quads, int light,
                                  BlockColors blockColors, BlockState state, ClientLevel level, BlockPos pos) {
        for (BakedQuad quad : quads) {
            int tintIndex = quad.materialInfo().tintIndex();
            int rgb = -1;
            // Untinted quads keep rgb −1, so every channel is 255. Tinted quads take the block
            // tint source's colour with alpha forced full, or stay white if there is no source.
            if (tintIndex >= 0) {
                BlockTintSource src = blockColors.getTintSource(state, tintIndex);
                if (src != null) rgb = 0xFF000000 | src.colorInWorld(state, level, pos);
            }
            int red = rgb >> 16 & 0xFF;
            int green = rgb >> 8 & 0xFF;
            int blue = rgb & 0xFF;
            Direction qDir = quad.direction();
            // Tinted quads shift 0.0015 block along their face direction.
            float bias = tintIndex >= 0 && qDir != null ? 0.0015F : 0.0F;
            float bx = bias * qDir.getStepX();
            float by = bias * qDir.getStepY();
            float bz = bias * qDir.getStepZ();
            for (int i = 0; i < 4; i++) {
                Vector3fc p = quad.position(i);
                long packedUV = quad.packedUV(i);
                float u = UVPair.unpackU(packedUV);
                float v = UVPair.unpackV(packedUV);
                // Every vertex gets the same light, no overlay and a fixed upward normal.
                vc.addVertex(mat, p.x() + bx, p.y() + by, p.z() + bz).setColor(red, green, blue, 255).setUv(u, v)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0.0F, 1.0F, 0.0F);
            }
        }
    }

    /** World position of the named locator of the model at {@code blockPos}. null = no such locator. */
    private static @Nullable Vec3 locatorWorldPos(BBModel model, String name, BlockPos blockPos, Direction facing) {
        if (model == null || model.locators == null) return null;
        BBModelParts.Locator loc = model.locators.get(name);
        // A missing model, locator table, locator or locator position gives null.
        if (loc == null || loc.position == null) return null;
        PoseStack stack = new PoseStack();
        stack.translate(blockPos.getX(), blockPos.getY(), blockPos.getZ());
        // Rotates by the facing's yaw about −Y, then half turns about X and Z.
        stack.mulPose(Axis.YN.rotationDegrees(facing.toYRot()));
        stack.mulPose(Axis.XN.rotationDegrees(180));
        stack.mulPose(Axis.ZN.rotationDegrees(180));
        // Each horizontal facing adds its own half-block offset; up and down add none.
        switch (facing) {
            case NORTH -> stack.translate(0.5, 0.0, 0.5);
            case SOUTH -> stack.translate(-0.5, 0.0, -0.5);
            case EAST -> stack.translate(0.5, 0.0, -0.5);
            case WEST -> stack.translate(-0.5, 0.0, 0.5);
            default -> {}
        }
        // The locator position is divided by 16 before it is applied.
        stack.translate(loc.position.x / 16.0F, loc.position.y / 16.0F, loc.position.z / 16.0F);
        Vector3f center = new Vector3f(0, 0, 0);
        stack.last().pose().transformPosition(center);
        return new Vec3(center.x, center.y, center.z);
    }

    /** Renderer failures already logged once. */
    private static final Set<String> UNHANDLED_STUB_CALLS = ConcurrentHashMap.newKeySet();

    /**
     * Builds a {@link SubmitNodeCollector} dynamic proxy that writes custom geometry, models, model
     * parts and items straight into {@code bufferSource}. Other methods return a zero value.
     */
    private static SubmitNodeCollector buildStubCollector(DecoBuffers bufferSource) {
        return (SubmitNodeCollector) Proxy.newProxyInstance(
                SubmitNodeCollector.class.getClassLoader(),
                new Class<?>[] { SubmitNodeCollector.class },
                (proxy, method, args) -> {
                    String name = method.getName();
                    // Default methods run their own bodies on the proxy, so whatever they call
                    // comes back through this handler.
                    if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
                    // A custom geometry renderer writes straight into the buffer for its render
                    // type using the current pose.
                    if ("submitCustomGeometry".equals(name) && args != null && args.length == 3) {
                        PoseStack ps = (PoseStack) args[0];
                        RenderType rt = (RenderType) args[1];
                        SubmitNodeCollector.CustomGeometryRenderer r = (SubmitNodeCollector.CustomGeometryRenderer) args[2];
                        VertexConsumer vc = bufferSource.getBuffer(rt);
                        r.render(ps.last(), vc);
                        return null;
                    }
                    // args: (model, state, pose, render type, light, overlay, tint?, sprite?)
                    if ("submitModel".equals(name) && args != null && args.length >= 6
                            && args[0] instanceof Model model && args[2] instanceof PoseStack ps && args[3] instanceof RenderType rt) {
                        Object state = args[1];
                        // When the light, overlay or tint arguments are not Integers, a fixed
                        // light value, no overlay and opaque white are used instead.
                        int light = args[4] instanceof Integer i1 ? i1 : 0xF000F0;
                        int overlay = args[5] instanceof Integer i2 ? i2 : OverlayTexture.NO_OVERLAY;
                        int tint = (args.length > 6 && args[6] instanceof Integer i3) ? i3 : 0xFFFFFFFF;
                        VertexConsumer vc = bufferSource.getBuffer(rt);
                        // A sprite argument wraps the consumer so UVs map into that sprite.
                        if (args.length > 7 && args[7] instanceof TextureAtlasSprite sprite)
                            vc = sprite.wrap(vc);
                        // A failing setupAnim is ignored, and the model is drawn in whatever pose
                        // it holds.
                        try { model.setupAnim(state); } catch (Throwable ignored) {}
                        model.renderToBuffer(ps, vc, light, overlay, tint);
                        return null;
                    }
                    // args: (part, pose, render type, light, overlay, sprite?, ..., tint?)
                    if ("submitModelPart".equals(name) && args != null && args.length >= 5) {
                        ModelPart part = (ModelPart) args[0];
                        PoseStack ps = (PoseStack) args[1];
                        RenderType rt = (RenderType) args[2];
                        int light = (Integer) args[3];
                        int overlay = (Integer) args[4];
                        VertexConsumer vc = bufferSource.getBuffer(rt);
                        if (args.length > 5 && args[5] instanceof TextureAtlasSprite sp)
                            vc = sp.wrap(vc);
                        int tint = (args.length > 8 && args[8] instanceof Integer ti) ? ti : -1;
                        part.render(ps, vc, light, overlay, tint);
                        return null;
                    }
                    // Only the 8-argument form is handled: pose at 0, light at 2, overlay at 3,
                    // tints at 5, quads at 6.
                    if ("submitItem".equals(name) && args != null && args.length == 8) {
                        PoseStack ps = (PoseStack) args[0];
                        int light = (Integer) args[2];
                        int overlay = (Integer) args[3];
                        int[] tints = (int[]) args[5];
                        List<BakedQuad> quads = (List<BakedQuad>) args[6];
                        QuadInstance qi = new QuadInstance();
                        qi.setLightCoords(light);
                        qi.setOverlayCoords(overlay);
                        for (BakedQuad q : quads) {
                            BakedQuad.MaterialInfo info = q.materialInfo();
                            int t = info.tintIndex();
                            // A quad gets the tint at its index only when it is tinted, a tint
                            // array exists and the index is in range; otherwise −1.
                            qi.setColor(!info.isTinted() || tints == null || t < 0 || t >= tints.length ? -1 : tints[t]);
                            bufferSource.getBuffer(info.itemRenderType()).putBakedQuad(ps.last(), q, qi);
                        }
                        return null;
                    }
                    // Returning the proxy lets chained order(...) calls keep submitting into the
                    // same buffers.
                    if ("order".equals(name)) return proxy;
                    // Any other method returns nothing useful: the proxy for collector-typed
                    // results, zero for primitives, null otherwise.
                    Class<?> rt = method.getReturnType();
                    if (rt == void.class) return null;
                    if (rt.isAssignableFrom(SubmitNodeCollector.class)) return proxy;
                    if (rt == boolean.class) return false;
                    if (rt == int.class) return 0;
                    if (rt == long.class) return 0L;
                    if (rt == float.class) return 0.0F;
                    if (rt == double.class) return 0.0D;
                    if (rt == short.class) return (short) 0;
                    if (rt == byte.class) return (byte) 0;
                    if (rt == char.class) return (char) 0;
                    return null;
                });
    }

    /**
     * Draws the compiled chunk sections seen from the reflected eye into the entry's target, one
     * indexed multi-draw per layer, and collects the sections' block entities. With
     * {@code record} the seen sections are stored on the entry for {@link #sceneChanged}.
     */
    private static void renderSectionMeshes(MirrorTextureManager.Entry entry, Matrix4f reflectedView, Matrix4f mirrorProj,
                                            Vector3f reflectedEye, int clearArgb, float far,
                                            List<BlockEntity> outBlockEntities, boolean record) {
        Minecraft mc = Minecraft.getInstance();
        SectionRenderDispatcher dispatcher = mc.levelRenderer.sectionRenderDispatcher();
        ViewArea viewArea = ((LevelRendererAccessor) mc.levelRenderer).decocraft$viewArea();
        // The seen list is reset first, so even an early return leaves a current, if empty,
        // record.
        if (record) {
            entry.seenCount = 0;
            entry.seenViewArea = viewArea;
        }
        if (dispatcher == null || viewArea == null || ((ViewAreaAccessor) viewArea).decocraft$sections() == null) return;

        // Section vertices are relative to the player's camera; shift them to the reflected eye.
        Vec3 playerEye = mc.gameRenderer.mainCamera().position();
        Matrix4f sectionModelView = new Matrix4f(reflectedView)
                .translate((float) (playerEye.x() - reflectedEye.x), (float) (playerEye.y() - reflectedEye.y),
                        (float) (playerEye.z() - reflectedEye.z));
        // The atlas size is passed into every ChunkSectionInfo.
        GpuTextureView blockAtlas = mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
        int atlasW = blockAtlas.getWidth(0);
        int atlasH = blockAtlas.getHeight(0);
        // Static buffers are reused and cleared first, so nothing left by an earlier capture leaks
        // in.
        for (List<RenderPass.Draw<GpuBufferSlice[]>> draws : DRAWS_PER_LAYER) draws.clear();
        SECTION_INFOS.clear();
        TRANSLUCENT_ORDER.clear();
        int largestIndexCount = 0;
        double farSq = (double) far * far;
        long nowMillis = Util.getMillis();
        float ex = reflectedEye.x, ey = reflectedEye.y, ez = reflectedEye.z;
        // The cull matrix is projection × reflected view. Boxes are tested relative to the
        // reflected eye, so it needs no translation.
        SECTION_CULL.set(SECTION_CULL_MATRIX.set(mirrorProj).mul(reflectedView), false);
        RotatingSectionStorage<SectionRenderDispatcher.RenderSection> sections = ((ViewAreaAccessor) viewArea).decocraft$sections();
        SectionPos centre = sections.centerSectionPos();
        int radius = sections.radius();
        int minSectionY = sections.minY();
        int maxSectionY = sections.maxY();
        // The stored sections form a square of (2r+1)² columns around the centre. Example: radius
        // 12 gives 625 columns. A column index maps to x = centre.x − r + column % gridX and z =
        // centre.z − r + column / gridX.
        int gridX = radius * 2 + 1;
        int columns = centre == null ? 0 : gridX * gridX;
        dispatcher.lock();
        try {
            dispatcher.uploadTerrainBuffersToGpu();
            for (int column = 0; column < columns; column++) {
                int sectionX = centre.x() - radius + column % gridX;
                int sectionZ = centre.z() - radius + column / gridX;
                SectionRenderDispatcher.RenderSection bottomSection = sections.getValue(sectionX, minSectionY, sectionZ);
                SectionRenderDispatcher.RenderSection topSection = sections.getValue(sectionX, maxSectionY, sectionZ);
                if (bottomSection == null || topSection == null) continue;
                // Whole column first: horizontal distance, then the frustum.
                AABB bottom = bottomSection.getBoundingBox();
                double cx = Math.max(Math.max(bottom.minX - ex, ex - bottom.maxX), 0.0);
                double cz = Math.max(Math.max(bottom.minZ - ez, ez - bottom.maxZ), 0.0);
                if (cx * cx + cz * cz > farSq) continue;
                AABB top = topSection.getBoundingBox();
                int columnTest = SECTION_CULL.intersectAab((float) (bottom.minX - ex), (float) (bottom.minY - ey),
                        (float) (bottom.minZ - ez), (float) (bottom.maxX - ex), (float) (top.maxY - ey), (float) (bottom.maxZ - ez));
                if (columnTest != FrustumIntersection.INSIDE && columnTest != FrustumIntersection.INTERSECT) continue;
                boolean columnInside = columnTest == FrustumIntersection.INSIDE;
                for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
                    SectionRenderDispatcher.RenderSection section = sections.getValue(sectionX, sectionY, sectionZ);
                    if (section == null) continue;
                    AABB bb = section.getBoundingBox();
                    // Distance is measured to the section centre, 8 blocks past its minimum
                    // corner. It is also the sort key for translucent draws.
                    double sdx = bb.minX + 8.0 - ex, sdy = bb.minY + 8.0 - ey, sdz = bb.minZ + 8.0 - ez;
                    double sectionDistSq = sdx * sdx + sdy * sdy + sdz * sdz;
                    if (sectionDistSq > farSq) continue;
                    if (!columnInside && !SECTION_CULL.testAab((float) (bb.minX - ex), (float) (bb.minY - ey),
                            (float) (bb.minZ - ez), (float) (bb.maxX - ex), (float) (bb.maxY - ey), (float) (bb.maxZ - ez))) continue;
                    SectionMesh mesh = section.getSectionMesh();
                    boolean renderable = mesh.hasRenderableLayers();
                    List<BlockEntity> meshBes = mesh.getRenderableBlockEntities();
                    boolean empty = !renderable && meshBes.isEmpty();
                    // While recording, empty sections are kept as well, so sceneChanged notices
                    // when one later gets a mesh.
                    if (empty && !record) continue;
                    if (record) recordSection(entry, section, mesh);
                    if (empty) continue;
                    // Block entities are collected even from sections with no renderable layers.
                    outBlockEntities.addAll(meshBes);
                    if (!renderable) continue;
                    BlockPos origin = section.getRenderOrigin();
                    int uboIndex = -1;
                    for (ChunkSectionLayer layer : LAYERS) {
                        SectionMesh.SectionDraw draw = mesh.getSectionDraw(layer);
                        SectionRenderDispatcher.RenderSectionBufferSlice slice = dispatcher.getRenderSectionSlice(mesh, layer);
                        // Layers without a slice or draw, or with a custom index buffer that has
                        // not been uploaded, are skipped.
                        if (slice == null || draw == null || (draw.hasCustomIndexBuffer() && slice.indexBuffer() == null)) continue;
                        // One section info per section, shared by its layers.
                        if (uboIndex == -1) {
                            uboIndex = SECTION_INFOS.size();
                            SECTION_INFOS.add(new DynamicUniforms.ChunkSectionInfo(sectionModelView,
                                    origin.getX(), origin.getY(), origin.getZ(),
                                    section.getVisibility(nowMillis), atlasW, atlasH));
                        }
                        VertexFormat fmt = layer.pipeline().getVertexFormatBinding(0);
                        int firstIndex = 0;
                        GpuBuffer idxBuf = null;
                        IndexType idxType = null;
                        if (draw.hasCustomIndexBuffer()) {
                            idxBuf = slice.indexBuffer();
                            idxType = draw.indexType();
                            // The first index comes from the byte offset over the index size.
                            // Example: a 6000-byte offset with 2-byte indices starts at index
                            // 3000.
                            firstIndex = (int) (slice.indexBufferOffset() / idxType.bytes);
                        } else if (draw.indexCount() > largestIndexCount) {
                            // Sections without their own indices share the sequential quad index buffer.
                            largestIndexCount = draw.indexCount();
                        }
                        // The base vertex is the slice's byte offset over the layer's vertex size.
                        int baseVertex = (int) (slice.vertexBufferOffset() / fmt.getVertexSize());
                        RenderPass.Draw<GpuBufferSlice[]> sectionDraw = new RenderPass.Draw<>(0, slice.vertexBuffer(),
                                idxBuf, idxType, firstIndex, draw.indexCount(), baseVertex, sectionUploader(uboIndex));
                        // Translucent draws are held back to be sorted; all other layers keep
                        // collection order.
                        if (layer == ChunkSectionLayer.TRANSLUCENT) {
                            TRANSLUCENT_ORDER.add(new SortedDraw(sectionDistSq, sectionDraw));
                        } else {
                            DRAWS_PER_LAYER[layer.ordinal()].add(sectionDraw);
                        }
                    }
                }
            }
        } finally {
            // The dispatcher lock covers every read of meshes and slices and is released even on a
            // throw.
            dispatcher.unlock();
        }
        // Translucent sections back to front.
        TRANSLUCENT_ORDER.sort(Comparator.comparingDouble(SortedDraw::distSq).reversed());
        List<RenderPass.Draw<GpuBufferSlice[]>> translucentDraws = DRAWS_PER_LAYER[ChunkSectionLayer.TRANSLUCENT.ordinal()];
        for (SortedDraw d : TRANSLUCENT_ORDER) translucentDraws.add(d.draw());
        TRANSLUCENT_ORDER.clear();
        // All section infos are written in one call. Slice i belongs to the section whose uboIndex
        // is i, which is what sectionUploader(i) uploads.
        GpuBufferSlice[] sectionInfoSlices = RenderSystem.getDynamicUniforms()
                .writeChunkSections(SECTION_INFOS.toArray(new DynamicUniforms.ChunkSectionInfo[0]));
        SECTION_INFOS.clear();
        RenderSystem.AutoStorageIndexBuffer autoIndices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        // Stays null when no draw uses the shared sequential index buffer.
        GpuBuffer defaultIndexBuffer = largestIndexCount == 0 ? null : autoIndices.getBuffer(largestIndexCount);
        IndexType defaultIndexType = largestIndexCount == 0 ? null : autoIndices.type();
        TextureTarget target = entry.activeTarget();
        // This pass clears colour to the sky colour and depth to 0.0, the reverse-Z far value,
        // before any terrain is drawn.
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> "decocraft:mirror_terrain",
                target.getColorTextureView(), Optional.of(DecoColors.argb(clearArgb)), target.getDepthTextureView(), OptionalDouble.of(0.0))) {
            RenderSystem.bindDefaultUniforms(pass);
            // Sampler0 is the block atlas and Sampler2 the lightmap.
            pass.bindTexture("Sampler0", blockAtlas, RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            pass.bindTexture("Sampler2", mc.gameRenderer.lightmap(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
            // Layers are drawn in ChunkSectionLayer declaration order, each with its own pipeline.
            for (ChunkSectionLayer layer : LAYERS) {
                List<RenderPass.Draw<GpuBufferSlice[]>> draws = DRAWS_PER_LAYER[layer.ordinal()];
                if (draws.isEmpty()) continue;
                pass.setPipeline(layer.pipeline());
                pass.drawMultipleIndexed(draws, defaultIndexBuffer, defaultIndexType, CHUNK_SECTION_UNIFORMS, sectionInfoSlices);
            }
        }
        // Emptied afterwards so the static lists hold no draws between captures.
        for (List<RenderPass.Draw<GpuBufferSlice[]>> draws : DRAWS_PER_LAYER) draws.clear();
    }

    // Reused per-capture buffers of the terrain pass.
    private static final ChunkSectionLayer[] LAYERS = ChunkSectionLayer.values();
    private static final List<RenderPass.Draw<GpuBufferSlice[]>>[] DRAWS_PER_LAYER = new List[LAYERS.length];
    static { for (int i = 0; i < DRAWS_PER_LAYER.length; i++) DRAWS_PER_LAYER[i] = new ArrayList<>(); }
    private static final ArrayList<DynamicUniforms.ChunkSectionInfo> SECTION_INFOS = new ArrayList<>();
    // One uploader per section info index, created on demand and reused by every capture.
    private static final ArrayList<BiConsumer<GpuBufferSlice[], RenderPass.UniformUploader>> SECTION_UPLOADERS = new ArrayList<>();
    private static final List<String> CHUNK_SECTION_UNIFORMS = List.of("ChunkSection");
    // Frustum planes of the mirror projection, tested against boxes relative to the reflected eye.
    private static final FrustumIntersection SECTION_CULL = new FrustumIntersection();
    private static final Matrix4f SECTION_CULL_MATRIX = new Matrix4f();
    // Block entities collected for the current capture.
    private static final ArrayList<BlockEntity> VISIBLE_BLOCK_ENTITIES = new ArrayList<>();
    private static final ArrayList<SortedDraw> TRANSLUCENT_ORDER = new ArrayList<>();
    private static final long ENTITY_SIGNATURE_SEED = -7046029254386353131L; // FNV-1a 64-bit offset basis
    /**
     * Created lazily by captureBufferSource and reset by discardCaptureBuffers.
     */
    private static DecoBuffers.@Nullable Immediate captureBufferSource;
    /**
     * Always wraps the current captureBufferSource; it is rebuilt whenever that changes.
     */
    private static @Nullable SubmitNodeCollector captureCollector;
    /** Nested mirrors captured at most per outer capture. */
    private static final int NESTED_PER_CAPTURE = 2;

    /**
     * Pairs a translucent draw with its section-centre distance for back-to-front sorting.
     */
    private record SortedDraw(double distSq, RenderPass.Draw<GpuBufferSlice[]> draw) {}

    private static BiConsumer<GpuBufferSlice[], RenderPass.UniformUploader> sectionUploader(int index) {
        // The list grows up to the index. Each lambda captures its own slot number and uploads
        // that slice as ChunkSection, so one lambda per slot serves every capture.
        while (SECTION_UPLOADERS.size() <= index) {
            int ref = SECTION_UPLOADERS.size();
            SECTION_UPLOADERS.add((sectionUbos, uploader) -> uploader.upload("ChunkSection", sectionUbos[ref]));
        }
        return SECTION_UPLOADERS.get(index);
    }

    /** Remembers a seen section with its mesh and node, growing the entry's arrays as needed. */
    private static void recordSection(MirrorTextureManager.Entry entry, SectionRenderDispatcher.RenderSection section, SectionMesh mesh) {
        int n = entry.seenCount;
        // Full arrays double in size, and the three arrays stay parallel.
        if (n == entry.seenSections.length) {
            int grown = n * 2;
            entry.seenSections = Arrays.copyOf(entry.seenSections, grown);
            entry.seenMeshes = Arrays.copyOf(entry.seenMeshes, grown);
            entry.seenNodes = Arrays.copyOf(entry.seenNodes, grown);
        }
        entry.seenSections[n] = section;
        entry.seenMeshes[n] = mesh;
        entry.seenNodes[n] = section.getSectionNode();
        entry.seenCount = n + 1;
    }

    /** Whether a seen section was rebuilt or moved, or the still entities in view changed, since the last capture. */
    private static boolean sceneChanged(MirrorTextureManager.Entry entry, ClientLevel level) {
        Minecraft mc = Minecraft.getInstance();
        Object viewArea = ((LevelRendererAccessor) mc.levelRenderer).decocraft$viewArea();
        // A missing or replaced view area, or no saved capture data, counts as changed.
        if (viewArea == null || viewArea != entry.seenViewArea || entry.lastFrustum == null
                || entry.lastPlaneNormal == null || entry.lastReflectedEye == null) return true;
        for (int i = 0; i < entry.seenCount; i++) {
            SectionRenderDispatcher.RenderSection section = entry.seenSections[i];
            // A seen section whose mesh object or node differs from the recorded one has changed.
            if (section.getSectionMesh() != entry.seenMeshes[i] || section.getSectionNode() != entry.seenNodes[i]) return true;
        }
        // Repeats the last capture's entity test with its saved eye, normal, frustum, far distance
        // and texel density.
        Vector3f eye = new Vector3f((float) entry.lastReflectedEye.x, (float) entry.lastReflectedEye.y, (float) entry.lastReflectedEye.z);
        double farSq = (double) entry.lastFar * entry.lastFar;
        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        long signature = ENTITY_SIGNATURE_SEED;
        for (Entity entity : level.entitiesForRendering()) {
            if (!entityInCapture(entity, eye, entry.cachedPanePoint, entry.lastPlaneNormal, entry.lastFrustum,
                    farSq, entry.lastTexelsPerBlock)) continue;
            // Any self-moving entity in view counts as a change.
            if (movesByItself(entity)) return true;
            signature = entitySignatureStep(signature, entity, partialTick);
        }
        // Any difference in which still entities are in view, their order, snapped positions or
        // rotations changes the hash.
        return signature != entry.lastEntitySignature;
    }

    /** Whether the entity is in range, not behind the pane, large enough in texels and in the frustum. */
    private static boolean entityInCapture(Entity entity, Vector3f eye, Vector3f planePoint, Vector3f normal,
                                           Frustum frustum, double farSq, float texelsPerBlock) {
        double dxE = entity.getX() - eye.x, dyE = entity.getY() - eye.y, dzE = entity.getZ() - eye.z;
        double distSq = dxE * dxE + dyE * dyE + dzE * dzE;
        // Entities beyond the far distance from the reflected eye are left out.
        if (distSq > farSq) return false;
        AABB entBox = entity.getBoundingBox();
        // Box centre's distance from the plane against the box's half extent along the normal.
        float entPlaneDot = (float) (((entBox.minX + entBox.maxX) * 0.5 - planePoint.x) * normal.x
                + ((entBox.minY + entBox.maxY) * 0.5 - planePoint.y) * normal.y
                + ((entBox.minZ + entBox.maxZ) * 0.5 - planePoint.z) * normal.z);
        float entReach = (float) (entBox.getXsize() * Math.abs(normal.x) + entBox.getYsize() * Math.abs(normal.y)
                + entBox.getZsize() * Math.abs(normal.z)) * 0.5F;
        // entReach is the box's half extent along the normal. Example: normal +z, box centre 0.4
        // behind the plane, depth 0.6 gives reach 0.3, and −0.4 < −0.3, so the entity is entirely
        // behind the pane.
        if (entPlaneDot < -entReach) return false;
        double size = Math.max(entBox.getXsize(), Math.max(entBox.getYsize(), entBox.getZsize())) + 1.0;
        // The size is the largest box extent plus 1. Example: a 0.6 × 1.8 entity has size 2.8, so
        // at 64 texels per block it stays in up to 2.8 · 64 ≈ 179 blocks away.
        if (size * texelsPerBlock < ENTITY_MIN_TEXELS * Math.sqrt(distSq)) return false;
        // The box is grown half a block for the frustum test.
        return frustum.isVisible(entBox.inflate(0.5));
    }

    /** Everything but hanging entities and armor stands can move on its own. */
    private static boolean movesByItself(Entity entity) {
        // Hanging entities and armor stands count as still and feed the signature; everything else
        // makes a capture dynamic.
        return !(entity instanceof HangingEntity) && !(entity instanceof ArmorStand);
    }

    /** FNV-style hash step over the entity's id, snapped position and rotation. */
    private static long entitySignatureStep(long signature, Entity entity, float partialTick) {
        Vec3 p = snappedPosition(entity, partialTick);
        long h = signature;
        // Each field is folded in with a multiply then XOR, so the result depends on field order
        // and on entity order.
        h = h * 1099511628211L ^ entity.getId();
        h = h * 1099511628211L ^ Double.doubleToLongBits(p.x);
        h = h * 1099511628211L ^ Double.doubleToLongBits(p.y);
        h = h * 1099511628211L ^ Double.doubleToLongBits(p.z);
        h = h * 1099511628211L ^ Float.floatToIntBits(entity.getYRot());
        h = h * 1099511628211L ^ Float.floatToIntBits(entity.getXRot());
        return h;
    }

    /** The entity's position, snapped to the mirror snap grid when one is set. */
    private static Vec3 snappedPosition(Entity entity, float partialTick) {
        Vec3 position = entity.getPosition(partialTick);
        float snap = Config.mirrorSnapBlocks;
        // Example: snap 0.25 places an entity at x 3.61 at 3.5. Movement within one grid step
        // leaves both the drawn position and the signature unchanged.
        if (snap <= 0.0F) return position;
        return new Vec3(Math.round(position.x / snap) * snap, Math.round(position.y / snap) * snap,
                Math.round(position.z / snap) * snap);
    }

    private static DecoBuffers.Immediate captureBufferSource() {
        if (captureBufferSource == null) {
            captureBufferSource = new DecoBuffers.Immediate("Decocraft mirror capture");
            // The collector is dropped as well, so the next proxy wraps this new buffer source.
            captureCollector = null;
        }
        return captureBufferSource;
    }

    private static SubmitNodeCollector captureCollector(DecoBuffers.Immediate bufferSource) {
        if (captureCollector == null) captureCollector = buildStubCollector(bufferSource);
        return captureCollector;
    }

    /** Drops the capture buffers after a failed capture; they are rebuilt on next use. */
    private static void discardCaptureBuffers() {
        // The buffer source is closed, and both fields are nulled so the next capture builds fresh
        // ones.
        if (captureBufferSource != null) captureBufferSource.close();
        captureBufferSource = null;
        captureCollector = null;
    }

    /**
     * Captures the nearest mirrors in front of this pane and inside its reflected frustum, as seen
     * from {@code virtualEye}, into their nested targets.
     */
    private static void renderNestedMirrors(BlockPos selfPos, Vector3f virtualEye, Vector3f selfPlanePoint,
                                            Vector3f selfNormal, Frustum selfFrustum, ClientLevel level) {
        // Candidates come from active mirror entries within the configured distance of this
        // mirror's block, measured between block positions.
        int radius = Config.mirrorRenderDistanceBlocks;
        List<NestedCandidate> candidates = new ArrayList<>();
        for (Map.Entry<BlockPos, MirrorTextureManager.Entry> e : MirrorTextureManager.active()) {
            BlockPos pos = e.getKey();
            if (pos.equals(selfPos)) continue;
            double dx = pos.getX() - selfPos.getX(), dy = pos.getY() - selfPos.getY(), dz = pos.getZ() - selfPos.getZ();
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq > (double) radius * radius) continue;
            // Only mirrors on the viewer's side of this pane.
            float planeDot = (pos.getX() + 0.5F - selfPlanePoint.x) * selfNormal.x
                    + (pos.getY() + 0.5F - selfPlanePoint.y) * selfNormal.y
                    + (pos.getZ() + 0.5F - selfPlanePoint.z) * selfNormal.z;
            // The candidate's block centre must be at least 0.25 block on the viewer's side of
            // this pane.
            if (planeDot < 0.25F) continue;
            BlockState state = level.getBlockState(pos);
            MirrorBlock.Mirror mirror = MirrorBlock.of(state.getBlock());
            float nestedYaw, nestedScale;
            BBModel nestedModel;
            // A candidate is either a mirror block, using its yaw and scale, or an underlay whose
            // material is marked mirror and has a model.
            if (mirror != null) {
                nestedYaw = MirrorBlock.yaw(level, pos, state);
                nestedScale = AnimatedRenderer.entryScale(mirror.meta());
                nestedModel = mirror.model();
            } else {
                UnderlayManager underlays = UnderlayManager.get(level);
                UnderlayData data = underlays != null ? underlays.getAllUnderlays().get(pos) : null;
                JsonContainer.Entry meta = data != null ? ModuleBlocks.MAT_TO_ENTRY.get(data.getMaterialId()) : null;
                nestedModel = data != null ? ModuleBlocks.MAT_TO_BB_MODEL.get(data.getMaterialId()) : null;
                if (data == null || meta == null || !meta.mirror || nestedModel == null) continue;
                nestedYaw = data.getFacing().toYRot();
                nestedScale = AnimatedRenderer.entryScale(meta);
            }
            MirrorTextureManager.Entry other = e.getValue();
            // The candidate's own entry pane cache is filled here, so its normal and box are
            // known.
            if (!ensurePane(other, nestedModel, pos, nestedYaw, nestedScale)) continue;
            // Skip panes facing away from this one and panes outside its reflected view.
            Vector3f back = other.cachedPaneNormal;
            // Skipped when the two cached normals are more than 120° apart (dot below −0.5).
            if (-(back.x * selfNormal.x + back.y * selfNormal.y + back.z * selfNormal.z) > 0.5F) continue;
            // The pane box, grown 1/16 block, must lie in this mirror's reflected frustum.
            if (!selfFrustum.isVisible(other.cachedPaneBox.inflate(0.0625))) continue;
            candidates.add(new NestedCandidate(pos, distSq, nestedYaw, nestedScale, nestedModel, other));
        }
        candidates.sort(Comparator.comparingDouble(NestedCandidate::distSq));
        // Nearest first, at most two per outer capture, and never past the frame's world-render
        // budget.
        for (int i = 0; i < Math.min(candidates.size(), NESTED_PER_CAPTURE) && worldRendersThisFrame < MAX_WORLD_RENDERS_PER_FRAME; i++) {
            NestedCandidate c = candidates.get(i);
            MirrorTextureManager.Entry other = c.entry();
            long now = System.nanoTime();
            // Keep a recent nested picture taken for this parent from the same eye.
            if (selfPos.equals(other.nestedParent) && other.nestedEye != null && other.nestedEye.x == virtualEye.x
                    && other.nestedEye.y == virtualEye.y && other.nestedEye.z == virtualEye.z
                    && now - other.nestedUpdateNanos < temporalCoherenceMaxNanos()) continue;
            MirrorTextureManager.ensureNested(c.pos(), other);
            // The flag is set only for this call and always reset in the finally.
            other.renderToNested = true;
            try {
                int rendersBefore = worldRendersThisFrame;
                renderReflection(other, c.pos(), c.yaw(), c.scale(), c.model(), new Vector3f(virtualEye), true);
                // The eye and time are stored only if a world render actually happened, since
                // renderReflection can return early.
                if (worldRendersThisFrame > rendersBefore) {
                    other.nestedEye = new Vec3(virtualEye.x, virtualEye.y, virtualEye.z);
                    other.nestedUpdateNanos = now;
                }
                // The frame and parent are stored even when rendering was skipped.
                other.nestedFreshFrame = MirrorRenderHooks.currentFrame();
                other.nestedParent = selfPos;
            } finally {
                other.renderToNested = false;
            }
        }
    }

    private record NestedCandidate(BlockPos pos, double distSq, float yaw, float scale, BBModel model,
                                   MirrorTextureManager.Entry entry) {}

    /** Renders an entity through its vanilla renderer into the stub collector; failing renderers are logged once and skipped. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void renderEntityViaDispatcher(Entity entity, Vector3f reflectedEye, float partialTick,
                                                  PoseStack pose, SubmitNodeCollector stub, CameraRenderState cameraState) {
        Minecraft mc = Minecraft.getInstance();
        EntityRenderer renderer = mc.getEntityRenderDispatcher().getRenderer(entity);
        // Entities with no renderer are skipped.
        if (renderer == null) return;
        EntityRenderState entityState;
        try {
            entityState = renderer.createRenderState(entity, partialTick);
        } catch (Throwable t) {
            // A failing state extraction is logged once per renderer class, and the entity is left
            // out.
            if (UNHANDLED_STUB_CALLS.add("extract:" + renderer.getClass().getName())) {
                Decocraft.LOGGER.info("[Mirror] entity state extraction threw, entity skipped in reflections: {} ({}) -> {}",
                        renderer.getClass().getName(), entity.getClass().getSimpleName(), t.toString());
            }
            return;
        }
        pose.pushPose();
        Vec3 renderOffset = renderer.getRenderOffset(entityState);
        // The snapped position matches the one hashed into the signature.
        Vec3 position = snappedPosition(entity, partialTick);
        pose.translate(position.x - reflectedEye.x + renderOffset.x, position.y - reflectedEye.y + renderOffset.y,
                position.z - reflectedEye.z + renderOffset.z);
        try {
            renderer.submit(entityState, pose, stub, cameraState);
        } catch (Throwable t) {
            if (UNHANDLED_STUB_CALLS.add("entity:" + renderer.getClass().getName())) {
                Decocraft.LOGGER.info("[Mirror] entity renderer threw under stub collector, skipped in reflections: {} -> {}",
                        renderer.getClass().getName(), t.toString());
            }
        }
        // Popped after submit whether or not it threw.
        pose.popPose();
    }

    /** Renders a block entity into the stub collector and marks the capture dynamic where it can change. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void renderBlockEntity(BlockEntity be, Vector3f reflectedEye, float partialTick, PoseStack pose,
                                          SubmitNodeCollector stub, CameraRenderState cameraState) {
        Minecraft mc = Minecraft.getInstance();
        BlockEntityRenderDispatcher dispatcher = mc.getBlockEntityRenderDispatcher();
        BlockEntityRenderer renderer = dispatcher.getRenderer(be);
        if (renderer == null) return;
        BlockEntityRenderState state;
        try {
            state = renderer.createRenderState();
            // The reflected eye is passed as the camera position.
            renderer.extractRenderState(be, state, partialTick,
                    new Vec3(reflectedEye.x, reflectedEye.y, reflectedEye.z), null);
        } catch (Throwable t) {
            // Extraction failures skip the block entity silently.
            return;
        }
        BlockPos bePos = be.getBlockPos();
        // Animated models only count as dynamic while they have keyframes; signs never do.
        if (state instanceof AnimatedRenderer.AnimatedRenderState animated) {
            // An animated model makes the capture dynamic only while it has keyframes. Signs never
            // do. Every other block entity always does.
            if (animated.keyframes != null && !animated.keyframes.isEmpty()) captureDynamic = true;
        } else if (!(be instanceof SignBlockEntity)) {
            captureDynamic = true;
        }
        // A block entity that is itself a mirror with an entry makes the capture dynamic, since
        // its picture changes.
        if (MirrorTextureManager.get(bePos) != null) captureDynamic = true;
        pose.pushPose();
        // The block entity is drawn at its block origin relative to the reflected eye.
        pose.translate(bePos.getX() - reflectedEye.x, bePos.getY() - reflectedEye.y, bePos.getZ() - reflectedEye.z);
        try {
            renderer.submit(state, pose, stub, cameraState);
        } catch (Throwable t) {
            if (UNHANDLED_STUB_CALLS.add("be:" + renderer.getClass().getName())) {
                Decocraft.LOGGER.info("[Mirror] BER threw under stub collector, skipped in reflections: {} -> {}",
                        renderer.getClass().getName(), t.toString());
            }
        }
        pose.popPose();
    }
}
