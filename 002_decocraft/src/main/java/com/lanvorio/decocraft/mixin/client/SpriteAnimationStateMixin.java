/*
 * Reports an animated sprite's frame to DecoSpriteFrames after each tick of its animation state;
 * DecoSpriteFrames ignores a tick that leaves the frame as it was.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.pbr.DecoSpriteFrames;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Follows the frames of animated sprites. */
@Mixin(SpriteContents.AnimationState.class)
public abstract class SpriteAnimationStateMixin {
    @Shadow private int frame;

    @Inject(method = "tick", at = @At("TAIL"))
    private void decocraft$frame(CallbackInfo ci) {
        DecoSpriteFrames.onTick((SpriteContents.AnimationState) (Object) this, frame);
    }
}
