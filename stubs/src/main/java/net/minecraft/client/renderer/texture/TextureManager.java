// Stand-in for Minecraft's TextureManager: the registered textures by id (an absent id gives null; the game would load it).
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new ConcurrentHashMap<>();

    public void register(Identifier path, AbstractTexture texture) {
        byPath.put(path, texture);
    }

    public AbstractTexture getTexture(Identifier path) {
        return byPath.get(path);
    }

    /** Drops the texture of that id and closes it. */
    public void release(Identifier path) {
        AbstractTexture texture = byPath.remove(path);
        if (texture != null) texture.close();
    }
}
