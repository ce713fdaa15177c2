// Stand-in for Minecraft's SpriteLoader: lays out sprites into an atlas.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import net.minecraft.resources.Identifier;

public class SpriteLoader {
    public record Preparations(int width, int height, int mipLevel, TextureAtlasSprite missing, Map<Identifier, TextureAtlasSprite> regions) {
    }
}
