/*
 * Feeds the page thumbnails into the atlas being built: it first removes every sprite DecoPages
 * reports as covered, then adds one 16x16 sprite per entry of DecoPages.thumbnails(), built from
 * that entry's texel array.
 */
package com.lanvorio.decocraft.client.pages;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.serialization.MapCodec;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Adds the page thumbnails to the atlas as 16x16 sprites.
 */
@Environment(EnvType.CLIENT)
public final class DecoPageSource implements SpriteSource {

    /**
     * Each thumbnail array holds THUMB * THUMB values in row-major order.
     */
    private static final int THUMB = 16;

    @Override
    public void run(ResourceManager resources, Output output) {
        // drop whatever sprites the pages cover before adding their thumbnails
        output.removeAll(DecoPages::covers);
        for (var thumb : DecoPages.thumbnails().entrySet()) {
            var id = thumb.getKey();
            var texels = thumb.getValue();
            // build the sprite from the thumbnail's texels
            output.add(id, loader -> {
                var image = new NativeImage(THUMB, THUMB, false);
                for (int y = 0; y < THUMB; y++) {
                    for (int x = 0; x < THUMB; x++) {
                        // Row-major index; e.g. x 3, y 2 reads texel 35.
                        image.setPixel(x, y, texels[y * THUMB + x]);
                    }
                }
                return new SpriteContents(id, new FrameSize(THUMB, THUMB), image);
            });
        }
    }

    @Override
    public MapCodec<? extends SpriteSource> codec() {
        // The unit codec stores no fields and always yields this same instance.
        return MapCodec.unit(this);
    }
}
