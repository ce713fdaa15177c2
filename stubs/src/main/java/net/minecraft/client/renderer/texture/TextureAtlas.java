// Stand-in for Minecraft's TextureAtlas: the sprites of one atlas by name, replaced on each upload.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    private final Identifier location;
    private Map<Identifier, TextureAtlasSprite> texturesByName = Map.of();
    /** What the last upload held (none at first); the host's reload uploads it again, as it stitches no atlas. */
    public SpriteLoader.Preparations uploaded = new SpriteLoader.Preparations(16, 16, Map.of());

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    public Identifier location() {
        return location;
    }

    public void upload(SpriteLoader.Preparations preparations) {
        texturesByName = Map.copyOf(preparations.regions());
        uploaded = preparations;
    }

    /** The sprite of that name; the atlas's missing-texture sprite when it has none and holds one (the game's atlases always do). */
    public TextureAtlasSprite getSprite(Identifier name) {
        TextureAtlasSprite sprite = texturesByName.get(name);
        return sprite != null ? sprite : texturesByName.get(MissingTextureAtlasSprite.getLocation());
    }
}
