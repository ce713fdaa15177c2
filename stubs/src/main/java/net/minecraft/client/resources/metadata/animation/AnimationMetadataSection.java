// Stand-in for Minecraft's AnimationMetadataSection: a flipbook's frames, frame size and timing.
package net.minecraft.client.resources.metadata.animation;

import java.util.List;
import java.util.Optional;

public record AnimationMetadataSection(Optional<List<Object>> frames, Optional<Integer> frameWidth, Optional<Integer> frameHeight,
                                       int defaultFrameTime, boolean interpolatedFrames) {
    /** Unset sides default to the other side, or to the whole image's smaller side when both are unset. */
    public FrameSize calculateFrameSize(int width, int height) {
        if (frameWidth.isPresent()) return new FrameSize(frameWidth.get(), frameHeight.orElse(frameWidth.get()));
        if (frameHeight.isPresent()) return new FrameSize(frameHeight.get(), frameHeight.get());
        int side = Math.min(width, height);
        return new FrameSize(side, side);
    }
}
