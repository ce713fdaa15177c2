/*
 * Uploads a uniform buffer's contents while mirroring them in a direct shadow buffer. write
 * compares the new data against that mirror and sends only the changed span. invalidate forces the
 * next write to send everything.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Keeps the bytes the host really got, to send only what changed: the span from the
 * first to the last differing 16-byte record is uploaded, or nothing if none differ.
 */
@Environment(EnvType.CLIENT)
final class DecoUboUpload {

    /**
     * Sixteen bytes, one vec4 record, compared as two longs.
     */
    private static final int VEC4 = Long.BYTES * 2;

    private final ByteBuffer sent;
    private boolean valid;

    DecoUboUpload(int bytes) {
        this.sent = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }

    /** Forget what the host holds, so the next write uploads in full. */
    void invalidate() {
        this.valid = false;
    }

    void write(GpuBuffer ubo, ByteBuffer data) {
        int size = data.limit();
        int first = 0;
        int end = size;
        if (this.valid) {
            first = -1;
            for (int i = 0; i + VEC4 <= size; i += VEC4) {
                if (data.getLong(i) != this.sent.getLong(i) || data.getLong(i + Long.BYTES) != this.sent.getLong(i + Long.BYTES)) {
                    if (first < 0) first = i;
                    end = i + VEC4;
                }
            }
            // Already valid and nothing differs: no upload, since the mirror already matches.
            if (first < 0) return;
        }
        int length = end - first;
        // Example: in 64 bytes with records 1 and 3 changed, first is 16 and end is 64, so 48
        // bytes are mirrored and uploaded, including the unchanged record 2.
        this.sent.put(first, data, first, length);
        RenderSystem.getDevice().createCommandEncoder().writeToBuffer(ubo.slice(first, length), data.slice(first, length));
        this.valid = true;
    }
}
