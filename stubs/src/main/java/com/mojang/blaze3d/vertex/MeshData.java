// Stand-in for Blaze3d's MeshData: the vertices built by a BufferBuilder and their counts.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() { return vertexBuffer; }
    public DrawState drawState() { return drawState; }
    /**
     * Does nothing, where Blaze3d's MeshData frees its native buffers.
     */
    @Override public void close() {}

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, PrimitiveTopology topology, IndexType indexType) {
    }
}
