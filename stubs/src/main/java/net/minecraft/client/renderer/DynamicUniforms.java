// Stand-in for Minecraft's DynamicUniforms: per-draw uniform blocks, each written into a buffer slice of its own.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/**
 * These writes ignore the values passed and slice a fresh buffer each call, unlike Minecraft,
 * which stores them in shared uniform storage.
 */
public class DynamicUniforms {
    public static final int TRANSFORM_UBO_SIZE = 160;
    public static final int CHUNK_SECTION_UBO_SIZE = 112;

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
        return new GpuBuffer(GpuBuffer.USAGE_UNIFORM, TRANSFORM_UBO_SIZE).slice();
    }

    public GpuBufferSlice[] writeChunkSections(ChunkSectionInfo... sections) {
        GpuBufferSlice[] out = new GpuBufferSlice[sections.length];
        for (int i = 0; i < sections.length; i++) out[i] = new GpuBuffer(GpuBuffer.USAGE_UNIFORM, CHUNK_SECTION_UBO_SIZE).slice();
        return out;
    }

    public record ChunkSectionInfo(Matrix4fc modelView, int x, int y, int z, float visibility, int textureAtlasWidth, int textureAtlasHeight) {
    }
}
