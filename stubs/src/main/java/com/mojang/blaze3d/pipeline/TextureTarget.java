// Stand-in for Blaze3d's TextureTarget: an offscreen render target.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

public class TextureTarget extends RenderTarget {
    public TextureTarget(String label, int width, int height, boolean useDepth, GpuFormat format) {
        super(label, useDepth, format);
        resize(width, height);
    }

    public TextureTarget(String label, int width, int height, boolean useDepth) {
        this(label, width, height, useDepth, GpuFormat.RGBA8_UNORM);
    }
}
