// Stand-in for Minecraft's TextureAtlas: sprites by name; an unknown name gives the missing sprite.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");

    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();
    private final TextureAtlasSprite missing;

    public TextureAtlas(Identifier location) {
        texture = new GpuTexture(location.toString(), GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST, GpuFormat.RGBA8_UNORM, 16, 16, 1, 1);
        textureView = new GpuTextureView(texture, 0, 1);
        missing = new TextureAtlasSprite(location, new SpriteContents(MissingTextureAtlasSprite.getLocation(), new FrameSize(16, 16), new NativeImage(16, 16, false)), 16, 16, 0, 0, 0) {};
    }

    public void upload(Map<Identifier, TextureAtlasSprite> sprites) {
        this.sprites.clear();
        this.sprites.putAll(sprites);
    }

    public TextureAtlasSprite getSprite(Identifier name) { return sprites.getOrDefault(name, missing); }
}
