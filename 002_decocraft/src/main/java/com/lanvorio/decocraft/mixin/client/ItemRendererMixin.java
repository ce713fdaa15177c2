/*
 * Hands the quads of an item drawn in the GUI to DecoGuiItems, so block items from the translucent
 * or cutout item sheet are drawn with the soft item render types. Other display contexts keep
 * their quads.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.sugar.Local;
import com.lanvorio.decocraft.client.render.DecoGuiItems;

import java.util.List;

import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ItemRenderer.class)
public abstract class ItemRendererMixin {
    @ModifyVariable(method = "renderItem", at = @At("HEAD"), argsOnly = true)
    private static List<BakedQuad> decocraft$softGuiItems(List<BakedQuad> quads, @Local(argsOnly = true) ItemDisplayContext context) {
        return context == ItemDisplayContext.GUI ? DecoGuiItems.soft(quads) : quads;
    }
}
