/*
 * Draws the particle emitters of non-animated decoration blocks listed by the static particle
 * index, then note, vehicle and world particles, all through one immediate buffer. That buffer is
 * flushed before the GPU particles are drawn. Each position must pass a distance check, a frustum
 * check and block checks before its emitters are fetched or created. A per-position negative cache
 * records models that produced no emitters, so they are not rebuilt every frame.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.client.music.NoteParticles;
import com.lanvorio.decocraft.client.particles.DecoGpuParticles;
import com.lanvorio.decocraft.client.particles.ParticleEmitterManager;
import com.lanvorio.decocraft.client.particles.SnowstormEmitter;
import com.lanvorio.decocraft.client.particles.SnowstormParticleRenderer;
import com.lanvorio.decocraft.client.particles.StaticParticleIndex;
import com.lanvorio.decocraft.client.particles.VehicleParticles;
import com.lanvorio.decocraft.client.particles.WorldParticles;
import com.lanvorio.decocraft.client.render.animated.AnimatedRenderer;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the particle emitters of static (non-animated) decoration blocks, followed by note,
 * vehicle and world particles and the GPU particles.
 */
@Environment(EnvType.CLIENT)
public class StaticParticleRenderer {

    /** Max distance² for particle rendering. */
    private static final int RENDER_DISTANCE_SQ = 64 * 64;

    //Negative cache: positions whose model produced no emitters, with the name of that model.
    private static final Map<BlockPos, String> failedBlockModels = new HashMap<>();

    public static void renderStaticParticles(LevelRenderContext context) {
        Minecraft client = Minecraft.getInstance();
        // Without a level or player nothing is drawn, including the note, vehicle, world and GPU
        // particles.
        if (client.level == null || client.player == null) return;

        PoseStack matrices = context.poseStack();
        Camera cam = context.gameRenderer().mainCamera();
        Vec3 cameraPos = cam.position();
        Frustum frustum = cam.getCullFrustum();
        DecoBuffers.Immediate immediate = DecoBuffers.immediate();
        for (BlockPos pos : StaticParticleIndex.positions()) {
            //Cheap early-out: skip distant decorations before any block state or model lookup.
            double dx = pos.getX() + 0.5 - cameraPos.x;
            double dy = pos.getY() + 0.5 - cameraPos.y;
            double dz = pos.getZ() + 0.5 - cameraPos.z;
            // The check measures from the block centre against 64 * 64 = 4096: a block 70 away
            // along x gives 4900 and is skipped, while one 60 away gives 3600 and continues.
            if (dx * dx + dy * dy + dz * dz > RENDER_DISTANCE_SQ) continue;

            //Generous frustum cull (the model can overhang its block pos) before any block/state lookup.
            if (!frustum.isVisible(new AABB(pos.getX() - 8, pos.getY() - 4, pos.getZ() - 8,
                    pos.getX() + 9, pos.getY() + 17, pos.getZ() + 9))) continue;

            BlockState state = client.level.getBlockState(pos);
            // Indexed positions that no longer hold a decoration block are skipped without
            // touching the caches.
            if (!(state.getBlock() instanceof DecocraftBlock db)) continue;
            //Animated decorations and models without locators are skipped here.
            if (Objects.equals(db.meta.type, "animated")) continue;
            if (db.model == null || db.model.locators == null || db.model.locators.isEmpty()) continue;

            Direction facing = Direction.NORTH;
            // Blocks without a horizontal facing property use NORTH to orient their emitters.
            if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            }

            //Skip decorations whose model already failed, unless the model changed - then retry with the new one.
            String modelName = db.meta.model;
            String failedModel = failedBlockModels.get(pos);
            if (failedModel != null && failedModel.equals(modelName)) continue;
            // The model name has changed, so the stale entry and any emitters cached for this
            // position are dropped, making getOrCreateEmitters build from the current model rather
            // than return the old set.
            if (failedModel != null) {
                failedBlockModels.remove(pos);
                ParticleEmitterManager.removeEmitters(pos);
            }

            Map<String, SnowstormEmitter> emitters = ParticleEmitterManager.getOrCreateEmitters(
                    pos, db.model, facing, AnimatedRenderer.entryScale(db.meta));
            // A null map and an empty map count alike; the position is then skipped on every frame
            // until its model name changes.
            if (emitters == null || emitters.isEmpty()) {
                //Remember the failure for this model.
                failedBlockModels.put(pos, modelName);
                continue;
            }

            int packedLight = LightCoordsUtil.getLightCoords(client.level, pos);
            Vec3 blockWorldPos = Vec3.atCenterOf(pos);

            // The pose moves to the block centre relative to the camera; push and pop keep this
            // translation out of later blocks and the trailing particle groups.
            matrices.pushPose();
            matrices.translate(blockWorldPos.x - cameraPos.x, blockWorldPos.y - cameraPos.y,
                    blockWorldPos.z - cameraPos.z);
            for (var emitterEntry : emitters.entrySet()) {
                SnowstormEmitter emitter = emitterEntry.getValue();
                SnowstormParticleRenderer.render(emitter, matrices, immediate,
                        packedLight, blockWorldPos, cameraPos);
            }
            matrices.popPose();
        }
        // These groups draw whether or not any static emitter rendered, sharing the same pose
        // stack and buffer.
        NoteParticles.render(matrices, immediate, cameraPos);
        VehicleParticles.render(matrices, immediate, cameraPos);
        WorldParticles.render(matrices, immediate, cameraPos);
        // Flushing here submits everything buffered above before the GPU particles draw.
        immediate.endBatch();
        DecoGpuParticles.draw();
    }
}
