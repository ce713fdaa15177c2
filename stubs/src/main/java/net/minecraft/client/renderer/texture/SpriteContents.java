// Stand-in for Minecraft's SpriteContents: a sprite's name, frame size and the image it was read from.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;

public class SpriteContents {
    private final Identifier name;
    private final int width;
    private final int height;
    private final NativeImage originalImage;
    private final Optional<AnimationMetadataSection> animation;

    public SpriteContents(Identifier name, FrameSize frameSize, NativeImage image) {
        this(name, frameSize, image, Optional.empty(), List.of(), Optional.empty());
    }

    public SpriteContents(Identifier name, FrameSize frameSize, NativeImage image, Optional<AnimationMetadataSection> animation,
            List<?> additionalMetadata, Optional<?> textureInfo) {
        this.name = name;
        this.width = frameSize.width();
        this.height = frameSize.height();
        this.originalImage = image;
        this.animation = animation;
    }

    /** The running state of an animated sprite; null for a still one. */
    public AnimationState createAnimationState() {
        return animation.isPresent() ? new AnimationState() : null;
    }

    public Identifier name() {
        return name;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public NativeImage getOriginalImage() {
        return originalImage;
    }

    /** The frame an animated sprite shows; the game advances it on each tick (nothing is drawn here). */
    public class AnimationState {
        private int frame;

        public void tick() {
        }
    }
}
