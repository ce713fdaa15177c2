/*
 * Registers each animation state a sprite creates with DecoSpriteFrames, under the sprite's name,
 * so the PBR maps can follow the sprite's current frame.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.pbr.DecoSpriteFrames;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tracks the animation states of animated sprites. */
@Mixin(SpriteContents.class)
public abstract class SpriteContentsMixin {
    @Inject(method = "createAnimationState", at = @At("RETURN"))
    private void decocraft$track(CallbackInfoReturnable<SpriteContents.AnimationState> cir) {
        // Still sprites have no state.
        if (cir.getReturnValue() != null) DecoSpriteFrames.register(cir.getReturnValue(), (SpriteContents) (Object) this);
    }
}
