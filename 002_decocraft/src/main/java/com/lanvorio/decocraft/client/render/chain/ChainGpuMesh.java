/*
 * One chain's vertex buffer on the GPU. rebuild writes the geometry as quads in the entity vertex
 * format (position, colour, uv, overlay, light, normal) that the cutout block pipeline reads, with
 * no overlay and the given packed light on every vertex, and uploads it; the draw uses the shared
 * sequential quad index buffer, so six indices per quad. needsRebuild compares the geometry by
 * instance and the light by value with the last upload. close frees the buffer; a later rebuild
 * makes a new one.
 */
package com.lanvorio.decocraft.client.render.chain;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.jspecify.annotations.Nullable;

/** The uploaded mesh of one chain. */
@Environment(EnvType.CLIENT)
public final class ChainGpuMesh {
    /** Vertex and copy-destination usage, as the other uploaded meshes. */
    private static final int USAGE = GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST;

    private @Nullable GpuBuffer buffer;
    private int indexCount;
    private @Nullable BakedChainGeometry uploaded;
    private int uploadedLight;

    public boolean needsRebuild(BakedChainGeometry geom, int packedLight) {
        return buffer == null || uploaded != geom || uploadedLight != packedLight;
    }

    public void rebuild(BakedChainGeometry geom, int packedLight) {
        close();
        uploaded = geom;
        uploadedLight = packedLight;
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(geom.quadCount * 4 * DefaultVertexFormat.NEW_ENTITY.getVertexSize())) {
            BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.NEW_ENTITY);
            for (int q = 0; q < geom.quadCount; q++) {
                for (int v = 0; v < 4; v++) {
                    int p = q * 12 + v * 3, u = q * 8 + v * 2;
                    builder.addVertex(geom.positions[p], geom.positions[p + 1], geom.positions[p + 2])
                            .setColor(geom.colors[q * 4], geom.colors[q * 4 + 1], geom.colors[q * 4 + 2], geom.colors[q * 4 + 3])
                            .setUv(geom.uvs[u], geom.uvs[u + 1])
                            .setOverlay(OverlayTexture.NO_OVERLAY)
                            .setLight(packedLight)
                            .setNormal(geom.normals[q * 3], geom.normals[q * 3 + 1], geom.normals[q * 3 + 2]);
                }
            }
            try (MeshData data = builder.build()) {
                // An empty geometry keeps no buffer and draws nothing.
                if (data == null) return;
                buffer = RenderSystem.getDevice().createBuffer(() -> "Decocraft chain", USAGE, data.vertexBuffer());
                indexCount = data.drawState().vertexCount() / 4 * 6;
            }
        }
    }

    public @Nullable GpuBuffer buffer() {
        return buffer;
    }

    public int indexCount() {
        return indexCount;
    }

    public void close() {
        if (buffer != null) buffer.close();
        buffer = null;
        indexCount = 0;
    }
}
