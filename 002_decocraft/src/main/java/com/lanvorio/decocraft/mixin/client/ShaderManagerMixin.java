/*
 * Hands every shader source the game reads for a pipeline to DecoShaderPatcher, which rewrites the
 * vanilla programs it knows and returns every other source as it was.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.shaders.ShaderType;
import com.lanvorio.decocraft.client.pbr.DecoShaderPatcher;

import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The shader-source hook of the PBR shading, the texture pages and the GPU skinning. */
@Mixin(ShaderManager.class)
public abstract class ShaderManagerMixin {
    @Inject(method = "getShader", at = @At("RETURN"), cancellable = true)
    private void decocraft$patch(Identifier id, ShaderType type, CallbackInfoReturnable<String> cir) {
        cir.setReturnValue(DecoShaderPatcher.patch(id, type, cir.getReturnValue()));
    }
}
