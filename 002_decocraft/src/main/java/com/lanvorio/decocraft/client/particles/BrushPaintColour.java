/*
 * Picks, for a block texture, the name of the brush particle colour it looks most like. The
 * palette is built once by averaging one flipbook frame of each brush colour's patch on the shared
 * particle sheet; each opaque pixel of the texture's first animation frame is mapped to its
 * nearest palette colour, and the counts decide the winner. The palette and per-texture results
 * are memoised in static state that stays until clear() drops both, after which the next call
 * rebuilds from the resources.
 */
package com.lanvorio.decocraft.client.particles;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lanvorio.decocraft.utils.JsonParser;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jetbrains.annotations.Nullable;

/**
 * The brush particle colour a block texture is most like.
 *
 * <p>The palette is averaged from the brush particle atlas patches themselves.
 * Results are cached per texture until {@link #clear()}.
 */
@Environment(EnvType.CLIENT)
public final class BrushPaintColour {

	private BrushPaintColour() {
	}

	/**
	 * Prefix shared by every texture and json lookup below.
	 */
	private static final String ROOT = "assets/decocraft/";

	/** material texture -> its brush colour (empty for none). */
	private static final Map<String, Optional<String>> BY_TEXTURE = new ConcurrentHashMap<>();

	/**
	 * Null means "not built yet"; palette() fills it lazily and clear() resets it.
	 */
	private static volatile Map<String, int[]> palette;

	/** The brush colour near {@code material}, or null if it has no usable art. */
	@Nullable
	public static String of(String material, int frames) {
		if (material == null || material.isEmpty()) {
			return null;
		}
		// Optional is stored because ConcurrentHashMap rejects null values; an empty Optional
		// memoises "no colour" so a texture without usable art is not reread. frames is clamped to
		// at least 1 so compute never divides by zero.
		return BY_TEXTURE.computeIfAbsent(material, m -> Optional.ofNullable(compute(m, Math.max(1, frames)))).orElse(null);
	}

	/** Forgets the cached colours and the palette. */
	public static void clear() {
		BY_TEXTURE.clear();
		// null, not an empty map: an empty map is a valid (memoised) palette and would
		// rule out every colour until the next clear.
		palette = null;
	}

