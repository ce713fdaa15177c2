// Stand-in for Blaze3d's GpuTexture: a texture's label, format and size; holds no GPU memory.
package com.mojang.blaze3d.textures;

import com.mojang.blaze3d.GpuFormat;

public class GpuTexture implements AutoCloseable {
    public static final int USAGE_COPY_DST = 1;
    public static final int USAGE_COPY_SRC = 2;
    public static final int USAGE_TEXTURE_BINDING = 4;
    public static final int USAGE_RENDER_ATTACHMENT = 8;

    private final String label;
    private final int usage;
    private final GpuFormat format;
    private final int width, height, depthOrLayers, mipLevels;
    private boolean closed;

    public GpuTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
    }

    public int usage() { return usage; }
    public GpuFormat getFormat() { return format; }
    public int getWidth(int mip) { return Math.max(1, width >> mip); }
    public int getHeight(int mip) { return Math.max(1, height >> mip); }
    public int getMipLevels() { return mipLevels; }
    public boolean isClosed() { return closed; }
    /**
     * Only sets the flag here, whereas Minecraft's OpenGL texture also frees its GPU storage when
     * closed.
     */
    @Override public void close() { closed = true; }
}
