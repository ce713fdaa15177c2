/*
 * Hands every projection matrix the game puts into a ProjectionMatrixBuffer to DecoPbrSettings.
 * The level's projection is set just before the level renders, so it is the last one captured when
 * the level frame begins; DecoPbrSettings copies the matrix.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.pbr.DecoPbrSettings;

import net.minecraft.client.renderer.ProjectionMatrixBuffer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Captures the projection for the PBR settings. */
@Mixin(ProjectionMatrixBuffer.class)
public abstract class ProjectionMatrixBufferMixin {
    @Inject(method = "getBuffer", at = @At("HEAD"), require = 0)
    private void decocraft$captureProjection(Matrix4f projection, CallbackInfoReturnable<?> cir) {
        DecoPbrSettings.captureProjection(projection);
    }
}
