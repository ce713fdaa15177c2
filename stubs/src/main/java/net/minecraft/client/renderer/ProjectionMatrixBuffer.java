// Stand-in for Minecraft's ProjectionMatrixBuffer: a uniform buffer holding a projection matrix.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4f;

/**
 * getBuffer never writes the matrix into the buffer, unlike Minecraft.
 */
public class ProjectionMatrixBuffer implements AutoCloseable {
    private final GpuBuffer buffer = new GpuBuffer(GpuBuffer.USAGE_UNIFORM, 64);
    private final Matrix4f matrix = new Matrix4f();

    public ProjectionMatrixBuffer(String name) {}

    public GpuBufferSlice getBuffer(Matrix4f projection) {
        matrix.set(projection);
        return buffer.slice();
    }

    @Override public void close() { buffer.close(); }
}
