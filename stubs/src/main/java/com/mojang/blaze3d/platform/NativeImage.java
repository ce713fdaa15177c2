// Stand-in for Mojang's NativeImage: an image in memory, pixels read and written as ARGB ints; closing frees them.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    public int getPixel(int x, int y) {
        return allocated()[y * width + x];
    }

    public void setPixel(int x, int y, int argb) {
        allocated()[y * width + x] = argb;
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int[] allocated() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }
}
