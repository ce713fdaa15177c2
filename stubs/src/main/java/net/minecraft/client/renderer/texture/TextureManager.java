// Stand-in for Minecraft's TextureManager: textures by identifier; the atlases exist from the start.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public TextureManager() {
        register(TextureAtlas.LOCATION_BLOCKS, new TextureAtlas(TextureAtlas.LOCATION_BLOCKS));
        register(TextureAtlas.LOCATION_PARTICLES, new TextureAtlas(TextureAtlas.LOCATION_PARTICLES));
    }

    /** An unknown id gets a blank texture of its own, as the game loads one from resources. */
    public AbstractTexture getTexture(Identifier id) {
        return textures.computeIfAbsent(id, k -> new DynamicTexture(k::toString, new com.mojang.blaze3d.platform.NativeImage(16, 16, false)));
    }

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }
}
