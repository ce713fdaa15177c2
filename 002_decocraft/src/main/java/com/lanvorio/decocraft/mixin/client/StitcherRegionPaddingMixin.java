/*
 * The counterpart of StitcherPaddingMixin: when a packed region hands its sprite to the loader, a
 * sprite the texture pages carry is given a padding of 0, so its atlas UVs start at its origin.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.pages.DecoPages;

import net.minecraft.client.renderer.texture.Stitcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Zero padding on the regions of sprites the pages carry. */
@Mixin(Stitcher.Region.class)
public abstract class StitcherRegionPaddingMixin {
    @ModifyArg(method = "walk", index = 3, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/texture/Stitcher$SpriteLoader;load(Lnet/minecraft/client/renderer/texture/Stitcher$Entry;III)V"))
    private int decocraft$noPadding(Stitcher.Entry entry, int x, int y, int padding) {
        return DecoPages.covers(entry.name()) ? 0 : padding;
    }
}
