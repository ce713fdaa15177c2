/*
 * Replaces the first SpriteResourceLoader local stored in SpriteLoader.loadAndStitch with a
 * wrapper, building a fresh flipbook index from ModuleBlocks.MAT_TO_ENTRY on each call. A
 * decocraft block sprite with an entry has its image read here and returned as animated
 * SpriteContents. Every other sprite, and any flipbook sprite whose loading throws, goes to the
 * original loader.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Flipbook textures are stored as vertical strips of frames. This wraps the sprite loader of
 * 'loadAndStitch' so decocraft block sprites with a flipbook entry are loaded as animated sprites,
 * with the frame height and timing taken from the flipbook entry.
 */
@Mixin(SpriteLoader.class)
public class SpriteLoaderMixin {
	@ModifyVariable(require=0, method = "loadAndStitch", at = @At("STORE"), ordinal=0)
	private SpriteResourceLoader decocraft$wrapSpriteLoader(SpriteResourceLoader original) {
		// Flipbooks by texture name, also under the entry's material name.
		Map<String, JsonContainer.FlipBook> flipbookMap = new HashMap<>();
		// Only entries with a positive frametime are kept, so a zero or negative frametime loads
		// as a plain sprite.
		for (var me : ModuleBlocks.MAT_TO_ENTRY.entrySet()) {
			JsonContainer.Entry entry = me.getValue();
			if (entry.flipbook != null && entry.flipbook.frametime > 0) {
				flipbookMap.put(me.getKey(), entry.flipbook);
				if (entry.material != null && !entry.material.equals(me.getKey())) {
					flipbookMap.put(entry.material, entry.flipbook);
				}
			}
		}
		return (spriteLocation, resource) -> {
			// Example: decocraft:block/glass passes this test, while minecraft:block/glass and
			// decocraft:item/glass go straight to the original loader.
			if (spriteLocation != null && "decocraft".equals(spriteLocation.getNamespace()) && spriteLocation.getPath().startsWith("block/")) {
				// The lookup key is the alias base of the texture name.
				String textureName = DecoUnlitSprites.base(spriteLocation.getPath().substring("block/".length()));
				JsonContainer.FlipBook flipbook = flipbookMap.get(textureName);
				if (flipbook != null) {
					NativeImage image = null;
					try {
						// The stream is closed before the image is used. The image stays open and
						// passes to SpriteContents on success.
						try (InputStream is = resource.open()) {
							image = NativeImage.read(is);
						}
						// Example: a 16 by 64 strip with images = 4 gives frames 16 high. An
						// images value of zero throws here and falls back through the catch.
						int frameHeight = image.getHeight() / flipbook.images;
						AnimationMetadataSection animation = new AnimationMetadataSection(Optional.empty(), Optional.empty(),
								Optional.of(frameHeight), flipbook.frametime, flipbook.blend);
						FrameSize frameSize = animation.calculateFrameSize(image.getWidth(), image.getHeight());
						return new SpriteContents(spriteLocation, frameSize, image, Optional.of(animation), List.of(), Optional.empty());
					} catch (Exception e) {
						// On failure only the image read here is closed, and the original loader
						// then opens the resource again.
						if (image != null) image.close();
					}
				}
			}
			return original.loadSprite(spriteLocation, resource);
		};
	}
}
