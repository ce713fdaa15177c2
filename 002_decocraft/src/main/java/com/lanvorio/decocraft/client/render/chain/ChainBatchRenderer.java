/*
 * Draws every chain connection entity in one pass over the level's chain registry into a single
 * cutout consumer on the block atlas. For each chain it applies distance and frustum tests, then
 * checks feature count, chain type and segments. ensureBaked then reuses or rebuilds the chain's
 * BakedChainGeometry, keyed weakly by entity and invalidated by ChainConnectionRenderer's cache
 * generation. emitChainGeometry writes the baked quads at a camera-relative offset, and the shared
 * buffer is flushed once at the end.
 */
package com.lanvorio.decocraft.client.render.chain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.client.ChainEntityRegistry;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.common.chains.ChainSegmentTransform;
import com.lanvorio.decocraft.common.chains.ChainType;
import com.lanvorio.decocraft.common.chains.ChainTypeLoader;
import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;

import java.util.List;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

/**
 * Draws all registered chain connections in one batch. Each chain's geometry is baked once and rebaked only when
 * its segment list or the renderer cache generation changes.
 */
@Environment(EnvType.CLIENT)
public final class ChainBatchRenderer {
    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft",
            "textures/atlas/blocks.png");
    /**
     * Compared against squared distance to avoid a square root. For example, dx=100, dy=0, dz=90
     * gives 18100, which is above 16384, so the chain is skipped.
     */
    private static final double MAX_RENDER_DIST_SQR = 128.0 * 128.0;
    /**
     * Weak keys let an entry drop once the entity is no longer strongly referenced elsewhere, so
     * removed chains do not keep their geometry alive.
     */
    private static final WeakHashMap<ChainConnectionEntity, BakeCache> CACHE = new WeakHashMap<>();

    /**
     * Per-chain bake record: the geometry, the segment list it was built from, and the cache
     * generation at bake time.
     */
    private static final class BakeCache {
        BakedChainGeometry geometry;
        List<ChainSegmentTransform> lastBakedSegments;
        /** Stamped with {@link ChainConnectionRenderer#getCacheGeneration()}; -1 = never baked. */
        int gen = -1;
    }

    public static void renderAllChains(LevelRenderContext context) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Camera camera = mc.gameRenderer.mainCamera();
        Vec3 camPos = camera.position();
        Frustum frustum = camera.getCullFrustum();

        DecoBuffers.Immediate bufferSource = DecoBuffers.immediate();
        RenderType layer = DecoBlockRenderTypes.cutout(BLOCK_ATLAS);
        // One consumer is fetched before the loop, and every chain appends to it so the whole pass
        // shares a single batch.
        VertexConsumer vc = bufferSource.getBuffer(layer);
        PoseStack poseStack = context.poseStack();
        boolean any = false;

        // The cheap tests on removal, distance and frustum run before any segment lookup or bake.
        for (ChainConnectionEntity chain : ChainEntityRegistry.all()) {
            if (chain.isRemoved()) continue;
            Vec3 entityPos = chain.position();
            double dx = entityPos.x - camPos.x;
            double dy = entityPos.y - camPos.y;
            double dz = entityPos.z - camPos.z;
            if (dx * dx + dy * dy + dz * dz > MAX_RENDER_DIST_SQR) continue;

            // Frustum pre-cull: skip the bake + emit for chains outside the camera view.
            if (!frustum.isVisible(chain.getBoundingBox())) continue;

            int featureCount = chain.getFeatureCount();
            if (featureCount <= 0) continue;

            String chainTypeId = chain.getChainTypeId();
            ChainType chainType = ChainTypeLoader.getChainType(chainTypeId);
            if (chainType == null) continue;

            List<ChainSegmentTransform> segments = chain.getSegmentTransforms(featureCount);
            if (segments.isEmpty()) continue;

            // A null geometry or one with zero quads, such as when no segment mesh could be
            // resolved, draws nothing for this chain.
            BakedChainGeometry geom = ensureBaked(chain, segments, chainType);
            if (geom == null || geom.quadCount == 0) continue;

            int packedLight = chain.computePackedLight(chainType);
            // Neutral tint: baked colors pass through unchanged.
            float tintR = 1f, tintG = 1f, tintB = 1f;

            poseStack.pushPose();
            // Moves the pose origin to the entity's position relative to the camera, so the
            // geometry coordinates are read as offsets from the entity.
            poseStack.translate(dx, dy, dz);
            emitChainGeometry(geom, poseStack.last(), vc, packedLight, tintR, tintG, tintB);
            poseStack.popPose();
            any = true;
        }

        // The batch is flushed only when at least one chain was emitted.
        if (any) bufferSource.endBatch();
    }

    /**
     * Returns the cached geometry, rebuilding it when nothing is cached yet, when the segment list
     * is a different instance, or when clearCache has bumped the generation. The list is compared
     * by reference, so changes made in place to the same list do not trigger a rebake.
     */
    private static BakedChainGeometry ensureBaked(ChainConnectionEntity chain,
                                                  List<ChainSegmentTransform> segments, ChainType chainType) {
        BakeCache cache = CACHE.get(chain);
        if (cache == null) {
            cache = new BakeCache();
            CACHE.put(chain, cache);
        }
        // Rebake when the segment list instance or the cache generation changes.
        int currentGen = ChainConnectionRenderer.getCacheGeneration();
        if (cache.geometry == null
                || cache.lastBakedSegments != segments
                || cache.gen != currentGen) {
            // For segment i of totalSegments, the chain type picks a model and material. A missing
            // sprite yields null for that segment; otherwise the shared per-model mesh cache
            // supplies the mesh.
            cache.geometry = BakedChainGeometry.build(segments, (i, totalSegments) -> {
                String segModelName = chainType.getModelsForPosition(i, totalSegments);
                String segMaterial = chainType.getMaterialForPosition(i, totalSegments);
                TextureAtlasSprite segSprite =
                        ChainConnectionRenderer.getSpriteForBatch(segMaterial);
                if (segSprite == null) return null;
                return ChainConnectionRenderer.getCachedBakedMesh(segModelName, segMaterial, segSprite);
            }, ChainConnectionRenderer.chainShadeLighting());
            cache.lastBakedSegments = segments;
            cache.gen = currentGen;
        }
        return cache.geometry;
    }

    /**
     * Writes four vertices per quad, reading each array at its own stride. For example, quad 2
     * reads positions from 24, uvs from 16, normals from 6 and colors from 8.
     */
    private static void emitChainGeometry(BakedChainGeometry geom, PoseStack.Pose pose,
                                          VertexConsumer vc, int packedLight,
                                          float tintR, float tintG, float tintB) {
        float[] positions = geom.positions;
        float[] uvs = geom.uvs;
        float[] normals = geom.normals;
        float[] colors = geom.colors;

        for (int q = 0; q < geom.quadCount; q++) {
            int posBase = q * 12;
            int uvBase = q * 8;
            int normBase = q * 3;
            int colBase = q * 4;

            float nx = normals[normBase];
            float ny = normals[normBase + 1];
            float nz = normals[normBase + 2];

            // The tint scales only RGB; alpha always comes from the baked color.
            float r = colors[colBase] * tintR;
            float g = colors[colBase + 1] * tintG;
            float b = colors[colBase + 2] * tintB;
            float a = colors[colBase + 3];

            for (int v = 0; v < 4; v++) {
                int p = posBase + v * 3;
                int u = uvBase + v * 2;
                // Positions and normals are both transformed through the current pose, while light
                // and overlay are applied the same to every vertex.
                vc.addVertex(pose, positions[p], positions[p + 1], positions[p + 2])
                        .setColor(r, g, b, a)
                        .setUv(uvs[u], uvs[u + 1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(packedLight)
                        .setNormal(pose, nx, ny, nz);
            }
        }
    }

    private ChainBatchRenderer() {
    }
}
