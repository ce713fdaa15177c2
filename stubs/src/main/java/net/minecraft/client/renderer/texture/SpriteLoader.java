// Stand-in for Minecraft's SpriteLoader: loads an atlas's sprites from its sources and lays them out (in one row; the game packs them with its Stitcher).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader;
import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceList;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class SpriteLoader {
    private final Identifier location;

    private SpriteLoader(Identifier location) {
        this.location = location;
    }

    public static SpriteLoader create(TextureAtlas atlas) {
        return new SpriteLoader(atlas.location());
    }

    /** The sprites of the atlas described at atlasInfo; an image that cannot be read is left out. */
    public Preparations loadAndStitch(ResourceManager manager, Identifier atlasInfo) {
        SpriteResourceLoader loader = (id, resource) -> {
            try (InputStream in = resource.open()) {
                NativeImage image = NativeImage.read(in);
                return new SpriteContents(id, new FrameSize(image.getWidth(), image.getHeight()), image);
            } catch (IOException e) {
                // An unreadable image yields null and is skipped without a message; the game logs
                // the failure.
                return null;
            }
        };
        List<SpriteContents> sprites = new ArrayList<>();
        for (SpriteSource.DiscardableLoader sprite : SpriteSourceList.load(manager, atlasInfo).list(manager).values()) {
            SpriteContents contents = sprite.get(loader);
            if (contents != null) sprites.add(contents);
        }
        int width = Math.max(1, sprites.stream().mapToInt(SpriteContents::width).sum());
        int height = Math.max(1, sprites.stream().mapToInt(SpriteContents::height).max().orElse(1));
        Map<Identifier, TextureAtlasSprite> regions = new HashMap<>();
        int x = 0;
        for (SpriteContents contents : sprites) {
            regions.put(contents.name(), new TextureAtlasSprite(location, contents, width, height, x, 0, 0));
            x += contents.width();
        }
        // Unlike the game, no missing-texture sprite is added, so an atlas built from this may
        // have no fallback for getSprite.
        return new Preparations(width, height, regions);
    }

    public record Preparations(int width, int height, Map<Identifier, TextureAtlasSprite> regions) {
    }
}
