// Stand-in for Minecraft's RenderBuffers: the frame's buffer sources (a mixin target here).
package net.minecraft.client.renderer;

public class RenderBuffers {
}
