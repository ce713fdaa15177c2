/*
 * Wraps a texture and its view that shaders sample texel by texel with a nearest, clamped sampler.
 * Instances come from create, which takes the texel size from the format. upload and uploadAt read
 * raw rows from a buffer's base address and hand them to copyRows, which stages them and records a
 * copy into the target rows. close releases the view, then the texture.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

/**
 * A small data texture shaders read by texel, filled row by row from tightly
 * packed host memory through the encoder's staging memory.
 */
public final class DecoDataTexture implements AutoCloseable {

	private final GpuTexture texture;
	private final GpuTextureView view;
	/** Pixels per row. */
	private final int width;
	/** Rows the texture was created with. */
	private final int rows;
	/** Bytes per texel of the texture's format. */
	private final int texelBytes;

	/**
	 * Only create builds instances, so texelBytes always comes from the format.
	 */
	private DecoDataTexture(GpuTexture texture, GpuTextureView view, int width, int rows, int texelBytes) {
		this.texture = texture;
		this.view = view;
		this.width = width;
		this.rows = rows;
		this.texelBytes = texelBytes;
	}

	public static DecoDataTexture create(String label, GpuFormat format, int width, int rows) {
		GpuTexture texture = RenderSystem.getDevice().createTexture(() -> label,
				GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST, format, width, rows, 1, 1);
		return new DecoDataTexture(texture, RenderSystem.getDevice().createTextureView(texture), width, rows, format.blockSize());
	}

	public GpuTextureView view() {
		return this.view;
	}

	public int rows() {
		return this.rows;
	}

	/**
	 * Uploads rows [first, first + count) from the same rows of data. The buffer's
	 * position is ignored; rows are read from its start address.
	 */
	public void upload(Buffer data, int first, int count) {
		if (count <= 0) return;

		// Long math avoids overflow: width 64 at 16 bytes per texel gives 1024-byte rows, so first
		// 3 starts 3072 bytes in.
		long rowBytes = (long) this.width * this.texelBytes;
		// memAddress0 is the buffer's base address, which is why position is ignored; data must
		// hold at least first + count rows.
		long address = MemoryUtil.memAddress0(data) + first * rowBytes;
		// The byte count is narrowed to int, so a span must stay below 2 GiB.
		copyRows(MemoryUtil.memByteBuffer(address, (int) (count * rowBytes)), first, count);
	}

	/**
	 * Uploads count rows from the start of data into the rows starting at dest.
	 */
	public void uploadAt(Buffer data, int dest, int count) {
		if (count <= 0) return;
		// Unlike upload, the source offset is always zero, so row 0 of data lands on row dest.
		copyRows(MemoryUtil.memByteBuffer(MemoryUtil.memAddress0(data), (int) ((long) count * this.width * this.texelBytes)), dest, count);
	}

	/**
	 * Stages the bytes in the encoder's transient memory and copies them into the rows starting at dest.
	 */
	private void copyRows(ByteBuffer bytes, int dest, int count) {
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// Staged in the encoder's transient memory, then copied by a command recorded on the same
		// encoder.
		GpuBufferSlice staged = encoder.transientMemory().uploadStaging(bytes, this.texelBytes, 16);
		// Full-width rows: count rows starting at row dest, from column 0.
		encoder.copyBufferToTexture(staged, 0, 0, this.width, count, this.texture, 0, dest, this.width, count, 0, 0);
	}


	public void bind(RenderPass pass, String name) {
		pass.bindTexture(name, this.view, nearest());
	}

	/** The clamp-to-edge nearest sampler. */
	public static GpuSampler nearest() {
		return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
	}


	@Override
	public void close() {
		// The view is closed before the texture it views.
		this.view.close();
		this.texture.close();
	}
}
