/*
 * Stateless color helper; each call returns a new vector.
 */
package com.lanvorio.decocraft.client.render;

import org.joml.Vector4f;

/**
 * Unpacks a packed ARGB color into an RGBA vector with channels in 0..1.
 */
public final class DecoColors {

	private DecoColors() {
	}

	public static Vector4f argb(int argb) {
		// Example: 0x80FF0000 gives (1, 0, 0, 0.502); >>> 24 keeps alpha unsigned without a mask.
		return new Vector4f(
				(argb >>> 16 & 0xFF) / 255.0F,
				(argb >>> 8 & 0xFF) / 255.0F,
				(argb & 0xFF) / 255.0F,
				(argb >>> 24) / 255.0F);
	}
}
