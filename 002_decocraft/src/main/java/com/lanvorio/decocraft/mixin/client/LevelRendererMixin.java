/*
 * Brackets LevelRenderer.renderLevel with the PBR level frame. At the start DecoPbrSettings takes
 * the camera, the sky colour at the camera, the fog colour and the sun angle (no model-view: the
 * level's view is rotation only, which beginLevelFrame derives from the camera). At the end the
 * reflections trace first, since they read the bloom mask draws that bloom's endLevel composite
 * resets, then bloom composites the level's emitters, then the settings close the level frame.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.sugar.Local;
import com.lanvorio.decocraft.client.pbr.DecoBloom;
import com.lanvorio.decocraft.client.pbr.DecoPbrSettings;
import com.lanvorio.decocraft.client.pbr.DecoReflections;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.world.attribute.EnvironmentAttributes;

import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Per-frame begin and end of the PBR level pass. */
@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void decocraft$beginLevel(CallbackInfo ci, @Local(argsOnly = true) Vector4f fogColor) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Camera camera = mc.gameRenderer.mainCamera();
        var attributes = mc.level.environmentAttributes();
        DecoPbrSettings.beginLevelFrame(camera, null, attributes.getValue(EnvironmentAttributes.SKY_COLOR, camera.position()),
                fogColor, (float) Math.toRadians(attributes.getValue(EnvironmentAttributes.SUN_ANGLE, camera.position())));
    }

    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void decocraft$endLevel(CallbackInfo ci) {
        DecoReflections.endLevel();
        DecoBloom.endLevel();
        DecoPbrSettings.endLevelFrame();
    }
}
