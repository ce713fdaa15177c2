/*
 * Records vertices written through the DecoBuffers interface into one in-memory recorder per
 * render type. Afterwards it hands each non-empty recorder to a SubmitNodeCollector as custom
 * geometry that replays the stored vertices. All writes go through getBuffer before submitTo is
 * called. The replay callbacks read the recorders' arrays whenever the collector runs them.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.client.render.DecoBuffers;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

final class SubmitBuffers implements DecoBuffers {
	/**
	 * Insertion order makes types submit in the order they were first requested. Repeated
	 * getBuffer calls for one type append to the same recorder.
	 */
	private final Map<RenderType, Recorder> byType = new LinkedHashMap<>();

	@Override
	public VertexConsumer getBuffer(RenderType type) {
		return byType.computeIfAbsent(type, t -> new Recorder());
	}

	void submitTo(SubmitNodeCollector collector) {
		// An unchanged PoseStack is passed, and the callback ignores the matrix it receives, so
		// recorded positions are replayed exactly as written.
		PoseStack identity = new PoseStack();
		for (Map.Entry<RenderType, Recorder> entry : byType.entrySet()) {
			Recorder recorded = entry.getValue();
			// Types that were requested but never written to are not submitted.
			if (recorded.count == 0) continue;
			collector.submitCustomGeometry(identity, entry.getKey(), (last, out) -> recorded.replay(out));
		}
	}

	/** Stores vertices so they can later be replayed into a submitted geometry buffer. Per vertex: floats hold
	 *  position, uv and normal; ints hold colour, packed overlay and packed light. */
	private static final class Recorder implements VertexConsumer {
		/**
		 * Float slots per vertex: 0-2 position, 3-4 uv, 5-7 normal.
		 */
		private static final int FLOATS = 8;
		private static final int INTS = 3;

		/**
		 * Room for 64 vertices at first; both arrays always hold the same vertex capacity.
		 */
		private float[] floats = new float[FLOATS * 64];
		private int[] ints = new int[INTS * 64];
		private int count;

		/**
		 * Both index helpers point at the most recent vertex, so every setter must follow an
		 * addVertex.
		 */
		private int f(int idx) { return (count - 1) * FLOATS + idx; }

		private int i(int idx) { return (count - 1) * INTS + idx; }

		@Override
		public VertexConsumer addVertex(float x, float y, float z) {
			// When the float array is full, both arrays double together. After 64 vertices the
			// capacity becomes 128.
			if (count * FLOATS == floats.length) {
				floats = Arrays.copyOf(floats, floats.length * 2);
				ints = Arrays.copyOf(ints, ints.length * 2);
			}
			count++;
			floats[f(0)] = x; floats[f(1)] = y; floats[f(2)] = z;
			// Defaults for anything never set: opaque white, zero overlay and light, uv (0,0),
			// normal pointing up +Y.
			ints[i(0)] = 0xFFFFFFFF; ints[i(1)] = 0; ints[i(2)] = 0;
			floats[f(3)] = 0f; floats[f(4)] = 0f;
			floats[f(5)] = 0f; floats[f(6)] = 1f; floats[f(7)] = 0f;
			return this;
		}

		@Override
		public VertexConsumer setColor(int red, int green, int blue, int alpha) {
			// Channels are masked to 8 bits and packed as ARGB, so (red 255, green 128, blue 0,
			// alpha 255) stores 0xFFFF8000.
			ints[i(0)] = ((alpha & 0xFF) << 24) | ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
			return this;
		}

		@Override
		public VertexConsumer setColor(int argb) {
			ints[i(0)] = argb;
			return this;
		}

		@Override
		public VertexConsumer setUv(float u, float v) {
			floats[f(3)] = u; floats[f(4)] = v;
			return this;
		}

		@Override
		public VertexConsumer setUv1(int u, int v) {
			// Two 16-bit values share one int, u low and v high, and replay splits them with &
			// 0xFFFF and >>> 16. For example (10, 240) stores 0x00F0000A.
			ints[i(1)] = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
			return this;
		}

		@Override
		public VertexConsumer setUv2(int u, int v) {
			ints[i(2)] = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
			return this;
		}

		@Override
		public VertexConsumer setNormal(float x, float y, float z) {
			floats[f(5)] = x; floats[f(6)] = y; floats[f(7)] = z;
			return this;
		}

		@Override
		public VertexConsumer setLineWidth(float width) { return this; }

		/**
		 * Every vertex is written in recording order with all six attributes, so out also receives
		 * the addVertex defaults for anything the drawing code left unset.
		 */
		void replay(VertexConsumer out) {
			for (int v = 0; v < count; v++) {
				int fo = v * FLOATS;
				int io = v * INTS;
				int overlay = ints[io + 1];
				int light = ints[io + 2];
				out.addVertex(floats[fo], floats[fo + 1], floats[fo + 2])
						.setColor(ints[io])
						.setUv(floats[fo + 3], floats[fo + 4])
						.setUv1(overlay & 0xFFFF, overlay >>> 16)
						.setUv2(light & 0xFFFF, light >>> 16)
						.setNormal(floats[fo + 5], floats[fo + 6], floats[fo + 7]);
			}
		}
	}
}
