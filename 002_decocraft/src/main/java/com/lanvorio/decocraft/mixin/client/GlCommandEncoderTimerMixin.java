/*
 * Brackets GL render passes with DecoGpuTimer calls. It begins with the descriptor's label before
 * createRenderPass runs, ends after submitRenderPass finishes, and marks the frame before a
 * texture is presented. DecoGpuTimer thus sees a begin per created pass, an end per submitted pass
 * and a present at each frame boundary.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lanvorio.decocraft.client.pbr.DecoGpuTimer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * GPU timing: createRenderPass opens a timed pass, submitRenderPass closes it and presentTexture
 * (the frame's last touch) marks the end of the frame.
 * <p>
 * Not (require = 1): where these targets are missing or differ, the timing is simply skipped.
 */
@Mixin(targets = "com.mojang.blaze3d.opengl.GlCommandEncoder")
public abstract class GlCommandEncoderTimerMixin {
    /**
     * At HEAD, the label is handed over before the pass exists, and the returned pass is never
     * inspected.
     */
    @Inject(method = "createRenderPass(Lcom/mojang/blaze3d/systems/RenderPassDescriptor;)Lcom/mojang/blaze3d/systems/RenderPassBackend;",
            at = @At("HEAD"), require = 0)
    private void decocraft$timePassStart(RenderPassDescriptor descriptor,
            CallbackInfoReturnable<?> cir) {
        DecoGpuTimer.begin(descriptor.label());
    }

    /**
     * At TAIL, the end comes after all of submitRenderPass's own work.
     */
    @Inject(method = "submitRenderPass", at = @At("TAIL"), require = 0)
    private void decocraft$timePassEnd(CallbackInfo ci) {
        DecoGpuTimer.end();
    }

    /**
     * Texture, width and height go unused, since only the call itself marks the frame.
     */
    @Inject(method = "presentTexture", at = @At("HEAD"), require = 0)
    private void decocraft$timeFrame(GpuTextureView texture, int width, int height, CallbackInfo ci) {
        DecoGpuTimer.present();
    }
}
