/*
 * Draws the placement preview while the player holds a chain item: dots at nearby chain ends,
 * anchor dots on the aimed-at block face or chain curve with the snapped one enlarged, and a
 * preview chain from the pending start to that target. renderChainPreview resolves the target from
 * the crosshair hit and shifts the pose stack by the negative camera position, so the helpers work
 * in world coordinates. It then calls renderAnchorDots, followed by either renderModelPreview or
 * renderLinePreview. All output goes through one immediate buffer source that is flushed once,
 * after the pose is popped.
 */
package com.lanvorio.decocraft.client.render.chain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvorio.decocraft.client.ChainEntityRegistry;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.client.render.animated.AnimatedModelRenderer;
import com.lanvorio.decocraft.client.render.animated.AnimatedRenderer;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.common.chains.ChainAnchors;
import com.lanvorio.decocraft.common.chains.ChainType;
import com.lanvorio.decocraft.common.chains.ChainTypeLoader;
import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;
import com.lanvorio.decocraft.common.items.ChainItem;
import com.lanvorio.decocraft.utils.CatenaryMath;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

// Placement preview while holding a ChainItem.
@Environment(EnvType.CLIENT)
public class ChainPreviewRenderer {

    /**
     * Used both to choose the cutout render type and to look up the atlas texture in getSprite.
     */
    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft",
            "textures/atlas/blocks.png");

    public static void renderChainPreview(LevelRenderContext context) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null)
            return;

        // Only render if holding a chain in main or off hand
        boolean holdingChain = mc.player.getMainHandItem().getItem() instanceof ChainItem ||
                mc.player.getOffhandItem().getItem() instanceof ChainItem;

        if (!holdingChain)
            return;

        // Both stay null when the crosshair hits air, nothing, or an entity that is not a chain;
        // then only chain-end dots and the pending start are drawn.
        List<Vec3> targetDots = null;
        Vec3 snapped = null;

        if (mc.hitResult instanceof BlockHitResult blockHitResult &&
                blockHitResult.getType() == HitResult.Type.BLOCK) {
            if (!mc.level.getBlockState(blockHitResult.getBlockPos()).isAir()) {
                targetDots = ChainAnchors.faceAnchors(blockHitResult.getBlockPos(), blockHitResult.getDirection());
                snapped = ChainAnchors.snapToFace(blockHitResult.getBlockPos(),
                        blockHitResult.getDirection(),
                        blockHitResult.getLocation());
            }
        } else if (mc.hitResult instanceof EntityHitResult entityHitResult
                && entityHitResult.getEntity() instanceof ChainConnectionEntity chainEntity) {
            // The sample count grows with the feature count but never drops below 40. Example: 3
            // features give 60 points, and 1 feature gives max(20, 40) = 40.
            List<Vec3> curve = chainEntity.getCurvePoints(Math.max(chainEntity.getFeatureCount() * 20, 40));
            targetDots = ChainAnchors.curveAnchors(curve);
            snapped = ChainAnchors.snapToCurve(curve, entityHitResult.getLocation());
        }

        // May be null; in that case the dots are still drawn but no preview chain is.
        Vec3 start = ChainItem
                .getClientPendingStart(mc.player.getUUID());

        Vec3 camPos = mc.gameRenderer.mainCamera().position();
        PoseStack matrices = context.poseStack();
        DecoBuffers.Immediate bufferSource = DecoBuffers.immediate();

        matrices.pushPose();
        // After this shift, world-space positions can be passed straight to addVertex.
        matrices.translate(-camPos.x, -camPos.y, -camPos.z);

        renderAnchorDots(matrices, bufferSource, targetDots, snapped, start);

        // Preview the chain from the pending start to the snapped target
        if (start != null && snapped != null) {
            // Comparing squared distance against 0.01 skips the preview when the two points are
            // within 0.1 blocks of each other.
            if (start.distanceToSqr(snapped) >= 0.01) {
                String chainTypeId = ChainItem
                        .getClientChainTypeId(mc.player.getUUID());
                ChainType chainType = chainTypeId != null ? ChainTypeLoader.getChainType(chainTypeId) : null;

                // Check the inner part of the curve for block collisions
                List<Vec3> curvePoints = CatenaryMath.getCurvePoints(start, snapped, 10, mc.level);
                boolean pathClear = true;
                // Only the inner pieces are ray-tested, so the ends touching the anchor blocks do
                // not count as obstructions. Example: with 11 points, i runs from 2 to 7 and tests
                // pieces 2→3 through 7→8.
                for (int i = 2; i < curvePoints.size() - 3; i++) {
                    Vec3 from = curvePoints.get(i);
                    Vec3 to = curvePoints.get(i + 1);
                    BlockHitResult hit = mc.level.clip(new ClipContext(
                            from, to, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, mc.player));
                    if (hit.getType() == HitResult.Type.BLOCK) {
                        pathClear = false;
                        break;
                    }
                }

                // Render preview
                if (chainType != null && chainType.models != null && !chainType.models.isEmpty()) {
                    renderModelPreview(matrices, bufferSource, curvePoints, chainType, pathClear, start);
                } else {
                    renderLinePreview(matrices, bufferSource, curvePoints, pathClear);
                }
            }
        }

        // Vertices were already transformed by the pose when they were added, so popping before
        // endBatch does not move them.
        matrices.popPose();
        bufferSource.endBatch();
    }

    /**
     * Camera-facing dot billboards built from the camera's left/up vectors so
     * they always face the viewer, emitted as raw quads via {@code debugQuads()}.
     */
    private static void renderAnchorDots(PoseStack matrices, DecoBuffers.Immediate bufferSource,
            List<Vec3> targetDots, Vec3 snapped, Vec3 pendingStart) {
        // Existing chain ends are drawn only within 8 blocks of the player (squared limit 64),
        // measured from the player rather than the camera.
        Minecraft mc = Minecraft.getInstance();
        var camera = mc.gameRenderer.mainCamera();
        Vector3fc left = camera.leftVector();
        Vector3fc up   = camera.upVector();
        VertexConsumer vc = bufferSource.getBuffer(RenderTypes.debugQuads());
        Vec3 playerPos = mc.player.position();
        final double dotNearSqr = 64.0;

        for (var chain : ChainEntityRegistry.all()) {
            if (chain.isRemoved()) continue;
            Vec3 s = chain.getStartVec();
            Vec3 e = chain.getEndVec();
            if (s.distanceToSqr(playerPos) <= dotNearSqr) drawDot(vc, matrices, s, left, up, 0.04f, 80, 220, 255, 160);
            if (e.distanceToSqr(playerPos) <= dotNearSqr) drawDot(vc, matrices, e, left, up, 0.04f, 80, 220, 255, 160);
        }

        if (targetDots != null) {
            for (Vec3 d : targetDots) {
                // A squared distance below 1e-6 means within 0.001 blocks, which treats the
                // snapped anchor as the hovered one even with small float drift.
                boolean hovered = snapped != null && d.distanceToSqr(snapped) < 1.0e-6;
                if (hovered) {
                    drawDot(vc, matrices, d, left, up, 0.085f, 255, 200, 40, 255);
                } else {
                    drawDot(vc, matrices, d, left, up, 0.045f, 255, 255, 255, 170);
                }
            }
        }

        if (pendingStart != null) {
            drawDot(vc, matrices, pendingStart, left, up, 0.085f, 90, 255, 120, 255);
        }
    }

    /**
     * size is a half-extent along each camera axis, so a size of 0.045 gives a dot 0.09 blocks
     * across. The corners are visited in order around the square so the four vertices form one
     * quad.
     */
    private static void drawDot(VertexConsumer vc, PoseStack matrices, Vec3 p,
            Vector3fc left, Vector3fc up, float size, int r, int g, int b, int a) {
        float hx = left.x() * size, hy = left.y() * size, hz = left.z() * size;
        float ux = up.x() * size,   uy = up.y() * size,   uz = up.z() * size;
        float cx = (float) p.x, cy = (float) p.y, cz = (float) p.z;

        vc.addVertex(matrices.last(), cx - hx - ux, cy - hy - uy, cz - hz - uz).setColor(r, g, b, a);
        vc.addVertex(matrices.last(), cx - hx + ux, cy - hy + uy, cz - hz + uz).setColor(r, g, b, a);
        vc.addVertex(matrices.last(), cx + hx + ux, cy + hy + uy, cz + hz + uz).setColor(r, g, b, a);
        vc.addVertex(matrices.last(), cx + hx - ux, cy + hy - uy, cz + hz - uz).setColor(r, g, b, a);
    }

    /**
     * Places model copies along the curve at a fixed stride. Each copy is oriented toward the next
     * curve point and sits on the curve at the current walk position, which starts offset from the
     * first point so the copies are centred. The copies are drawn in the cutout layer with the
     * level's cardinal shading.
     */
    private static void renderModelPreview(PoseStack matrices, DecoBuffers.Immediate bufferSource,
            List<Vec3> curvePoints, ChainType chainType,
            boolean pathClear, Vec3 entityPos) {
        RenderType entityLayer = DecoBlockRenderTypes.cutout(BLOCK_ATLAS);
        VertexConsumer vc = bufferSource.getBuffer(entityLayer);

        // Emissive chains render at full brightness; others at full sky light only.
        int packedLight = chainType.lighting > 0
                ? 15728880
                : 15728640;

        // Each model is 1 block long but the stride is 0.95, so neighbouring models overlap by
        // 0.05 and leave no visible gaps.
        final double MODEL_LENGTH = 1.0;
        final double SEGMENT_LENGTH = MODEL_LENGTH * 0.95;
        final double SOLVED_PATH_LENGTH = MODEL_LENGTH;
        int alpha = pathClear ? 180 : 100;

        // The curve's length is the sum of its straight pieces; it sets the segment count and the
        // centring offset.
        double totalCurveLength = 0;
        for (int i = 0; i < curvePoints.size() - 1; i++) {
            Vec3 a = curvePoints.get(i);
            Vec3 b = curvePoints.get(i + 1);
            double dx = b.x - a.x, dy = b.y - a.y, dz = b.z - a.z;
            totalCurveLength += Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        // Center the segments along the curve.
        int segCount = Math.max(1, (int) Math.floor(totalCurveLength / SEGMENT_LENGTH));
        double visualCoverage = (segCount - 1) * SEGMENT_LENGTH + SOLVED_PATH_LENGTH;
        double startOffset = Math.max(0.0, (totalCurveLength - visualCoverage) * 0.5);

        double dirX, dirY, dirZ;
        double curX, curY, curZ;

        int curveIndex = 0;
        Vec3 startPt = curvePoints.get(0);
        curX = startPt.x;
        curY = startPt.y;
        curZ = startPt.z;

        // Skip offset
        double toSkip = startOffset;
        // Whole pieces shorter than the remaining skip are consumed; the last one is interpolated,
        // so the walk can start partway along a piece.
        while (toSkip > 0 && curveIndex < curvePoints.size() - 1) {
            Vec3 nextPt = curvePoints.get(curveIndex + 1);
            double segDx = nextPt.x - curX, segDy = nextPt.y - curY, segDz = nextPt.z - curZ;
            double segLen = Math.sqrt(segDx * segDx + segDy * segDy + segDz * segDz);
            if (segLen <= toSkip) {
                toSkip -= segLen;
                curX = nextPt.x;
                curY = nextPt.y;
                curZ = nextPt.z;
                curveIndex++;
            } else {
                double inv = 1.0 / segLen;
                curX += segDx * inv * toSkip;
                curY += segDy * inv * toSkip;
                curZ += segDz * inv * toSkip;
                toSkip = 0;
            }
        }

        int segIndex = 0;
        // Each iteration places one model at the current position, then walks SEGMENT_LENGTH
        // further along the polyline.
        while (segIndex < segCount && curveIndex < curvePoints.size() - 1) {
            Vec3 nextCurvePoint = curvePoints.get(curveIndex + 1);
            double dx = nextCurvePoint.x - curX;
            double dy = nextCurvePoint.y - curY;
            double dz = nextCurvePoint.z - curZ;
            double distToNext = Math.sqrt(dx * dx + dy * dy + dz * dz);

            // Near-zero pieces are stepped over so the division below never uses a tiny length.
            if (distToNext < 0.001) {
                curveIndex++;
                continue;
            }

            double invDist = 1.0 / distToNext;
            dirX = dx * invDist;
            dirY = dy * invDist;
            dirZ = dz * invDist;

            // The position index and total let the chain type choose a different model and
            // material at each place along the chain.
            String segModelName = chainType.getModelsForPosition(segIndex, segCount);
            String segTex = chainType.getMaterialForPosition(segIndex, segCount);
            AnimatedModelRenderer renderer = ChainConnectionRenderer.getCachedRenderer(segModelName, segTex);
            TextureAtlasSprite sprite = getSprite(segTex);

            // When the renderer or sprite is missing, nothing is drawn, but the stride still
            // advances so the remaining models keep their spacing.
            if (renderer != null && sprite != null) {
                matrices.pushPose();
                matrices.translate(curX, curY, curZ);
                // The direction is a unit vector, so asin of its y is the pitch. Example:
                // direction (1,0,0) gives yaw 0 and pitch 0, leaving the model unrotated, while
                // (0,0,1) gives a yaw of −π/2.
                float pitch = (float) Math.asin(dirY);
                float segYaw = -(float) Math.atan2(dirZ, dirX);
                // Yaw around Y, then pitch around Z.
                matrices.mulPose(Axis.YP.rotation(segYaw));
                matrices.mulPose(Axis.ZP.rotation(pitch));

                renderer.renderShaded(matrices, vc, packedLight, OverlayTexture.NO_OVERLAY, sprite,
                        AnimatedRenderer.cardinalLightingOf(Minecraft.getInstance().level));
                matrices.popPose();
            }

            // Advance stride
            segIndex++;
            double remaining = SEGMENT_LENGTH;
            // Uses the same walk as the skip above: whole pieces are consumed and the last one is
            // interpolated.
            while (remaining > 0 && curveIndex < curvePoints.size() - 1) {
                nextCurvePoint = curvePoints.get(curveIndex + 1);
                dx = nextCurvePoint.x - curX;
                dy = nextCurvePoint.y - curY;
                dz = nextCurvePoint.z - curZ;
                distToNext = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (distToNext <= remaining) {
                    remaining -= distToNext;
                    curX = nextCurvePoint.x;
                    curY = nextCurvePoint.y;
                    curZ = nextCurvePoint.z;
                    curveIndex++;
                } else {
                    invDist = 1.0 / distToNext;
                    curX += dx * invDist * remaining;
                    curY += dy * invDist * remaining;
                    curZ += dz * invDist * remaining;
                    remaining = 0;
                }
            }

            // Once the walk reaches the final curve point, no further model is placed.
            if (curveIndex >= curvePoints.size() - 1)
                break;
        }
    }

    /**
     * Draws one line per curve piece with its normalised direction as the normal. A zero-length
     * piece keeps a zero normal. When blocked, green and blue drop to zero.
     */
    private static void renderLinePreview(PoseStack matrices, DecoBuffers.Immediate bufferSource,
            List<Vec3> curvePoints, boolean pathClear) {
        VertexConsumer buffer = bufferSource.getBuffer(RenderTypes.lines());

        int r = 255;
        int g = pathClear ? 255 : 0;
        int b = pathClear ? 255 : 0;

        for (int i = 0; i < curvePoints.size() - 1; i++) {
            Vec3 from = curvePoints.get(i);
            Vec3 to = curvePoints.get(i + 1);

            float nx = (float) (to.x - from.x);
            float ny = (float) (to.y - from.y);
            float nz = (float) (to.z - from.z);
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (len > 0) {
                nx /= len;
                ny /= len;
                nz /= len;
            }

            buffer.addVertex(matrices.last(), (float) from.x, (float) from.y, (float) from.z)
                    .setColor(r, g, b, 255)
                    .setNormal(matrices.last(), nx, ny, nz)
                    .setLineWidth(2.0f);
            buffer.addVertex(matrices.last(), (float) to.x, (float) to.y, (float) to.z)
                    .setColor(r, g, b, 255)
                    .setNormal(matrices.last(), nx, ny, nz)
                    .setLineWidth(2.0f);
        }
    }

    /**
     * Looks up "decocraft:block/<name>". A sprite from DecoPages wins; otherwise the block atlas
     * is asked, and a missing atlas texture yields null.
     */
    private static TextureAtlasSprite getSprite(String textureName) {
        var mc = Minecraft.getInstance();
        if (mc == null)
            return null;
        TextureAtlas atlas = (TextureAtlas) mc.getTextureManager().getTexture(BLOCK_ATLAS);
        if (atlas == null)
            return null;
        // Prefer the paged sprite; fall back to the block atlas.
        var id = Identifier.fromNamespaceAndPath("decocraft", "block/" + textureName);
        var paged = DecoPages.sprite(id);
        return paged != null ? paged : atlas.getSprite(id);
    }
}
