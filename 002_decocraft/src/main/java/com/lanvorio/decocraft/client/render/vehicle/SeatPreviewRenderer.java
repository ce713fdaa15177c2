/*
 * Shows which seat the player would take. When the crosshair is on a vehicle block, one of its
 * filler blocks or a vehicle entity, the target is asked for the seat under the look, and a
 * light-blue ring is drawn at that seat's world point. The ring is made of thin flat strips turned
 * toward the camera. It uses the see-through text-background render type, so it shows through
 * blocks.
 */
package com.lanvorio.decocraft.client.render.vehicle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.common.blocks.DecoFillerBlock;
import com.lanvorio.decocraft.common.blocks.DecoVehicleBlock;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SeatPreviewRenderer {
    /**
     * Half the strip width in blocks: each strip is 0.024 blocks wide in world space, so it gets
     * thinner on screen with distance.
     */
    private static final float EDGE = 0.012F;

    private SeatPreviewRenderer() {}

    public static void render(LevelRenderContext context) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) return;
        // No preview while crouching or while already riding something.
        if (player.isCrouching() || player.isPassenger()) return;

        HitResult hit = mc.hitResult;
        if (hit == null) return;

        Vec3 preview = null;
        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockHitResult block = (BlockHitResult) hit;
            BlockPos pos = block.getBlockPos();
            BlockState state = mc.level.getBlockState(pos);
            if (state.getBlock() instanceof DecoFillerBlock) {
                // Filler blocks redirect to their master, so looking at any part of a multi-block
                // vehicle previews its seat.
                pos = DecoFillerBlock.masterOf(state, pos);
                state = mc.level.getBlockState(pos);
            }
            if (state.getBlock() instanceof DecoVehicleBlock db) {
                int seat = db.seatFor(state, mc.level, pos, player, block.getLocation());
                // A negative seat means there is no seat under the look, and nothing is drawn.
                if (seat >= 0) preview = db.seatWorld(state, mc.level, pos, seat);
            }
        } else if (hit.getType() == HitResult.Type.ENTITY && ((EntityHitResult) hit).getEntity() instanceof DecoVehicleEntity v) {
            int seat = v.seatAlongLook(player, hit.getLocation());
            if (seat >= 0) preview = v.seatWorld(seat);
        }
        if (preview == null) return;

        Vec3 camera = context.gameRenderer().mainCamera().position();
        PoseStack poseStack = context.poseStack();
        poseStack.pushPose();
        // After this translate the ring's coordinates are offsets from the seat point.
        poseStack.translate(preview.x - camera.x, preview.y - camera.y, preview.z - camera.z);

        DecoBuffers.Immediate buffers = DecoBuffers.immediate();
        var type = RenderTypes.textBackgroundSeeThrough();
        var buffer = buffers.getBuffer(type);
        // toEye runs from the seat to the camera in the same local frame as the ring points, which
        // is the frame edge needs for its facing.
        Vec3 toEye = new Vec3(camera.x - preview.x, camera.y - preview.y, camera.z - preview.z);

        // A flat ring just above the seat point.
        ring(poseStack, buffer, toEye, 0.03F, 0.2F);

        buffers.endBatch(type);
        poseStack.popPose();
    }

    // A horizontal circle at height y, drawn as camera-facing strips.
    private static void ring(PoseStack pose, VertexConsumer buffer, Vec3 toEye, float y, float radius) {
        // 20 segments of 18 degrees each. Segment 0 with radius 0.2 and y 0.03 runs from (0.2,
        // 0.03, 0) to about (0.190, 0.03, 0.062).
        final int steps = 20;
        for (int k = 0; k < steps; k++) {
            double t0 = Math.PI * 2.0 * k / steps;
            double t1 = Math.PI * 2.0 * (k + 1) / steps;
            edge(pose, buffer, toEye, (float) (Math.cos(t0) * radius), y, (float) (Math.sin(t0) * radius),
                 (float) (Math.cos(t1) * radius), y, (float) (Math.sin(t1) * radius));
        }
    }

    /**
     * Draws the 12 edges of an axis-aligned box: four on the bottom face, four on the top face and
     * four vertical.
     */
    private static void box(PoseStack pose, VertexConsumer buffer, Vec3 toEye,
                            float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        edge(pose, buffer, toEye, minX, minY, minZ, maxX, minY, minZ);
        edge(pose, buffer, toEye, maxX, minY, minZ, maxX, minY, maxZ);
        edge(pose, buffer, toEye, maxX, minY, maxZ, minX, minY, maxZ);
        edge(pose, buffer, toEye, minX, minY, maxZ, minX, minY, minZ);
        edge(pose, buffer, toEye, minX, maxY, minZ, maxX, maxY, minZ);
        edge(pose, buffer, toEye, maxX, maxY, minZ, maxX, maxY, maxZ);
        edge(pose, buffer, toEye, maxX, maxY, maxZ, minX, maxY, maxZ);
        edge(pose, buffer, toEye, minX, maxY, maxZ, minX, maxY, minZ);
        edge(pose, buffer, toEye, minX, minY, minZ, minX, maxY, minZ);
        edge(pose, buffer, toEye, maxX, minY, minZ, maxX, maxY, minZ);
        edge(pose, buffer, toEye, maxX, minY, maxZ, maxX, maxY, maxZ);
        edge(pose, buffer, toEye, minX, minY, maxZ, minX, maxY, maxZ);
    }

    // A quad of width 2 * EDGE along the segment, widened perpendicular to the segment and the view direction.
    private static void edge(PoseStack pose, VertexConsumer buffer, Vec3 toEye,
                             float rx1, float ry1, float rz1, float rx2, float ry2, float rz2) {
        Vec3 pa = new Vec3(rx1, ry1, rz1);
        Vec3 pb = new Vec3(rx2, ry2, rz2);
        Vec3 dir = pb.subtract(pa);
        // side is perpendicular both to the segment and to the line from its midpoint to the eye,
        // so the quad lies flat toward the camera.
        Vec3 side = dir.cross(toEye.subtract(pa.add(pb).scale(0.5)));
        // When the segment points straight at the eye the cross product is nearly zero, so
        // crossing with up gives a horizontal width instead.
        if (side.lengthSqr() < 1.0E-8) side = dir.cross(new Vec3(0, 1, 0));
        side = side.normalize().scale(EDGE);
        // The four corners go around the quad in order: both ends on one side, then both ends on
        // the other.
        vertex(pose, buffer, pa.add(side));
        vertex(pose, buffer, pb.add(side));
        vertex(pose, buffer, pb.subtract(side));
        vertex(pose, buffer, pa.subtract(side));
    }

    private static void vertex(PoseStack pose, VertexConsumer buffer, Vec3 point) {
        // A fixed light blue at alpha 200 with full block and sky light, so the ring ignores the
        // world's lighting.
        buffer.addVertex(pose.last(), (float) point.x, (float) point.y, (float) point.z)
                .setColor(120, 220, 255, 200)
                .setLight(LightCoordsUtil.pack(15, 15));
    }
}
