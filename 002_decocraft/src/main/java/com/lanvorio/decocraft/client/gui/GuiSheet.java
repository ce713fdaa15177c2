/*
 * Loads a GUI atlas description from the classpath once per identifier, parses it into named
 * sprites with pixel coordinates, and draws those sprites from the sheet's single texture. get
 * caches each parsed sheet in a shared concurrent map, so load runs at most once per id until
 * invalidate removes the entry. The draw methods look a sprite up by name, pick a variant's source
 * corner, and issue textured blits. drawSized splits sliced sprites into nine pieces through part.
 * Unknown sprite names draw nothing.
 */
package com.lanvorio.decocraft.client.gui;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvorio.decocraft.Decocraft;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * A named registry of every sprite on a {@code <file>_atlas.json} GUI atlas, with 9-slice
 * scaling and arbitrary-size blitting (drawn from the metadata's exact {@code uv} coords, never a
 * grid). Screens look their sprites up here by name instead of hand-copying a pixel offset.
 *
 * <p>This class reads the atlas's {@code texture}, {@code size} and {@code sprites} entries. Variants
 * (e.g. star ratings) expose each state via {@link Sprite#uv(int)} and are addressed by index. Each
 * atlas is loaded once from the classpath and cached.</p>
 */
@Environment(EnvType.CLIENT)
public final class GuiSheet {

	/** One named sprite: its natural size, an optional 9-slice {@code [L,T,R,B]}, and its variants. */
	public record Sprite(String name, int width, int height, int[] slice, List<int[]> variantUVs, List<String> variantNames) {
		/**
		 * Number of source positions read for this sprite: the length of its variants array, or 1
		 * when it was read from a single uv entry.
		 */
		public int variantCount() {
			return variantUVs.size();
		}

		/** {@code [u, v]} of the given variant (out-of-range indices fall back to variant 0). */
		public int[] uv(int variant) {
			return variant >= 0 && variant < variantUVs.size() ? variantUVs.get(variant) : variantUVs.get(0);
		}

		/**
		 * A slice array is only set when the atlas entry has a slice key; drawSized uses this to
		 * choose between one stretched blit and nine pieces.
		 */
		public boolean sliceable() {
			return slice != null;
		}
	}

	/**
	 * Shared across screens and threads; entries stay until invalidate, including the empty sheets
	 * returned after a failed load.
	 */
	private static final Map<Identifier, GuiSheet> SHEETS = new ConcurrentHashMap<>();

	private final Identifier texture;
	/**
	 * Texture dimensions from the atlas size entry; every blit receives them so pixel u/v
	 * coordinates map onto the right fraction of the PNG.
	 */
	private final int texWidth;
	private final int texHeight;
	private final Map<String, Sprite> sprites;

	private GuiSheet(Identifier texture, int texWidth, int texHeight, Map<String, Sprite> sprites) {
		this.texture = texture;
		this.texWidth = texWidth;
		this.texHeight = texHeight;
		this.sprites = sprites;
	}

	/** Returns the atlas for a GUI base file, cached. {@code id} {@code decocraft:building_configurator}
	 *  reads {@code assets/decocraft/gui/building_configurator_atlas.json}. */
	public static GuiSheet get(Identifier id) {
		// computeIfAbsent runs load only when the id is absent, so a failed load caches an empty
		// sheet and later calls keep getting it until invalidate.
		return SHEETS.computeIfAbsent(id, GuiSheet::load);
	}

	/** Drop the cached atlas so the next {@link #get} re-reads it from the classpath. */
	public static void invalidate(Identifier id) {
		SHEETS.remove(id);
	}

	private static GuiSheet load(Identifier id) {
		// The leading slash makes getResourceAsStream resolve from the classpath root rather than
		// relative to this class's package.
		String path = "/assets/" + id.getNamespace() + "/gui/" + id.getPath() + "_atlas.json";
		try (InputStream in = GuiSheet.class.getResourceAsStream(path)) {
			if (in == null) {
				Decocraft.LOGGER.error("GuiSheet atlas not found: {}", path);
				// A missing file gives a sheet with no sprites that points at
				// textures/gui/<path>.png, so every draw on it returns without drawing.
				return new GuiSheet(Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/gui/" + id.getPath() + ".png"), 256, 256, Map.of());
			}
			JsonObject root = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
			Identifier texture = Identifier.parse(root.get("texture").getAsString());
			JsonArray size = root.getAsJsonArray("size");
			int texW = size.get(0).getAsInt();
			int texH = size.get(1).getAsInt();

			Map<String, Sprite> sprites = new LinkedHashMap<>();
			// LinkedHashMap keeps sprites in the JSON object's order, which is the order sprites()
			// iterates.
			for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("sprites").entrySet()) {
				JsonObject o = entry.getValue().getAsJsonObject();
				JsonArray sz = o.getAsJsonArray("size");
				int w = sz.get(0).getAsInt();
				int h = sz.get(1).getAsInt();
				int[] slice = null;
				// The slice is read as exactly four numbers in L, T, R, B order; any further
				// entries are ignored.
				if (o.has("slice")) {
					JsonArray s = o.getAsJsonArray("slice");
					slice = new int[]{s.get(0).getAsInt(), s.get(1).getAsInt(), s.get(2).getAsInt(), s.get(3).getAsInt()};
				}
				List<int[]> uvs = new ArrayList<>();
				List<String> names = new ArrayList<>();
				// A variants array takes precedence, and any uv key is then not read;
				// variant_names is only read alongside variants and is not checked against the
				// number of variants.
				if (o.has("variants")) {
					JsonArray variants = o.getAsJsonArray("variants");
					for (JsonElement v : variants) {
						JsonArray uv = v.getAsJsonArray();
						uvs.add(new int[]{uv.get(0).getAsInt(), uv.get(1).getAsInt()});
					}
					if (o.has("variant_names")) {
						for (JsonElement n : o.getAsJsonArray("variant_names")) {
							names.add(n.getAsString());
						}
					}
				} else {
					JsonArray uv = o.getAsJsonArray("uv");
					uvs.add(new int[]{uv.get(0).getAsInt(), uv.get(1).getAsInt()});
				}
				// The sprite's name is the JSON key; both lists are wrapped read-only so callers
				// of sprite() cannot change them.
				sprites.put(entry.getKey(), new Sprite(entry.getKey(), w, h, slice,
						Collections.unmodifiableList(uvs), Collections.unmodifiableList(names)));
			}
			return new GuiSheet(texture, texW, texH, sprites);
		} catch (Exception e) {
			Decocraft.LOGGER.error("Failed to load GuiSheet atlas {}", path, e);
			return new GuiSheet(Identifier.fromNamespaceAndPath(id.getNamespace(), "textures/gui/" + id.getPath() + ".png"), 256, 256, Map.of());
		}
	}

	/** The PNG texture these sprites are drawn from. */
	public Identifier texture() {
		return texture;
	}

	public Sprite sprite(String name) {
		return sprites.get(name);
	}

	public Map<String, Sprite> sprites() {
		return sprites;
	}

	/** Draws a sprite at its natural size in variant 0. */
	public void draw(GuiGraphicsExtractor g, String name, int x, int y) {
		draw(g, name, 0, x, y, 1.0f);
	}

	/** Draws one variant of a (possibly single-variant) sprite at its natural size × {@code scale}. */
	public void draw(GuiGraphicsExtractor g, String name, int variant, int x, int y, float scale) {
		Sprite s = sprites.get(name);
		if (s == null) return;
		int[] uv = s.uv(variant);
		// Each axis is rounded separately: a 9-pixel side at scale 1.5 becomes round(13.5) = 14
		// pixels, while the source region stays the sprite's full natural size, so the blit scales
		// it.
		int drawW = Math.round(s.width() * scale);
		int drawH = Math.round(s.height() * scale);
		g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, uv[0], uv[1], drawW, drawH, s.width(), s.height(), texWidth, texHeight);
	}

	/**
	 * Draws a sprite into a destination of the given size. If the sprite declares a 9-slice, its
	 * corners are kept 1:1 and edges/centre are stretched so borders never smear; a non-sliced
	 * sprite just stretches whole.
	 */
	public void drawSized(GuiGraphicsExtractor g, String name, int variant, int x, int y, int w, int h) {
		Sprite s = sprites.get(name);
		if (s == null) return;
		int[] uv = s.uv(variant);
		// A sprite without a slice is stretched whole in a single blit; a sliced sprite at exactly
		// its natural size also needs only one blit because nothing is stretched.
		if (!s.sliceable() || (w == s.width() && h == s.height())) {
			g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, uv[0], uv[1], w, h, s.width(), s.height(), texWidth, texHeight);
			return;
		}
		int l = s.slice()[0];
		int t = s.slice()[1];
		int r = s.slice()[2];
		int b = s.slice()[3];
		int u = uv[0];
		int v = uv[1];
		int sw = s.width();
		int sh = s.height();
		// Worked example: a 16x16 sprite with slice [4,4,4,4] drawn at 40x24 gives a source centre
		// of 8x8 and a destination centre of 32x16, so the top edge stretches 8 source pixels to
		// 32 and the right corners start at x + 36.
		int cw = sw - l - r;
		int ch = sh - t - b; // source centre band size
		int dw = w - l - r;
		int dh = h - t - b; // dest centre band size
		// corners (1:1)
		part(g, x, y, u, v, l, t, l, t);
		part(g, x + w - r, y, u + sw - r, v, r, t, r, t);
		part(g, x, y + h - b, u, v + sh - b, l, b, l, b);
		part(g, x + w - r, y + h - b, u + sw - r, v + sh - b, r, b, r, b);
		// edges (stretched along one axis, 1:1 across the other)
		part(g, x + l, y, u + l, v, dw, t, cw, t);
		part(g, x + l, y + h - b, u + l, v + sh - b, dw, b, cw, b);
		part(g, x, y + t, u, v + t, l, dh, l, ch);
		part(g, x + w - r, y + t, u + sw - r, v + t, r, dh, r, ch);
		// centre
		part(g, x + l, y + t, u + l, v + t, dw, dh, cw, ch);
	}

	private void part(GuiGraphicsExtractor g, int x, int y, int u, int v, int drawW, int drawH, int srcW, int srcH) {
		// Skips pieces with no area: if the destination is narrower than l + r, dw is negative and
		// the top, bottom and centre pieces are dropped, while the four corners are still drawn at
		// full size and overlap.
		if (drawW <= 0 || drawH <= 0 || srcW <= 0 || srcH <= 0) return;
		g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v, drawW, drawH, srcW, srcH, texWidth, texHeight);
	}
}
