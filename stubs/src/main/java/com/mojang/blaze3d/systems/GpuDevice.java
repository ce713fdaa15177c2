// Stand-in for Blaze3d's GpuDevice: makes textures, views, buffers and encoders as plain objects.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

public class GpuDevice {
    private final DeviceInfo info = new DeviceInfo("stand-in", false);

    public DeviceInfo getDeviceInfo() { return info; }

    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return new GpuTexture(label, usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return createTexture(label.get(), usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) { return new GpuTextureView(texture, 0, texture.getMipLevels()); }

    public GpuTextureView createTextureView(GpuTexture texture, int baseMipLevel, int mipLevels) { return new GpuTextureView(texture, baseMipLevel, mipLevels); }

    /**
     * The label is ignored.
     */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) { return new GpuBuffer(usage, size); }

    /**
     * Only the byte count of data is kept; its contents never become the buffer's initial data,
     * unlike a real device.
     */
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) { return new GpuBuffer(usage, data.remaining()); }

    public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }

    public record DeviceInfo(String backendName, boolean isZZeroToOne) {
    }
}
