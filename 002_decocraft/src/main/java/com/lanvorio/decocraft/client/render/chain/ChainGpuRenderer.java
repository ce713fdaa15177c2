/*
 * Draws every registered chain connection entity on the GPU by caching baked segment geometry and
 * an uploaded mesh per entity, then issuing one indexed draw per chain inside a single render
 * pass. The main-view entry and the mirror-pass entry both lead into renderAllChainsGpu, which
 * culls chains, rebuilds stale cache entries, collects draws in DRAW_LIST and then replays that
 * list. The volatile useGpuPath flag is shared by both entries: once any Throwable clears it, the
 * main view uses the immediate-mode ChainBatchRenderer and the mirror pass draws nothing. ENTRIES
 * belongs to this class and is trimmed by the registry's unload listener.
 */
package com.lanvorio.decocraft.client.render.chain;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.lanvorio.decocraft.client.ChainEntityRegistry;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.common.chains.ChainSegmentTransform;
import com.lanvorio.decocraft.common.chains.ChainType;
import com.lanvorio.decocraft.common.chains.ChainTypeLoader;
import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;

/**
 * GPU-batched replacement for {@link ChainBatchRenderer#renderAllChains}.
 *
 * <p>Per chain entity, per frame:
 * <ol>
 *   <li>Read cached segment transforms and compute the per-chain packed light
 *       via {@link ChainConnectionEntity#computePackedLight}.</li>
 *   <li>If {@code (geometry, packedLight)} differ from the last upload,
 *       rebuild the per-chain mesh. Otherwise reuse it.</li>
 *   <li>Write a model-view matrix = baseMV × translate(camera-relative
 *       entity position) into the dynamic transforms uniform.</li>
 *   <li>Issue a single drawIndexed against the chain's vertex buffer and a
 *       shared sequential index buffer.</li>
 * </ol>
 *
 * Falls back to {@link ChainBatchRenderer} on any Throwable. The fallback flag
 * lives here.
 */
