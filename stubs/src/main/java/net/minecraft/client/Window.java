// Stand-in for Minecraft's Window: the framebuffer size.
package net.minecraft.client;

public class Window {
    private int width = 854, height = 480;

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setSize(int width, int height) { this.width = width; this.height = height; }
}
