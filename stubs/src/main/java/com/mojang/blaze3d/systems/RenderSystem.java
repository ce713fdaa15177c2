// Stand-in for Blaze3d's RenderSystem: the device, model-view stack, projection and shared buffers; nothing is drawn.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import net.minecraft.client.renderer.DynamicUniforms;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static GpuBufferSlice projection, savedProjection;
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE, savedProjectionType;

    private RenderSystem() {}

    public static GpuDevice getDevice() { return DEVICE; }
    /**
     * Never null here, unlike Blaze3d, where it is null until a device exists.
     */
    public static GpuDevice tryGetDevice() { return DEVICE; }
    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    public static Matrix4f getModelViewMatrixCopy() { return new Matrix4f(MODEL_VIEW); }
    public static SamplerCache getSamplerCache() { return SAMPLERS; }
    public static DynamicUniforms getDynamicUniforms() { return DYNAMIC_UNIFORMS; }
    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) { return new AutoStorageIndexBuffer(); }
    /**
     * Binds nothing, where Blaze3d binds its shared uniform buffers to the pass.
     */
    public static void bindDefaultUniforms(RenderPass pass) {}
    public static ProjectionType getProjectionType() { return projectionType; }
    public static GpuBufferSlice getProjectionMatrixBuffer() { return projection; }

    public static void setProjectionMatrix(GpuBufferSlice buffer, ProjectionType type) {
        projection = buffer;
        projectionType = type;
    }

    public static void backupProjectionMatrix() {
        savedProjection = projection;
        savedProjectionType = projectionType;
    }

    public static void restoreProjectionMatrix() {
        projection = savedProjection;
        projectionType = savedProjectionType;
    }

    public static class SamplerCache {
        public GpuSampler getClampToEdge(FilterMode filter) { return new GpuSampler(filter, false); }
        public GpuSampler getClampToEdge(FilterMode filter, boolean mipmaps) { return new GpuSampler(filter, mipmaps); }
    }

    /** Index buffer for quads drawn as two triangles: sized for the count asked. */
    public static class AutoStorageIndexBuffer {
        /**
         * A new buffer on each call, sized for exactly the count asked.
         */
        public GpuBuffer getBuffer(int indexCount) { return new GpuBuffer(GpuBuffer.USAGE_INDEX, indexCount * 4L); }
        /**
         * Always INT here, where Blaze3d picks the smallest index type that fits the count.
         */
        public IndexType type() { return IndexType.INT; }
    }
}
