// Stand-in for Blaze3d's GpuSampler: a sampler's filter.
package com.mojang.blaze3d.textures;

public record GpuSampler(FilterMode filter, boolean mipmaps) {
}
