/*
 * A TextureAtlasSprite cast to this interface yields its private padding field: the border the
 * stitcher left around the sprite's contents, inside the sprite's x and y origin.
 */
package com.lanvorio.decocraft.mixin.client;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a sprite's padding in its atlas. */
@Mixin(TextureAtlasSprite.class)
public interface TextureAtlasSpriteAccessor {
    @Accessor("padding")
    int decocraft$padding();
}
