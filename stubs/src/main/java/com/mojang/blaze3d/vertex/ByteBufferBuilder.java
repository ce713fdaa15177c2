// Stand-in for Blaze3d's ByteBufferBuilder: growable off-heap byte storage for vertices.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    public ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder());
    }

    ByteBuffer reserve(int bytes) {
        if (buffer.remaining() < bytes) {
            ByteBuffer bigger = ByteBuffer.allocateDirect(Math.max(buffer.capacity() * 2, buffer.position() + bytes)).order(ByteOrder.nativeOrder());
            buffer.flip();
            bigger.put(buffer);
            buffer = bigger;
        }
        return buffer;
    }

    /** Hands out what was written since the last take, and starts over. */
    ByteBuffer take() {
        ByteBuffer out = ByteBuffer.allocateDirect(buffer.position()).order(ByteOrder.nativeOrder());
        buffer.flip();
        out.put(buffer).flip();
        buffer.clear();
        return out;
    }

    public void clear() { buffer.clear(); }

    @Override public void close() {}
}