@Environment(EnvType.CLIENT)
public final class ChainGpuRenderer {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Selects the cutout render type whose textures are bound once for the whole pass, so every
     * chain mesh must sample this atlas.
     */
    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft",
            "textures/atlas/blocks.png");

    /** Squared distance beyond which a chain is culled (128 blocks). */
    private static final double MAX_RENDER_DIST_SQR = 16384.0;

    /**
     * GPU path gate. Starts false when Iris/Oculus is loaded, and is set false
     * on a Throwable from the GPU draw path; once false it stays false for the
     * session.
     *
     * <p>Initialised eagerly so {@link #renderForMirrorPass} shares the same
     * gating decision.
     */
    private static volatile boolean useGpuPath = computeInitialGpuMode();

    /** Computes the initial GPU-mode flag once on class init. */
    private static boolean computeInitialGpuMode() {
        // Runs once, from the initializer of useGpuPath, before any render call can read the flag.
        var loader = FabricLoader.getInstance();
        if (loader.isModLoaded("iris") || loader.isModLoaded("oculus")) {
            LOGGER.info(
                    "Decocraft chains: Iris/Oculus detected, falling back to immediate-mode chain renderer for shader compatibility");
            return false;
        }
        return true;
    }

    /**
     * Client-wide cache of baked geometry and GPU meshes, keyed weakly by
     * chain entity.
     */
    private static final WeakHashMap<ChainConnectionEntity, Entry> ENTRIES = new WeakHashMap<>();

    // Release a chain's mesh as soon as the registry reports it unloaded.
    static {
        // Registered during class initialisation. Closing the mesh here frees its GPU buffer; a
        // weak key that is simply collected would drop its Entry without ever calling close.
        ChainEntityRegistry.addUnloadListener(chain -> {
            Entry e = ENTRIES.remove(chain);
            if (e != null) {
                // The entry is removed before its mesh is closed, so a later frame for the same
                // chain gets a fresh Entry from computeIfAbsent instead of the closed mesh.
                e.mesh.close();
            }
        });
    }

    /**
     * Holds two caches with separate invalidation. The geometry is rebuilt when the segment list
     * or the generation changes, and the mesh is re-uploaded only when needsRebuild reports that
     * the geometry or the packed light differs. lastBakedSegments is compared by reference, not by
     * contents.
     */
    private static final class Entry {
        BakedChainGeometry geometry;
        /**
         * The exact segment-transform list instance this entry was built for;
         * a different reference triggers a rebuild.
         */
        List<ChainSegmentTransform> lastBakedSegments;
        /**
         * The {@link ChainConnectionRenderer#getCacheGeneration()} value at
         * which {@link #geometry} was built; a changed generation invalidates
         * the entry on its next frame.
         */
        int gen = -1;
        /**
         * Created once with the entry and reused for its whole lifetime; only the unload listener
         * closes it.
         */
        final ChainGpuMesh mesh = new ChainGpuMesh();
    }

    private ChainGpuRenderer() {}

    /**
     * Renders every live {@link ChainConnectionEntity} via the GPU-batched path,
     * falling back to {@link ChainBatchRenderer} when the GPU path is disabled
     * or throws.
     */
    public static void renderAllChains(LevelRenderContext context) {
        // Because the flag is volatile, a false written during one pass is seen by the next call,
        // and every later frame goes straight to the fallback.
        if (!useGpuPath) {
            ChainBatchRenderer.renderAllChains(context);
            return;
        }
        try {
            var camera = Minecraft.getInstance().gameRenderer.mainCamera();
            // The main view passes true, so the 128-block distance cap applies in addition to the
            // camera's cull frustum.
            renderAllChainsGpu(camera.getCullFrustum(), camera.position(), true);
        } catch (Throwable t) {
            LOGGER.error(
                    "Decocraft chains: GPU draw path threw, disabling for the rest of the session and falling back to immediate-mode renderer",
                    t);
            // The flag is cleared before the fallback runs, so this frame is still drawn by the
            // immediate-mode path and no later frame tries the GPU path again. An exception from
            // the fallback itself is not caught here.
            useGpuPath = false;
            ChainBatchRenderer.renderAllChains(context);
        }
    }

    /**
     * GPU draw used during a mirror reflection render pass. Does nothing when
     * the GPU path is disabled; a Throwable disables the GPU path without any
     * fallback draw.
     */
    public static void renderForMirrorPass(Frustum reflectedFrustum, Vec3 reflectedEye) {
        if (!useGpuPath) return;
        try {
            // Passing false skips the distance cap, so reflected chains are culled only by the
            // reflected frustum.
            renderAllChainsGpu(reflectedFrustum, reflectedEye, false);
        } catch (Throwable t) {
            LOGGER.error("Decocraft chains: GPU draw threw during mirror reflection pass; disabling GPU path", t);
            useGpuPath = false;
        }
    }

    /**
     * Per-draw transform bundle — pre-written to the dynamic-UBO buffer
     * during CPU setup, then referenced from {@code RenderPass.setUniform}
     * at draw time. See {@link #renderAllChainsGpu}.
     */
    private record DrawItem(GpuBuffer vertexBuffer, int indexCount, GpuBufferSlice transformSlice) {}

    /**
     * Shared by every chain's transform write; because it is a static instance it has to stay
     * unmodified.
     */
    private static final Vector4f WHITE_COLOR = new Vector4f(1f, 1f, 1f, 1f);
    /** Zero model offset. */
    private static final Vector3f ZERO_OFFSET = new Vector3f(0f, 0f, 0f);
    /** Identity texture matrix. */
    private static final Matrix4f IDENTITY_TEX = new Matrix4f();

    /** Scratch list of per-chain draw descriptors built up during the iteration. */
    private static final List<DrawItem> DRAW_LIST = new ArrayList<>();

    /**
     * Collects a draw for every visible chain, then issues them all in one
     * render pass against the main render target.
     */
    private static void renderAllChainsGpu(Frustum frustum,
            Vec3 viewOrigin, boolean enforceDistanceCap) {
        var mc = Minecraft.getInstance();
        var level = mc.level;
        if (level == null)
            return;

        // For the mirror pass viewOrigin is the reflected eye, so all distances and translations
        // below are measured from it.
        var layer = DecoBlockRenderTypes.cutout(BLOCK_ATLAS);
        var textures = layer.prepare().textures();
        // Copied once per call; perChain is rebuilt from this copy for each chain so the offsets
        // never accumulate.
        var baseModelView = new Matrix4f(RenderSystem.getModelViewMatrixCopy());
        var perChain = new Matrix4f();
        // Cleared at the start as well as the end, so items left over from a call that threw
        // partway through are never drawn.
        DRAW_LIST.clear();
        int maxIndexCount = 0;

        for (var chain : ChainEntityRegistry.all()) {
            if (chain.isRemoved())
                continue;

            // Distance and frustum cull.
            var entityPos = chain.position();
            // These offsets are reused below as the model-view translation. Example: entity at
            // x=100 and camera at x=90 gives dx=10, squared distance 100, which is kept; dx=130
            // gives 16900 > 16384, which is culled.
            double dx = entityPos.x - viewOrigin.x, dy = entityPos.y - viewOrigin.y, dz = entityPos.z - viewOrigin.z;
            if ((enforceDistanceCap && (dx * dx + dy * dy + dz * dz) > MAX_RENDER_DIST_SQR)
                    || !frustum.isVisible(chain.getBoundingBox()))
                continue;

            int featureCount = chain.getFeatureCount();
            if (featureCount <= 0)
                continue;
            var chainType = ChainTypeLoader.getChainType(chain.getChainTypeId());
            if (chainType == null)
                continue;
            // This list reference is what the cache compares by identity to detect changed
            // transforms.
            var segments = chain.getSegmentTransforms(featureCount);
            if (segments.isEmpty())
                continue;

            // Entries are created the first time a chain is seen and stay cached while it is
            // culled on later frames.
            var entry = ENTRIES.computeIfAbsent(chain, _ -> new Entry());

            int currentGen = ChainConnectionRenderer.getCacheGeneration();
            // Rebuild when there is no geometry yet, the segment-transform list
            // reference changed, or the cache generation changed.
            if (entry.geometry == null
                    || entry.lastBakedSegments != segments
                    || entry.gen != currentGen) {
                // If the build returns null, the list reference and generation are still recorded,
                // so the build is not retried until one of them changes.
                entry.geometry = buildGeometry(segments, chainType);
                entry.lastBakedSegments = segments;
                entry.gen = currentGen;
            }
            var geom = entry.geometry;
            if (geom == null || geom.quadCount == 0)
                continue;

            // Light is recomputed every frame, but the mesh is re-uploaded only when it or the
            // geometry differs from the last upload.
            int packedLight = chain.computePackedLight(chainType);
            var mesh = entry.mesh;
            if (mesh.needsRebuild(geom, packedLight))
                mesh.rebuild(geom, packedLight);

            // Write this chain's model-view, color, offset and texture matrix
            // into the dynamic-UBO buffer; the slice is bound at draw time.
            // The translation uses camera-relative offsets, so the float values stay small even
            // far from the world origin.
            perChain.set(baseModelView).translate((float) dx, (float) dy, (float) dz);
            // A fresh Matrix4f is passed on each call, so the reused perChain can be overwritten
            // for the next chain no matter when the writer reads the matrix.
            GpuBufferSlice transformSlice = RenderSystem.getDynamicUniforms().writeTransform(
                    new Matrix4f(perChain), WHITE_COLOR, ZERO_OFFSET, IDENTITY_TEX);
            DRAW_LIST.add(new DrawItem(mesh.buffer(), mesh.indexCount(), transformSlice));
            if (mesh.indexCount() > maxIndexCount)
                maxIndexCount = mesh.indexCount();
        }

        // With nothing visible, no index buffer is requested and no render pass is opened.
        if (DRAW_LIST.isEmpty()) {
            return;
        }

        // One shared sequential index buffer, sized for the largest mesh, and
        // one render pass for all draws.
        var seqBuf = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        // Sequential indices let every smaller mesh use a prefix of one buffer. Example: meshes
        // needing 600 and 1200 indices share a 1200-index buffer, and the first draw reads only
        // its first 600.
        var indexBuffer = seqBuf.getBuffer(maxIndexCount);
        var indexType = seqBuf.type();
        var target = mc.gameRenderer.mainRenderTarget();
        // An active output override is used in place of the main target, so chains follow any
        // redirected output.
        var colorView = RenderSystem.outputColorTextureOverride != null
                ? RenderSystem.outputColorTextureOverride
                : target.getColorTextureView();
        // A target without depth gets a null depth view.
        var depthView = target.useDepth
                ? (RenderSystem.outputDepthTextureOverride != null
                        ? RenderSystem.outputDepthTextureOverride
                        : target.getDepthTextureView())
                : null;
        // Try-with-resources ends the pass after the last draw and before DRAW_LIST is cleared.
        try (var pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> "Decocraft chain draw", colorView, Optional.empty(), depthView, OptionalDouble.empty())) {
            // The pipeline, default uniforms, textures and index buffer are set once; inside the
            // loop only the transform slice and the vertex buffer change per draw.
            pass.setPipeline(layer.pipeline());
            RenderSystem.bindDefaultUniforms(pass);
            for (var e : textures) {
                pass.bindTexture(e.name(), e.textureView(), e.sampler());
            }
            pass.setIndexBuffer(indexBuffer, indexType);
            for (var d : DRAW_LIST) {
                pass.setUniform("DynamicTransforms", d.transformSlice);
                pass.setVertexBuffer(0, d.vertexBuffer.slice());
                pass.drawIndexed(d.indexCount, 1, 0, 0, 0);
            }
        }

        // Clearing here stops the list from holding buffer and slice references between frames.
        DRAW_LIST.clear();
    }

    /**
     * For each segment position out of totalSegments, the chain type picks the model and material.
     * The callback yields null for a segment whose material has no sprite; otherwise it returns
     * the cached baked mesh. Shading comes from chainShadeLighting.
     */
    private static BakedChainGeometry buildGeometry(List<ChainSegmentTransform> transforms, ChainType chainType) {
        return BakedChainGeometry.build(transforms, (i, totalSegments) -> {
            String segModelName = chainType.getModelsForPosition(i, totalSegments);
            String segTex = chainType.getMaterialForPosition(i, totalSegments);
            TextureAtlasSprite sprite = ChainConnectionRenderer.getSpriteForBatch(segTex);
            if (sprite == null)
                return null;
            return ChainConnectionRenderer.getCachedBakedMesh(segModelName, segTex, sprite);
        }, ChainConnectionRenderer.chainShadeLighting());
    }
}
