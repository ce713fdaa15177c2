/*
 * Brackets GameRenderer.renderLevel with the bloom frame: beginFrame before the level is drawn
 * (it also ticks the profiler and rebuilds the model boxes), endFrame after the hand, the last
 * thing renderLevel draws, so held emitters get their own composite. When the game closes its
 * renderer, the PBR targets, atlases, buffers and data textures are released with it (their close
 * methods had no caller).
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.pbr.DecoBloom;
import com.lanvorio.decocraft.client.pbr.DecoHaloVolumes;
import com.lanvorio.decocraft.client.pbr.DecoMaterialAtlas;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;
import com.lanvorio.decocraft.client.pbr.DecoPbrSettings;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Per-frame begin and end of the PBR bloom. */
@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void decocraft$beginFrame(CallbackInfo ci) {
        DecoBloom.beginFrame();
    }

    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void decocraft$endFrame(CallbackInfo ci) {
        DecoBloom.endFrame();
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void decocraft$close(CallbackInfo ci) {
        DecoBloom.close();
        DecoMaterialAtlas.close();
        DecoModelBoxes.close();
        DecoPbrSettings.close();
        DecoHaloVolumes.close();
    }
}
