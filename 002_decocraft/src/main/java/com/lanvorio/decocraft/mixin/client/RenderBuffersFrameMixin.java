/*
 * Calls DecoBuffers.endFrame at the head of RenderBuffers.endFrame, so our buffers end their frame
 * before vanilla's own end-of-frame work, each time that method runs.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.render.DecoBuffers;

import net.minecraft.client.renderer.RenderBuffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Once per frame, at the start of vanilla's endFrame: lets DecoBuffers end its frame too.
 */
@Mixin(RenderBuffers.class)
public abstract class RenderBuffersFrameMixin {
    @Inject(method = "endFrame", at = @At("HEAD"))
    private void decocraft$endFrame(CallbackInfo ci) {
        DecoBuffers.endFrame();
    }
}
