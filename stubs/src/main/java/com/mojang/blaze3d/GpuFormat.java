// Stand-in for Blaze3d's GpuFormat: texture formats with their size per texel.
package com.mojang.blaze3d;

public enum GpuFormat {
    RGBA8_UNORM(4), RGBA16_FLOAT(8), RGBA32_FLOAT(16), R32_SINT(4), R8_UNORM(1), DEPTH32_FLOAT(4);

    private final int blockSize;

    GpuFormat(int blockSize) { this.blockSize = blockSize; }

    public int blockSize() { return blockSize; }
}
