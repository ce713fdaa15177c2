/*
 * Bleeds colour into the transparent texels of a cut-out sprite, so filtering and mips that mix in
 * a transparent neighbour pick up the edge colour instead of the black (or stray) colour hidden
 * under alpha 0. Each pass gives every still-empty texel that touches a filled one (8 neighbours)
 * the average colour of those neighbours; passes repeat until no texel changes. Alpha is never
 * touched. The callers pass 0 and 0 for the two trailing arguments; the tree shows no meaning for
 * them, so this takes the plainest: the alpha at or below which a texel counts as empty (0: only
 * fully transparent texels) and the number of passes (0: until nothing changes).
 */
package com.lanvorio.decocraft.client.pbr;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Colour bleeding for cut-out textures. */
@Environment(EnvType.CLIENT)
public final class DecoAlphaBleed {
	private DecoAlphaBleed() {
	}

	/** Fills in place the colour of the empty texels of a row-major ARGB image. */
	public static void fill(int[] argb, int width, int height, int emptyAlpha, int passes) {
		boolean[] filled = new boolean[width * height];
		boolean any = false;
		for (int i = 0; i < filled.length; i++) {
			filled[i] = (argb[i] >>> 24) > emptyAlpha;
			any |= filled[i];
		}
		// An image with no filled texel has nothing to bleed from.
		if (!any) return;
		boolean[] next = filled.clone();
		for (int pass = 0; passes <= 0 || pass < passes; pass++) {
			boolean changed = false;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int i = y * width + x;
					if (filled[i]) continue;
					int r = 0, g = 0, b = 0, n = 0;
					for (int dy = -1; dy <= 1; dy++) {
						for (int dx = -1; dx <= 1; dx++) {
							int nx = x + dx, ny = y + dy;
							if (nx < 0 || ny < 0 || nx >= width || ny >= height || !filled[ny * width + nx]) continue;
							int c = argb[ny * width + nx];
							r += c >> 16 & 0xFF;
							g += c >> 8 & 0xFF;
							b += c & 0xFF;
							n++;
						}
					}
					if (n == 0) continue;
					argb[i] = argb[i] & 0xFF000000 | r / n << 16 | g / n << 8 | b / n;
					next[i] = true;
					changed = true;
				}
			}
			if (!changed) return;
			System.arraycopy(next, 0, filled, 0, filled.length);
		}
	}
}
