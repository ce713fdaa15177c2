// Stand-in for Minecraft's SpriteContents: a sprite's name, frame size and image, with its animation if any.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;

public class SpriteContents implements AutoCloseable {
    private final Identifier name;
    private final int width, height;
    private final NativeImage originalImage;
    private final Optional<AnimationMetadataSection> animation;

    public SpriteContents(Identifier name, FrameSize frameSize, NativeImage image) {
        this(name, frameSize, image, Optional.empty(), List.of(), Optional.empty());
    }

    public SpriteContents(Identifier name, FrameSize frameSize, NativeImage image, Optional<AnimationMetadataSection> animation,
                          List<?> additionalMetadata, Optional<?> textureMetadata) {
        this.name = name;
        this.width = frameSize.width();
        this.height = frameSize.height();
        this.originalImage = image;
        this.animation = animation;
    }

    public Identifier name() { return name; }
    public int width() { return width; }
    public int height() { return height; }
    public Optional<AnimationMetadataSection> animation() { return animation; }

    @Override public void close() { originalImage.close(); }

    /** The running frame of an animated sprite. */
    public class AnimationState {
        public int frame;
        public int subFrame;
    }
}
