/*
 * Rewrites every int constant 12 in GlStateManager's static initializer to Math.max(12, 32), which
 * is 32. With require = 0, the initializer stays unchanged when no such constant is found.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.opengl.GlStateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * The vanilla GL backend hardcodes 12 texture units (GlStateManager). This raises the count to at least 32.
 */
@Mixin(GlStateManager.class)
public abstract class GlTextureUnitsMixin {
    @ModifyConstant(method = "<clinit>", constant = @Constant(intValue = 12), require = 0)
    private static int decocraft$moreTextureUnits(int vanilla) {
        return Math.max(vanilla, 32);
    }
}
