/*
 * The terrain depth pre-pass. When DecoDepthPrepass applies, the opaque layer group is drawn twice
 * in place of once: first in DEPTH mode (depth only), then in SHADE mode (shaded where the depth
 * matches), each layer's pipeline swapped by DecoDepthPrepass.pipelineFor. A failure turns the
 * pre-pass off for the session and the group is drawn the vanilla way.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.lanvorio.decocraft.client.pbr.DecoDepthPrepass;

import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Draws opaque terrain as a depth pass and then a shade pass. */
@Mixin(ChunkSectionsToRender.class)
public abstract class ChunkSectionsToRenderMixin {
    @Shadow public abstract void renderGroup(ChunkSectionLayerGroup group, GpuSampler sampler);

    @Inject(method = "renderGroup", at = @At("HEAD"), cancellable = true)
    private void decocraft$prepass(ChunkSectionLayerGroup group, GpuSampler sampler, CallbackInfo ci) {
        // The two nested calls come back here with the mode set and draw normally.
        if (group != ChunkSectionLayerGroup.OPAQUE || DecoDepthPrepass.mode != DecoDepthPrepass.OFF || !DecoDepthPrepass.applies()) return;
        try {
            DecoDepthPrepass.mode = DecoDepthPrepass.DEPTH;
            renderGroup(group, sampler);
            DecoDepthPrepass.mode = DecoDepthPrepass.SHADE;
            renderGroup(group, sampler);
            DecoDepthPrepass.mode = DecoDepthPrepass.OFF;
            ci.cancel();
        } catch (RuntimeException e) {
            DecoDepthPrepass.fail(e);
        }
    }

    @ModifyExpressionValue(method = "renderGroup", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/chunk/ChunkSectionLayer;pipeline()Lcom/mojang/blaze3d/pipeline/RenderPipeline;"))
    private RenderPipeline decocraft$prepassPipeline(RenderPipeline vanilla) {
        return DecoDepthPrepass.pipelineFor(vanilla);
    }
}
