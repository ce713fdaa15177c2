// Stand-in for Blaze3d's QuadInstance: per-corner colour and light, and overlay, of one drawn quad.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private final int[] colors = {-1, -1, -1, -1};
    private final int[] lights = new int[4];
    private int overlay;

    public int getColor(int vertex) { return colors[vertex]; }
    public void setColor(int vertex, int argb) { colors[vertex] = argb; }
    public void setColor(int argb) { java.util.Arrays.fill(colors, argb); }
    public int getLightCoords(int vertex) { return lights[vertex]; }
    public void setLightCoords(int vertex, int light) { lights[vertex] = light; }
    public void setLightCoords(int light) { java.util.Arrays.fill(lights, light); }
    public int overlayCoords() { return overlay; }
    public void setOverlayCoords(int overlay) { this.overlay = overlay; }
}
