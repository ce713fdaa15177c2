/*
 * Ends the batch of DecoBuffers' immediate buffer once each prepared frame has run its translucent
 * features.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.render.DecoBuffers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws our immediate buffer at the end of each prepared frame's translucent pass, so our entries are
 * flushed together with the translucent features.
 */
@Mixin(targets = "net.minecraft.client.renderer.feature.FeatureRenderDispatcher$PreparedFrame")
public abstract class FeatureFrameFlushMixin {
    /**
     * With require = 1, the mixin fails to apply if executeTranslucent is missing, instead of
     * quietly doing nothing.
     */
    @Inject(method = "executeTranslucent", at = @At("TAIL"), require = 1)
    private void decocraft$drawOurImmediate(CallbackInfo ci) {
        DecoBuffers.immediate().endBatch();
    }
}
