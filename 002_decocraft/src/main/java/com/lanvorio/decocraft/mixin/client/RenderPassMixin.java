/*
 * Joins the shared PBR bindings and extra outputs to the render pass: a new pass gets the extra
 * colour attachments after its own (only while the output extension is on, as only then do the
 * pipelines declare them), and each draw of one of our pipelines first binds the shared layout,
 * with the pass's Sampler0 as the view being drawn.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lanvorio.decocraft.client.render.DecoBindings;
import com.lanvorio.decocraft.client.render.DecoOutputs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RenderPass.class)
public abstract class RenderPassMixin {
    @Inject(method = "<init>", at = @At("TAIL"))
    private void decocraft$extraOutputs(RenderPassDescriptor descriptor, CallbackInfo ci) {
        if (DecoOutputs.enabled()) DecoOutputs.extraAttachments(descriptor);
    }

    @Inject(method = {"drawIndexed", "drawMultipleIndexed"}, at = @At("HEAD"))
    private void decocraft$bindOurs(CallbackInfo ci) {
        RenderPass pass = (RenderPass) (Object) this;
        if (DecoBindings.ours(pass.pipeline())) {
            DecoBindings.bind(pass, pass.pipeline(), pass.binding("Sampler0") instanceof GpuTextureView view ? view : null);
        }
    }
}
