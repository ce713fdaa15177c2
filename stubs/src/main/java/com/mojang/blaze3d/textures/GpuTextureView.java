// Stand-in for Blaze3d's GpuTextureView: a view of a texture's mip range.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private final int baseMipLevel, mipLevels;
    private boolean closed;

    public GpuTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) {
        this.texture = texture;
        this.baseMipLevel = baseMipLevel;
        this.mipLevels = mipLevels;
    }

    public GpuTexture texture() { return texture; }
    public int baseMipLevel() { return baseMipLevel; }
    public int mipLevels() { return mipLevels; }
    public int getWidth(int mip) { return texture.getWidth(baseMipLevel + mip); }
    public int getHeight(int mip) { return texture.getHeight(baseMipLevel + mip); }
    public boolean isClosed() { return closed; }
    @Override public void close() { closed = true; }
}
