// Stand-in for Blaze3d's BufferBuilder: writes whole vertices of one format into a ByteBufferBuilder.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import java.nio.ByteBuffer;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder bytes;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private int vertexCount;
    private int vertexStart = -1;

    public BufferBuilder(ByteBufferBuilder bytes, PrimitiveTopology topology, VertexFormat format) {
        this.bytes = bytes;
        this.topology = topology;
        this.format = format;
    }

    private ByteBuffer put(String element) {
        VertexFormat.Element e = format.getElement(element);
        if (e == null || vertexStart < 0) return null;
        ByteBuffer b = bytes.reserve(0);
        b.position(vertexStart + e.offset());
        return b;
    }

    private void end() {
        if (vertexStart >= 0) bytes.reserve(0).position(vertexStart + format.getVertexSize());
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        end();
        ByteBuffer b = bytes.reserve(format.getVertexSize());
        vertexStart = b.position();
        // Zeroing means an attribute never set stays zero, where Blaze3d's builder throws when a
        // vertex lacks an element of its format.
        for (int i = 0; i < format.getVertexSize(); i++) b.put(vertexStart + i, (byte) 0);
        vertexCount++;
        put("Position").putFloat(x).putFloat(y).putFloat(z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        ByteBuffer b = put("Color");
        if (b != null) b.put((byte) red).put((byte) green).put((byte) blue).put((byte) alpha);
        return this;
    }

    @Override
    public VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        ByteBuffer b = put("UV0");
        if (b != null) b.putFloat(u).putFloat(v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        ByteBuffer b = put("UV1");
        if (b != null) b.putShort((short) u).putShort((short) v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        ByteBuffer b = put("UV2");
        if (b != null) b.putShort((short) u).putShort((short) v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        ByteBuffer b = put("Normal");
        if (b != null) b.put((byte) (x * 127)).put((byte) (y * 127)).put((byte) (z * 127));
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        ByteBuffer b = put("LineWidth");
        if (b != null) b.putFloat(width);
        return this;
    }

    /** The mesh built so far, or null when no vertex was added. */
    public MeshData build() {
        end();
        if (vertexCount == 0) return null;
        int indexCount = topology == PrimitiveTopology.QUADS ? vertexCount / 4 * 6 : vertexCount;
        return new MeshData(bytes.take(), new MeshData.DrawState(format, vertexCount, indexCount, topology, IndexType.INT));
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) throw new IllegalStateException("BufferBuilder was empty");
        return mesh;
    }
}
