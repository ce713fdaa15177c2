/*
 * Collects decorative vertices into per-scope staged buffers and replays them as draws. Callers
 * ask immediate() for the active scope, either the redirect target or the shared one, and append
 * vertices through getBuffer. endBatch uploads and issues every draw in append order. endFrame
 * flushes every live scope, advances each buffer that drew, and only then prepares the blank
 * bindings.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.jspecify.annotations.Nullable;

/**
 * The vertex stream decoratives draw into: one staged buffer per scope, whose
 * draws are issued in order when the batch ends.
 */
public interface DecoBuffers {

	/** The buffer a type's vertices belong in until the batch is ended. */
	VertexConsumer getBuffer(RenderType type);


	/**
	 * The scope draws currently go to: the redirect target if one is set, else the shared one.
	 */
	static Immediate immediate() {
		Immediate redirect = Immediate.redirect;
		return redirect != null ? redirect : Immediate.SHARED;
	}

	/**
	 * Sends draws to the given scope, until this is called again with null.
	 */
	static void redirectImmediate(@Nullable Immediate buffers) {
		// Static and global: the redirect applies to every caller until cleared.
		Immediate.redirect = buffers;
	}


	/** Frame boundary: flush every buffer and rewind for the next one, then prepare the blank bindings. */
	static void endFrame() {
		// Blanks are prepared after the flush, so any blank binding created during these draws
		// gets zero-filled.
		for (Immediate immediate : Immediate.ALL) immediate.flushFrame();
		DecoBindings.prepare();
	}


	/** The dynamic draws, one staged buffer per scope. */
	final class Immediate implements DecoBuffers {
		/**
		 * Every scope still open, so endFrame can reach each one; close removes it.
		 */
		private static final List<Immediate> ALL = new ArrayList<>();

		static final Immediate SHARED = new Immediate("Decocraft immediate");

		private static @Nullable Immediate redirect;

		private final StagedVertexBuffer staged;
		/**
		 * Parallel lists: types.get(i) owns draws.get(i), in append order.
		 */
		private final List<RenderType> types = new ArrayList<>();
		private final List<StagedVertexBuffer.Draw> draws = new ArrayList<>();
		private boolean drewThisFrame;

		/** Initial size of the staged buffer. */
		public Immediate(String label) {
			// 4 * 1024 * 1024 is 4194304 bytes.
			this.staged = new StagedVertexBuffer(() -> label, 4 * 1024 * 1024);
			ALL.add(this);
		}

		@Override
		public VertexConsumer getBuffer(RenderType type) {
			StagedVertexBuffer.Draw draw;
			// Only the most recent type is reused: types A, A, B, A give three draws, keeping draw
			// order.
			int last = this.types.size() - 1;
			if (last >= 0 && this.types.get(last) == type) {
				draw = this.draws.get(last);
			} else {
				draw = this.staged.appendDraw(type.format(),
						type.primitiveTopology(),
						type.sortOnUpload() ? RenderSystem.getProjectionType().vertexSorting() : null);
				this.types.add(type);
				this.draws.add(draw);
			}
			return this.staged.getVertexBuilder(draw);
		}

		public void endBatch() {
			// An empty batch neither uploads nor marks the frame as drawn.
			if (this.draws.isEmpty()) return;
			this.staged.upload();
			for (int i = 0; i < this.draws.size(); i++) {
				StagedVertexBuffer.Draw draw = this.draws.get(i);
				if (!draw.isEmpty()) {
					// Each non-empty draw runs with its own type's prepared state.
					this.types.get(i).prepare().drawFromBuffer(this.staged.getExecuteInfo(draw));
				}
			}
			this.staged.endDraw();
			this.types.clear();
			this.draws.clear();
			this.drewThisFrame = true;
		}

		/** "Finish this type" still means "finish everything, in order". */
		public void endBatch(RenderType type) {
			this.endBatch();
		}

		/** Releases a scope that is no longer drawn into. */
		public void close() {
			ALL.remove(this);
			this.types.clear();
			this.draws.clear();
			this.staged.close();
		}

		private void flushFrame() {
			this.endBatch();
			// Pending draws are issued first; the staged buffer's frame end runs only if this
			// scope drew since the last one.
			if (this.drewThisFrame) {
				this.staged.endFrame();
				this.drewThisFrame = false;
			}
		}
	}
}