	/**
	 * The most common non-neutral colour among the opaque pixels of the first
	 * frame, if non-neutral pixels make up at least {@link #VIVID_SHARE} of them;
	 * otherwise the most common colour overall.
	 */
	@Nullable
	private static String compute(String material, int frames) {
		// An empty palette (missing sheet or no readable patches) means no colour can be named.
		Map<String, int[]> colours = palette();
		if (colours.isEmpty()) {
			return null;
		}
		BufferedImage image = image(ROOT + "textures/block/" + material + ".png");
		if (image == null) {
			return null;
		}
		// frames stack vertically; only the first is worth reading.
		int height = Math.max(1, image.getHeight() / frames);
		// Insertion order matters: bestVivid only changes on a strictly larger count, so on a tie
		// the colour met first while scanning stays.
		Map<String, Integer> count = new LinkedHashMap<>();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int argb = image.getRGB(x, y);
				// Pixels with alpha under 128 count as transparent and are ignored.
				if (argb >>> 24 < 128) {
					continue;
				}
				// nearest never returns null here, because the palette was checked to be
				// non-empty.
				count.merge(nearest(colours, argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF), 1, Integer::sum);
			}
		}
		int total = 0;
		int vivid = 0;
		String bestVivid = null;
		for (Map.Entry<String, Integer> e : count.entrySet()) {
			total += e.getValue();
			if (NEUTRAL.contains(e.getKey())) {
				continue;
			}
			vivid += e.getValue();
			if (bestVivid == null || e.getValue() > count.get(bestVivid)) {
				bestVivid = e.getKey();
			}
		}
		// With 400 opaque pixels the bar is 400 * 0.05 = 20, so 25 pixels of one vivid colour beat
		// 375 neutral ones.
		if (bestVivid != null && vivid >= total * VIVID_SHARE) {
			return bestVivid;
		}
		// no real hue: the most common colour, whatever it is.
		return count.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(null);
	}

	/** Colours treated as "no hue": they never win while enough vivid pixels are present. */
	private static final Set<String> NEUTRAL = Set.of(
			"black", "white", "gray", "lightgray", "silver", "iron", "netherite",
			"cream", "birch", "oak", "spruce", "poplar", "ebony", "cherry",
			"brown", "clay", "brass", "gold", "copper", "rosegold");

	/** Minimum share of vivid pixels for a vivid colour to win. */
	private static final double VIVID_SHARE = 0.05;

	/** Nearest by the weighted "redmean" colour distance, not straight RGB distance. */
	private static String nearest(Map<String, int[]> colours, int r, int g, int b) {
		String best = null;
		double bestD = Double.MAX_VALUE;
		for (Map.Entry<String, int[]> e : colours.entrySet()) {
			int[] c = e.getValue();
			double rm = (r + c[0]) / 2.0;
			double dr = r - c[0], dg = g - c[1], db = b - c[2];
			// The red weight grows with the mean red and the blue weight shrinks with it, while
			// green always weighs 4; at a mean red of 255 red weighs about 3.0 and blue 2.0.
			double d = (2 + rm / 256) * dr * dr + 4 * dg * dg + (2 + (255 - rm) / 256) * db * db;
			if (d < bestD) {
				bestD = d;
				best = e.getKey();
			}
		}
		return best;
	}

	/** colour -> mean of its brush particle patch, read from the texture and its json. */
	private static Map<String, int[]> palette() {
		// A local copy so a concurrent clear() between the check and the return cannot hand back
		// null.
		Map<String, int[]> p = palette;
		if (p != null) {
			return p;
		}
		p = new LinkedHashMap<>();
		// If the sheet is missing the empty map is still stored, so every lookup yields null until
		// clear().
		BufferedImage sheet = image(ROOT + "textures/particle/decobrush.png");
		if (sheet != null) {
			for (String colour : WorldParticles.BRUSH_COLOURS) {
				// rainbow is never in the palette, so it can never be returned.
				if ("rainbow".equals(colour)) {
					continue;
				}
				int[] rgb = patch(sheet, colour);
				if (rgb != null) {
					p.put(colour, rgb);
				}
			}
		}
		palette = p;
		return p;
	}

	/** Mean opaque colour of one brush particle's sprite patch, from its own json. */
	@Nullable
	private static int[] patch(BufferedImage sheet, String colour) {
		// Each colour's patch position comes from its own particle json; a missing file just
		// leaves that colour out.
		try (InputStream in = JsonParser.openPreferred(ROOT + "particles/decobrush_" + colour + ".particle.json")) {
			if (in == null) {
				return null;
			}
			JsonObject uv = com.google.gson.JsonParser
					.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
					.getAsJsonObject().getAsJsonObject("particle_effect")
					.getAsJsonObject("components")
					.getAsJsonObject("minecraft:particle_appearance_billboard")
					.getAsJsonObject("uv");
			// Scale from the json's UV units to sheet pixels: a 256-pixel sheet with texture_width
			// 128 gives sx = 2.
			double sx = sheet.getWidth() / uv.get("texture_width").getAsDouble();
			double sy = sheet.getHeight() / uv.get("texture_height").getAsDouble();
			JsonObject flip = uv.getAsJsonObject("flipbook");
			JsonArray base = flip.getAsJsonArray("base_UV");
			JsonArray size = flip.getAsJsonArray("size_UV");
			JsonArray step = flip.getAsJsonArray("step_UV");
			// sample the middle frame of the flipbook, or the first if it has no max_frame.
			int frame = flip.has("max_frame") ? flip.get("max_frame").getAsInt() / 2 : 0;
			// With base 0, step 8 and max_frame 7, frame is 3, so u = (0 + 8 * 3) * 2 = 48.
			int u = (int) ((base.get(0).getAsDouble() + step.get(0).getAsDouble() * frame) * sx);
			int v = (int) ((base.get(1).getAsDouble() + step.get(1).getAsDouble() * frame) * sy);
			int w = (int) (size.get(0).getAsDouble() * sx);
			int h = (int) (size.get(1).getAsDouble() * sy);
			long r = 0, g = 0, b = 0, n = 0;
			// Loop bounds are clamped to the sheet so a patch running past its edge is cut off
			// instead of throwing.
			for (int y = v; y < Math.min(sheet.getHeight(), v + h); y++) {
				for (int x = u; x < Math.min(sheet.getWidth(), u + w); x++) {
					int argb = sheet.getRGB(x, y);
					if (argb >>> 24 < 128) {
						continue;
					}
					r += argb >> 16 & 0xFF;
					g += argb >> 8 & 0xFF;
					b += argb & 0xFF;
					n++;
				}
			}
			// Integer mean per channel; a fully transparent patch gives null, dropping that
			// colour.
			return n == 0 ? null : new int[] {(int) (r / n), (int) (g / n), (int) (b / n)};
		} catch (Exception e) {
			// Any malformed or missing json member ends here, and the colour is simply left out of
			// the palette.
			return null;
		}
	}

	@Nullable
	private static BufferedImage image(String location) {
		try (InputStream in = JsonParser.openPreferred(location)) {
			// Any unreadable or missing image comes back as null rather than an exception.
			return in == null ? null : ImageIO.read(in);
		} catch (Exception e) {
			return null;
		}
	}
}
