// Stand-in for Minecraft's AtlasManager: the atlases by id.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    /** Each atlas is made on first use holding only the missing-texture sprite (16 x 16). */
    public TextureAtlas getAtlasOrThrow(Identifier id) {
        // An unknown id makes a new atlas here; the game's manager throws instead.
        return atlases.computeIfAbsent(id, AtlasManager::withMissingSprite);
    }

    private static TextureAtlas withMissingSprite(Identifier id) {
        TextureAtlas atlas = new TextureAtlas(id);
        Identifier missing = net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.getLocation();
        atlas.upload(new net.minecraft.client.renderer.texture.SpriteLoader.Preparations(16, 16, java.util.Map.of(missing,
                new net.minecraft.client.renderer.texture.TextureAtlasSprite(id, new net.minecraft.client.renderer.texture.SpriteContents(missing,
                        new net.minecraft.client.resources.metadata.animation.FrameSize(16, 16), new com.mojang.blaze3d.platform.NativeImage(16, 16, false)), 16, 16, 0, 0, 0) {})));
        return atlas;
    }
}
