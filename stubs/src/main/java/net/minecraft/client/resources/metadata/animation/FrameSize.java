// Stand-in for Minecraft's FrameSize: the size of one frame of a sprite, in pixels.
package net.minecraft.client.resources.metadata.animation;

public record FrameSize(int width, int height) {
}
