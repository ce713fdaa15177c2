// Stand-in for Blaze3d's CommandEncoder: creates render passes and takes uploads; writes reach no GPU.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import org.joml.Vector4fc;

public class CommandEncoder {
    private final TransientMemory transientMemory = new TransientMemory();

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, Optional<Vector4fc> clearColor) {
        return createRenderPass(label, colorTexture, clearColor, null, OptionalDouble.empty());
    }

    /**
     * Nothing is checked: a closed texture, or one without render-attachment usage, is accepted,
     * where Blaze3d's encoder throws IllegalStateException.
     */
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, Optional<Vector4fc> clearColor,
                                       GpuTextureView depthTexture, OptionalDouble clearDepth) {
        RenderPassDescriptor d = new RenderPassDescriptor(label, new ArrayList<>(), depthTexture, clearDepth);
        return new RenderPass(d.withColorAttachment(colorTexture, clearColor));
    }

    public void clearColorTexture(GpuTexture texture, Vector4fc color) {}
    public void writeToBuffer(GpuBufferSlice target, ByteBuffer data) {}
    public void writeToTexture(GpuTexture texture, ByteBuffer data, int mipLevel, int depthOrLayer, int x, int y, int width, int height) {}

    public void copyBufferToTexture(GpuBufferSlice source, int bufferOffset, int bufferRowLength, int bufferImageHeight, int bufferRows,
                                    GpuTexture target, int mipLevel, int depthOrLayer, int width, int height, int x, int y) {}

    public TransientMemory transientMemory() { return transientMemory; }

    /** Per-frame upload memory: each upload gets a buffer of its own size. */
    public static class TransientMemory {
        public GpuBufferSlice uploadStaging(ByteBuffer data, int texelSize, int alignment) {
            return new GpuBuffer(GpuBuffer.USAGE_COPY_SRC, data.remaining()).slice();
        }

        public GpuBufferSlice uploadGpu(ByteBuffer data, int elementSize, int alignment) {
            return new GpuBuffer(GpuBuffer.USAGE_VERTEX, data.remaining()).slice();
        }
    }
}
