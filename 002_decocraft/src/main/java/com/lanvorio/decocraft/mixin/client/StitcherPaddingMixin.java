/*
 * With texture pages on, a sprite the pages carry keeps only a 16x16 thumbnail on the block atlas
 * (the pages hold the texture itself); the stitcher reserves no padding around it, so the
 * thumbnails pack tightly.
 * The tree shows no other use of these padding mixins; this is the plainest reading.
 * StitcherRegionPaddingMixin gives such a sprite a padding of 0 to match.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.pages.DecoPages;

import net.minecraft.client.renderer.texture.Stitcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** No atlas padding for sprites the pages carry. */
@Mixin(Stitcher.class)
public abstract class StitcherPaddingMixin {
    @ModifyArg(method = "registerSprite", index = 1, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/texture/Stitcher$Holder;<init>(Lnet/minecraft/client/renderer/texture/Stitcher$Entry;I)V"))
    private int decocraft$noPadding(Stitcher.Entry entry, int padding) {
        return DecoPages.covers(entry.name()) ? 0 : padding;
    }
}
