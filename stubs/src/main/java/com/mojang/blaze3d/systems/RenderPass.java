// Stand-in for Blaze3d's RenderPass: records what a pass binds and draws; nothing reaches a GPU.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

public class RenderPass implements AutoCloseable {
    private final RenderPassDescriptor descriptor;
    private RenderPipeline pipeline;
    private final Map<String, Object> bindings = new HashMap<>();
    private int draws;

    public RenderPass(RenderPassDescriptor descriptor) { this.descriptor = descriptor; }

    public RenderPassDescriptor descriptor() { return descriptor; }
    public RenderPipeline pipeline() { return pipeline; }
    public int draws() { return draws; }
    public Object binding(String name) { return bindings.get(name); }

    public void setPipeline(RenderPipeline pipeline) { this.pipeline = pipeline; }
    /**
     * The sampler is dropped; only the view is recorded under the name.
     */
    public void bindTexture(String name, GpuTextureView view, GpuSampler sampler) { bindings.put(name, view); }
    public void setUniform(String name, GpuBuffer buffer) { bindings.put(name, buffer); }
    public void setUniform(String name, GpuBufferSlice slice) { bindings.put(name, slice); }
    /**
     * Vertex and index buffers are not recorded, and drawIndexed only counts the draw.
     */
    public void setVertexBuffer(int slot, GpuBufferSlice buffer) {}
    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {}
    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) { draws++; }

    public <T> void drawMultipleIndexed(Collection<Draw<T>> draws, GpuBuffer defaultIndexBuffer, IndexType defaultIndexType,
                                        Collection<String> dynamicUniforms, T uniformArgument) {
        for (Draw<T> d : draws) {
            if (d.uniformUploaderConsumer() != null) d.uniformUploaderConsumer().accept(uniformArgument, (name, slice) -> bindings.put(name, slice));
            this.draws++;
        }
    }

    @Override public void close() {}

    public record Draw<T>(int slot, GpuBuffer vertexBuffer, GpuBuffer indexBuffer, IndexType indexType, int firstIndex, int indexCount,
                          int baseVertex, BiConsumer<T, UniformUploader> uniformUploaderConsumer) {
    }

    @FunctionalInterface
    public interface UniformUploader {
        void upload(String name, GpuBufferSlice slice);
    }
}
