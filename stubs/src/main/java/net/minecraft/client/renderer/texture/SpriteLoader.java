// Stand-in for Minecraft's SpriteLoader: only its result, the stitched sprites of one atlas.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import net.minecraft.resources.Identifier;

public class SpriteLoader {
    public record Preparations(int width, int height, Map<Identifier, TextureAtlasSprite> regions) {
    }
}
