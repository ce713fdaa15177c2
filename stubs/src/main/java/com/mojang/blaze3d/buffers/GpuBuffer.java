// Stand-in for Blaze3d's GpuBuffer: a buffer with its size and usage; holds no GPU memory.
package com.mojang.blaze3d.buffers;

public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_COPY_SRC = 16;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final int usage;
    private final long size;
    private boolean closed;

    public GpuBuffer(int usage, long size) {
        this.usage = usage;
        this.size = size;
    }

    public int usage() { return usage; }
    public long size() { return size; }
    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size); }
    /**
     * No bounds check in this stub; Blaze3d's slice throws IllegalArgumentException for a range
     * outside the buffer.
     */
    public GpuBufferSlice slice(long offset, long length) { return new GpuBufferSlice(this, offset, length); }
    public boolean isClosed() { return closed; }
    @Override public void close() { closed = true; }
}
