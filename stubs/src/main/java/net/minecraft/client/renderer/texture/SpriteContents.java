// Stand-in for Minecraft's SpriteContents: a sprite's name, frame size and the image it was read from.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;

public class SpriteContents {
    private final Identifier name;
    private final int width;
    private final int height;
    private final NativeImage originalImage;

    public SpriteContents(Identifier name, FrameSize frameSize, NativeImage image) {
        this.name = name;
        this.width = frameSize.width();
        this.height = frameSize.height();
        this.originalImage = image;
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
}
