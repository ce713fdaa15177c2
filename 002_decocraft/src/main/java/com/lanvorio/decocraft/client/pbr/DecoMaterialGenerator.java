/*
 * Builds per-sprite material, normal and emission buffers by reading each base texture's companion
 * map images through the resource manager. generate stores a catalogue of map files in the static
 * knownMaps field, then runs generateOne over the regions in parallel. generateOne reads the
 * albedo, picks a material map, a normal or height map, or a derived emissive mask, and packs the
 * results into Rect records. readMap resolves companion files by suffix and then by shorter parent
 * names, filtering each probe through readKnownMap, which is why knownMaps must be set before the
 * parallel stream starts.
 */
package com.lanvorio.decocraft.client.pbr;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntUnaryOperator;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Derives the material buffer from a texture's companion maps.
 *
 * <p>Tries, per texture, the map sets in order: <b>LabPBR</b>
 * ({@code _s}: R=smoothness, G=conductivity, A=emission) →
 * <b>Bedrock MER</b> ({@code _mer}/{@code _mers}: R=metallic, G=emissive,
 * B=roughness). Multi-frame strips (animated textures) are resampled
 * frame-by-frame. Also reads the tangent-space <b>normal</b> from
 * {@code _n}/{@code _normal} or a grayscale {@code _heightmap}, derives an
 * <b>emissive</b> mask from bright albedo texels for light-emitting blocks
 * that ship no material map, and keeps a resampled {@link Rect#albedo()}
 * for glowing rects.
 *
 * <p>Reads the map PNGs through the given {@link ResourceManager} (client-only)
 * and processes regions in parallel.
 */
@Environment(EnvType.CLIENT)
public final class DecoMaterialGenerator {

	/** Rest value for an absent roughness channel (matte). */
	public static final float DEFAULT_ROUGHNESS = 1.0f;
	/** Rest value for an absent metallic channel (dielectric). */
	public static final float DEFAULT_METALLIC = 0.0f;
	/** Flag byte values. */
	public static final int FLAG_DERIVE = 0b1111_1111;
	/**
	 * FLAG_DERIVE's 0xFF is the low byte that fromLabPbr and fromMer write into every texel. 128
	 * is the 0x80 low byte of the neutral fill that generateOne writes for sprites without an
	 * authored map.
	 */
	public static final int FLAG_SHADED = 128;
	public static final int FLAG_VANILLA = 0;

	/** Cap on animation frames taken from one map strip. */
	private static final int MAX_FRAMES = 64;

	private DecoMaterialGenerator() {}

	/** One sprite the generator may derive maps for. */
	public record Region(Identifier spriteId, int x, int y, int w, int h, int padding) {}

	/**
	 * One derived rect. {@code material} is the base frame, packed
	 * {@code (rough<<24)|(metal<<16)|(emis<<8)|flags}. {@code normal} is the
	 * packed tangent-space normal (or height), or {@code null} when no
	 * {@code _n}/{@code _normal} map nor {@code _heightmap} exists.
	 * {@code frames} holds every animation frame of the material map, or
	 * {@code null} for a single-frame map; {@link #frame(int)} returns the
	 * buffer for a frame index.
	 *
	 * {@code emissiveColor} is the emission-weighted albedo colour of the
	 * glowing texels, packed {@code R<<16 | G<<8 | B} with the brightest channel
	 * at full, or {@code 0} when nothing glows.
	 *
	 * {@code albedo} is the resampled colour strip, present only for rects
	 * that glow.
	 */
	public record Rect(Identifier spriteId, int x, int y,
			int w, int h, int padding,
			int[] material, int @Nullable [] normal,
			boolean heightMap, int @Nullable [][] frames,
			int emissiveColor, int @Nullable [][] albedo
	) {
		/** The per-frame material buffer ({@link #material} for a static map). */
		public int[] frame(int index) {
			// floorMod wraps any index into range: with 4 frames, index 9 gives 1 and index -1
			// gives 3, so callers can pass an unbounded tick counter.
			return frames == null ? material : frames[Math.floorMod(index, frames.length)];
		}
	}

	/** @param authored how many rects carried authored (LabPBR/MER) maps. */
	public record Result(List<Rect> rects, int authored) {}

	/**
	 * Derives maps for {@code regions}. {@code derivedEmissive} turns on the
	 * emissive mask derived from the albedo of light-emitting blocks. Returns
	 * only the rects that carry material, normals or derived emission.
	 */
	public static Result generate(List<Region> regions, ResourceManager resources, boolean derivedEmissive) {
		// Scans the whole block registry once per call. An empty map makes generateOne skip every
		// glow lookup.
		Map<Identifier, Float> emissiveByTexture = derivedEmissive ? emissiveByTexture() : Map.of();
		// One listing of all map resources turns most companion lookups into a
		// set check; if the listing fails, each file is looked up directly.
		knownMaps = listMaps(resources);
		// Workers add concurrently, so the list must be synchronized; rect order follows
		// completion, not input order.
		List<Rect> rects = Collections.synchronizedList(new ArrayList<>());
		AtomicInteger authored = new AtomicInteger();
		regions.parallelStream().forEach(region -> {
			try {
				// A null result covers companion sprites, empty regions, a missing albedo,
				// materials with pbr disabled and sprites with nothing to drive.
				Rect rect = generateOne(region, resources, emissiveByTexture, authored);
				if (rect != null) {
					rects.add(rect);
				}
			}
			catch (Exception ex) {
				// One malformed map must never abort the whole generation.
				Decocraft.LOGGER.debug("Decocraft PBR: material generation skipped {}: {}",
					region.spriteId(), ex.toString());
			}
		});
		// forEach on a parallel stream returns only after every worker finishes, so the copy is a
		// complete, unsynchronized snapshot.
		return new Result(new ArrayList<>(rects), authored.get());
	}

	/** Texture-file suffixes {@link #listMaps(ResourceManager)} catalogs. */
	private static final String[] MAP_SUFFIXES = { "_s.png", "_mer.png", "_mers.png", "_n.png", "_normal.png", "_heightmap.png" };

	/**
	 * The set of catalogued map resources, or {@code null} when the listing
	 * fails (callers then probe each file individually).
	 */
	private static Set<Identifier> listMaps(ResourceManager resources) {
		try {
			// Only the ids are kept, as an immutable set, so later lookups never open a resource
			// just to test existence.
			return Set.copyOf(resources.listResources("textures", id -> {
				String path = id.getPath();
				for (String suffix : MAP_SUFFIXES) {
					if (path.endsWith(suffix)) {
						return true;
					}
				}
				return false;
			}).keySet());
		}
		catch (RuntimeException ex) {
			// Returning null rather than an empty set makes readKnownMap read every id directly
			// instead of treating every map as absent.
			Decocraft.LOGGER.debug("Decocraft PBR: listing material maps failed, looking each up: {}", ex.toString());
			return null;
		}
	}

	/**
	 * {@link #read} behind {@link #knownMaps}' existence filter: an id the
	 * listing didn't catalogue is an immediate null; without a listing every
	 * id is read directly.
	 */
	private static BufferedImage readKnownMap(ResourceManager resources, Identifier id) {
		// The volatile field is read once into a local, so the null test and the contains check
		// use the same set.
		Set<Identifier> known = knownMaps;
		return known == null || known.contains(id) ? read(resources, id) : null;
	}

	/** The catalogued map index for the current run; {@code null} = unfiltered. */
	@Nullable private static volatile Set<Identifier> knownMaps;

	/**
	 * Returns null when the sprite is itself a companion map, has no area, lacks an albedo, is
	 * disabled by its json, or yields no material, normal or glow. Otherwise it returns a Rect
	 * whose material buffer is always w*h texels.
	 */
	@Nullable
	private static Rect generateOne(Region region, ResourceManager resources,
			Map<Identifier, Float> emissiveByTexture, AtomicInteger authored) {
		Identifier spriteId = region.spriteId();
		String spritePath = spriteId.getPath();
		// Map sprites themselves are companions of a base texture, not bases.
		if (spritePath.endsWith("_n") || spritePath.endsWith("_s")
				|| spritePath.endsWith("_e") || spritePath.endsWith("_mer")
				|| spritePath.endsWith("_mers") || spritePath.endsWith("_normal")
				|| spritePath.endsWith("_specular") || spritePath.endsWith("_heightmap")) {
			// Without this test a sprite such as stone_n would be treated as a base and would look
			// for stone_n_n.
			return null;
		}
		int w = region.w();
		int h = region.h();
		// resample and fromNormalMap divide the map width by w, so a zero size cannot reach them.
		if (w <= 0 || h <= 0) {
			return null;
		}
		// A *_deco_unlit sprite keeps its own id but resolves its companion maps
		// against the stripped base path, with emission cleared below.
		boolean unlit = spritePath.endsWith("_deco_unlit");
		// From here on the map lookups, the decoref and the json policy all use the base path,
		// while spriteId keeps the original id for the Rect and the glow lookup.
		spritePath = DecoUnlitSprites.base(spritePath);
		// Per-block policy: a material whose json sets "pbr": false gets no rect.
		String decoref = null;
		if (spritePath.startsWith("block/")) {
			String materialName = spritePath.substring("block/".length());
			// The sprite names the material; the policy and light data belong to
			// the resolved decoref, where one exists.
			decoref = ModuleBlocks.MATERIAL_TO_DECOREF.getOrDefault(materialName, materialName);
			JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(decoref);
			// Only an explicit false disables the sprite; a missing entry or a null pbr field
			// leaves it eligible.
			if (entry != null && Boolean.FALSE.equals(entry.pbr)) {
				return null;
			}
		}
		String base = "textures/" + spritePath;
		// A rect needs an albedo to compare map aspect and sample colours from.
		BufferedImage albedo = read(resources, Identifier.fromNamespaceAndPath(
			spriteId.getNamespace(), base + ".png"));
		// Even when companion maps exist, a sprite whose albedo can't be read gets no rect.
		if (albedo == null) {
			return null;
		}

		int[] material = null;
		int[][] frames = null;
		// LabPBR wins outright: MER maps are tried only when no _s map is found at any parent
		// tier.
		BufferedImage lab = readMap(resources, spriteId.getNamespace(), base, "_s.png", albedo);
		if (lab != null) {
			// resample always returns at least one frame, so frames[0] exists and serves as the
			// base frame.
			frames = fromLabPbr(lab, w, h);
			material = frames[0];
		}
		else {
			BufferedImage mer = readMap(resources, spriteId.getNamespace(), base, albedo, "_mer.png", "_mers.png");
			if (mer != null) {
				frames = fromMer(mer, w, h);
				material = frames[0];
			}
		}
		// A single-frame source is treated as static.
		if (frames != null && frames.length <= 1) {
			frames = null;
		}
		// Unlit variants never glow: strip any emission the source maps carried.
		if (unlit && material != null) {
			// material is the same array as frames[0], so that frame is cleared twice; the second
			// pass changes nothing.
			clearEmissive(material);
			if (frames != null) {
				for (int[] frame : frames) {
					clearEmissive(frame);
				}
			}
		}

		int[] normal = null;
		boolean heightMap = false;
		// _n is preferred over _normal. bedrockNormal selects decoding Z from the blue channel
		// instead of reconstructing it.
		BufferedImage normalMap = readMap(resources, spriteId.getNamespace(), base, "_n.png", albedo);
		boolean bedrockNormal = false;
		// Bedrock "_normal" maps carry Z in the blue channel.
		if (normalMap == null) {
			normalMap = readMap(resources, spriteId.getNamespace(), base, "_normal.png", albedo);
			bedrockNormal = normalMap != null;
		}
		if (normalMap != null) {
			normal = fromNormalMap(normalMap, w, h, bedrockNormal);
		}
		else {
			// No normal map: use a grayscale height map (first frame) instead.
			BufferedImage height = readMap(resources, spriteId.getNamespace(), base, "_heightmap.png", albedo);
			if (height != null) {
				// Only the first frame of a height strip is kept. heightMap marks that the low
				// byte carries height, not encoded Z.
				normal = fromHeightMap(height, w, h)[0];
				heightMap = true;
			}
		}

		// Derived emissive for textures that ship no material map, gated by the
		// block's real light emission.
		Float glow = null;
		// Derived glow applies only when no authored material was found and the sprite isn't an
		// unlit variant.
		if (material == null && !unlit && !emissiveByTexture.isEmpty()) {
			glow = emissiveByTexture.get(spriteId);
			if (glow == null && decoref != null) {
				// Falls back to the decoref's block id, because the sprite names a material while
				// the emitting block may be registered under its decoref.
				glow = emissiveByTexture.get(Identifier.fromNamespaceAndPath(spriteId.getNamespace(), "block/" + decoref));
			}
		}
		if (material == null && normal == null && glow == null) {
			// Nothing at all to drive.
			return null;
		}
		// A sprite without authored material still participates with a neutral
		// set, but isn't counted as authored.
		if (material != null) {
			// Counts only rects with a LabPBR or MER map; neutral fills and glow-only rects are
			// left out.
			authored.incrementAndGet();
		}
		else {
			material = new int[w * h]; // full roughness, no metal, no emission, low byte 0x80
			// Each texel is roughness 0xFF (DEFAULT_ROUGHNESS), metal 0, emission 0 and low byte
			// 0x80.
			Arrays.fill(material, 0xFF000080);
			if (glow != null) {
				byte[] mask = emissiveMask(albedo, glow, w, h);
				for (int i = 0; i < material.length; i++) {
					// The emission byte is zero after the fill, so OR-ing the mask into bits 8 to
					// 15 sets it exactly.
					material[i] |= (mask[i] & 0xFF) << 8;
				}
			}
		}
		int[][] colours = null;
		boolean glows = false;
		// The base frame is checked first. The frames loop then catches animated maps whose
		// emission appears only in later frames.
		for (int texel : material) {
			if (((texel >> 8) & 0xFF) > 0) {
				glows = true;
				break;
			}
		}
		if (frames != null) {
			// The !glows condition ends the outer loop once an inner break has found a glowing
			// texel.
			for (int f = 0; f < frames.length && !glows; f++) {
				for (int texel : frames[f]) {
					if (((texel >> 8) & 0xFF) > 0) {
						glows = true;
						break;
					}
				}
			}
		}
		if (glows) {
			// Colour strip resampled from the albedo, kept only for glowing rects.
			colours = resample(albedo, w, h, argb -> argb);
		}
		// The emissive colour is taken from the base material frame only.
		return new Rect(spriteId, region.x(), region.y(), w, h, region.padding(), material,
			normal, heightMap, frames, emissiveColor(albedo, material, w, h), colours);
	}

	/**
	 * The emission-weighted albedo colour of a rect, packed
	 * {@code R<<16 | G<<8 | B}: averaged over the glowing, non-transparent
	 * texels (weight = emission / 255) and rescaled so the brightest channel is
	 * full. {@code 0} when the rect emits nothing.
	 */
	private static int emissiveColor(BufferedImage albedo, int[] material, int w, int h) {
		// The albedo is read texel-for-texel at (x, y), clamped to its edges, and is not rescaled
		// the way resample does.
		int iw = albedo.getWidth();
		int ih = albedo.getHeight();
		double r = 0;
		double g = 0;
		double b = 0;
		double weight = 0;
		for (int y = 0; y < h; y++) {
			int sy = Math.min(ih - 1, y);
			for (int x = 0; x < w; x++) {
				int e = (material[y * w + x] >> 8) & 0xFF;
				if (e <= 0) {
					continue;
				}
				int argb = albedo.getRGB(Math.min(iw - 1, x), sy);
				// Texels with alpha below 8 count as transparent and add neither colour nor
				// weight.
				if (((argb >>> 24) & 0xFF) < 8) {
					continue;
				}
				double wgt = e / 255.0;
				r += ((argb >> 16) & 0xFF) * wgt;
				g += ((argb >> 8) & 0xFF) * wgt;
				b += (argb & 0xFF) * wgt;
				weight += wgt;
			}
		}
		if (weight <= 0) {
			return 0;
		}
		// The sum is never divided by weight, because rescaling to the peak channel cancels it.
		// Example: one texel with e 255 and colour (200, 100, 50) gives k 1.275, packed as 255,
		// 128, 64.
		double peak = Math.max(r, Math.max(g, b));
		// The floor avoids dividing by zero: black glowing texels give a zero peak, and every
		// channel then rounds to 0.
		double k = 255.0 / Math.max(peak, 1e-6);
		return (clampByte((float) (r * k / 255.0)) << 16)
			| (clampByte((float) (g * k / 255.0)) << 8)
			| clampByte((float) (b * k / 255.0));
	}

	/**
	 * The light emission of each light-emitting block, keyed by texture id
	 * ({@code namespace:block/<path>}): the maximum over every possible state,
	 * scaled to {@code [0, 1]}. Blocks whose states can't be probed or that
	 * emit nothing are left out.
	 */
	private static Map<Identifier, Float> emissiveByTexture() {
		// Each block is keyed by its own registry id under block/, which matches the sprite ids
		// generateOne looks up.
		Map<Identifier, Float> out = new HashMap<>();
		for (Block block : BuiltInRegistries.BLOCK) {
			// Max emission across every possible state, not just the default.
			int emission = 0;
			// A block whose states throw while being probed is skipped entirely.
			try { for (BlockState state : block.getStateDefinition().getPossibleStates())
				{ emission = Math.max(emission, state.getLightEmission()); } }
			catch (Exception ignored) { continue; }
			if (emission <= 0) {
				continue;
			}
			Identifier id = BuiltInRegistries.BLOCK.getKey(block);
			if (id != null) {
				// Light levels scale by 15: level 15 gives 1.0 and level 7 gives about 0.467. min
				// caps any level above 15.
				out.put(Identifier.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath()),
					Math.min(1f, emission / 15f));
			}
		}
		return out;
	}

	/**
	 * Nearest-samples a map to {@code w x h}, keeping every animation frame:
	 * frames are stacked vertically with the aspect preserved, up to
	 * {@link #MAX_FRAMES}. {@code pack} maps one source ARGB texel to an output
	 * int. Returns one entry per frame (a single map → one frame).
	 */
	private static int[][] resample(BufferedImage image, int w, int h, IntUnaryOperator pack) {
		// Example: a 16x16 rect and a 32x128 map give scale 2, frameH 32 and count 4. Row 5 of
		// frame 2 then samples source row 64 + 10 = 74.
		int iw = image.getWidth();
		int ih = image.getHeight();
		float scale = (float) iw / w;          // aspect preserved (frame is w x h)
		int frameH = Math.max(1, Math.round(h * scale));
		// A map shorter than one frame gives 0 here, raised to 1, so its rows are read clamped to
		// the bottom edge.
		int count = Math.max(1, Math.min(MAX_FRAMES, ih / frameH)); // frames actually present in this source
		int[][] out = new int[count][w * h];
		for (int f = 0; f < count; f++) {
			int rowOffset = f * frameH;
			for (int y = 0; y < h; y++) {
				int sy = Math.min(ih - 1, rowOffset + (int) (y * scale));
				for (int x = 0; x < w; x++) {
					int sx = Math.min(iw - 1, (int) (x * scale));
					out[f][y * w + x] = pack.applyAsInt(image.getRGB(sx, sy));
				}
			}
		}
		return out;
	}

	/** Every frame of a LabPBR {@code _s} map, packed {@code rough<<24|metal<<16|emis<<8|0xFF}. */
	private static int[][] fromLabPbr(BufferedImage image, int w, int h) {
		// Smoothness 0.5 gives roughness 0.25, byte 64. A green value of 230 or above is fully
		// metallic and anything lower is dielectric.
		return resample(image, w, h, argb -> {
			// Roughness is the squared complement of smoothness.
			float smooth = ((argb >> 16) & 0xFF) / 255.0f;
			float roughness = (1.0f - smooth) * (1.0f - smooth);
			float metallic = ((argb >> 8) & 0xFF) >= 230 ? 1.0f : 0.0f;
			int a = (argb >>> 24) & 0xFF;
			// Alpha 254 gives full emission 255, alpha 127 gives 128, and alpha 255 gives none.
			float emissive = a >= 255 ? 0.0f : a / 254.0f; // alpha 255 means no emission
			return (clampByte(roughness) << 24) | (clampByte(metallic) << 16)
				| (clampByte(emissive) << 8) | 0xFF;
		});
	}

	/** Every frame of a Bedrock {@code _mer}/{@code _mers} map: R=metallic, G=emissive, B=roughness. */
	private static int[][] fromMer(BufferedImage image, int w, int h) {
		// MER channels are copied unscaled and reordered into the material layout, with low byte
		// 0xFF.
		return resample(image, w, h, argb -> {
			int metallic = (argb >> 16) & 0xFF;
			int emissive = (argb >> 8) & 0xFF;
			int roughness = argb & 0xFF;
			return (roughness << 24) | (metallic << 16) | (emissive << 8) | 0xFF;
		});
	}

	/**
	 * A tangent-space normal map re-encoded to {@code w x h} by averaging the
	 * decoded normals over each texel's footprint, first frame only, packed
	 * {@code (x<<24)|(y<<16)|a}. For {@code _n} Z is reconstructed as
	 * {@code sqrt(1-x^2-y^2)} and the low byte is {@code 0}; for Bedrock
	 * {@code _normal} Z is read from blue and the low byte stores the encoded Z,
	 * at least {@code 0x80}.
	 */
	private static int[] fromNormalMap(BufferedImage image, int w, int h, boolean bedrock) {
		// Box-filters the map: with a 32-wide map and w 16 (scale 2), output x 3 averages source
		// columns 6 and 7. When the map is smaller than the rect, each output texel reads one
		// source texel.
		int iw = image.getWidth();
		int ih = image.getHeight();
		float scale = (float) iw / w;           // aspect preserved (frame is w x h)
		int frames = 1;               // first frame only
		int[] out = new int[frames * w * h];
		for (int y = 0; y < h; y++) {
			int y0 = (int) (y * scale);
			int y1 = Math.min(ih, Math.max(y0 + 1, (int) ((y + 1) * scale)));
			for (int x = 0; x < w; x++) {
				int x0 = (int) (x * scale);
				int x1 = Math.min(iw, Math.max(x0 + 1, (int) ((x + 1) * scale)));
				double sx = 0;
				double sy = 0;
				double sz = 0;
				for (int py = Math.min(ih - 1, y0); py < y1; py++) {
					for (int px = Math.min(iw - 1, x0); px < x1; px++) {
						int argb = image.getRGB(px, py);
						// Dividing by 127.5 and subtracting 1 maps byte 0 to -1 and byte 255 to
						// +1.
						double nx = ((argb >> 16) & 0xFF) / 127.5 - 1.0;
						double ny = ((argb >> 8) & 0xFF) / 127.5 - 1.0;
						double nz = bedrock
							? (argb & 0xFF) / 127.5 - 1.0
							: Math.sqrt(Math.max(0.0, 1.0 - nx * nx - ny * ny));
						sx += nx;
						sy += ny;
						sz += nz;
					}
				}
				double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
				// Opposing normals can cancel to a near-zero sum; the texel then falls back to
				// flat (0, 0, 1).
				if (len < 1e-6) {
					sx = 0;
					sy = 0;
					sz = 1;
					len = 1;
				}
				int r = clampByte((float) (sx / len * 0.5 + 0.5));
				int g = clampByte((float) (sy / len * 0.5 + 0.5));
				// Bits 8 to 15 always stay zero. The low byte is 0 for _n maps and at least 0x80
				// for _normal maps.
				int a = bedrock ? Math.max(0x80, clampByte((float) (sz / len * 0.5 + 0.5))) : 0;
				out[y * w + x] = (r << 24) | (g << 16) | a;
			}
		}
		return out;
	}

	/**
	 * A grayscale height map, per frame: flat normal bytes {@code 0x8080FF}
	 * in the upper bytes and the height (red channel) in the low byte.
	 */
	private static int[][] fromHeightMap(BufferedImage image, int w, int h) {
		// The upper bytes hold 0x80, 0x80 (x and y at zero) and 0xFF for Z. rawGray has made grey
		// maps' channels equal, so red is the grey height.
		return resample(image, w, h, argb -> 0x8080ff00 | ((argb >> 16) & 0xFF));
	}

	/** Brightest RGB channel → emission byte, gated to bright, non-transparent texels. */
	private static byte[] emissiveMask(BufferedImage image, float glow, int w, int h) {
		// Example: a brightest channel of 0.77 gives t 0.5 and t cubed 0.125, so glow 1.0 yields
		// byte 32. Values at or below 0.62 give 0, and values at or above 0.92 give glow times
		// 255.
		byte[] mask = new byte[w * h];
		int iw = image.getWidth();
		int ih = image.getHeight();
		for (int y = 0; y < h; y++) {
			// Like emissiveColor, the albedo is read unscaled at the rect's coordinates, so the
			// mask matches the texels that emissiveColor weighs.
			int sy = Math.min(ih - 1, y);
			for (int x = 0; x < w; x++) {
				int sx = Math.min(iw - 1, x);
				int argb = image.getRGB(sx, sy);
				if (((argb >>> 24) & 0xFF) < 8) {
					continue;
				}
				double value = Math.max((argb >> 16) & 0xFF, Math.max((argb >> 8) & 0xFF, argb & 0xFF)) / 255.0;
				// Cubed soft threshold over [0.62, 0.92], scaled by the block's light level.
				double t = Math.max(0.0, Math.min(1.0, (value - 0.62) / 0.30));
				mask[y * w + x] = (byte) clampByte((float) (t * t * t * glow));
			}
		}
		return mask;
	}

	/** Zeroes the emission byte of a material buffer in place. */
	private static void clearEmissive(int[] texels) {
		for (int i = 0; i < texels.length; i++) {
			// Only bits 8 to 15 are cleared; roughness, metal and the flag byte are kept.
			texels[i] &= ~0xFF00;
		}
	}

	private static int clampByte(float value) {
		// Maps 0..1 to 0..255 with rounding: 0.5 gives 128, and negative or NaN-free overshoots
		// clamp to 0 or 255.
		return Math.max(0, Math.min(255, Math.round(value * 255.0f)));
	}

	/**
	 * Reads a texture map by path suffix (e.g. {@code "_n.png"} → {@code …_n.png}),
	 * or {@code null} when none is found.
	 */
	static BufferedImage readMap(ResourceManager resources, String namespace, String base, String suffix, BufferedImage albedo) {
		// Delegates with one suffix, so single-map lookups share the same parent-name fallback.
		return readMap(resources, namespace, base, albedo, suffix);
	}

	/**
	 * {@link #readMap(ResourceManager, String, String, String, BufferedImage)} over
	 * several suffixes at every tier (first hit in suffix order wins per tier),
	 * nearest name first.
	 */
	static BufferedImage readMap(ResourceManager resources, String namespace, String base, BufferedImage albedo,
			String... suffixes) {
		// An exact-name hit is returned without the aspect check that parent names must pass.
		for (String suffix : suffixes) {
			BufferedImage own = readKnownMap(resources, Identifier.fromNamespaceAndPath(namespace, base + suffix));
			if (own != null) {
				return own;
			}
		}
		// Fall back to parent names by trimming trailing "_segment"s, stopping at
		// the directory or at a numeric segment; a parent map is accepted only if
		// its aspect matches the albedo's.
		String name = base;
		while (true) {
			int cut = name.lastIndexOf('_');
			// Stops when no underscore is left in the file name or it starts the name, and before
			// trimming a numeric segment. Example: oak_log_top tries oak_log, then oak, then
			// stops; lamp_2 never borrows lamp's maps.
			if (cut <= name.lastIndexOf('/') + 1 || isNumber(name.substring(cut + 1))) {
				return null;
			}
			name = name.substring(0, cut);
			for (String suffix : suffixes) {
				BufferedImage image = readKnownMap(resources, Identifier.fromNamespaceAndPath(namespace, name + suffix));
				if (image != null // cross-multiplied aspect test, exact in ints
						&& (long) image.getWidth() * albedo.getHeight() == (long) image.getHeight() * albedo.getWidth()) {
					return image;
				}
			}
		}
	}

	/**
	 * An empty segment, as after a trailing underscore, isn't numeric, so that name is trimmed
	 * rather than stopped at.
	 */
	private static boolean isNumber(String segment) {
		if (segment.isEmpty()) {
			return false;
		}
		for (int i = 0; i < segment.length(); i++) {
			if (!Character.isDigit(segment.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Converts grayscale images from their raw samples, scaled to 8 bits, into
	 * ARGB so data maps aren't altered by colour-space conversion; other images
	 * are returned as they are.
	 */
	private static BufferedImage rawGray(BufferedImage image) {
		// Grey images are converted by hand because getRGB on them would pass samples through a
		// colour-space conversion and change data values.
		if (image.getColorModel().getColorSpace().getType() != java.awt.color.ColorSpace.TYPE_GRAY) {
			return image;
		}
		Raster raster = image.getRaster();
		int bands = raster.getNumBands();
		// Example: 16-bit grey gives max 65535, so sample 32768 becomes 127; 65535 * 255 still
		// fits in an int.
		int max = (1 << image.getColorModel().getComponentSize(0)) - 1;
		BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int g = raster.getSample(x, y, 0) * 255 / max;
				// A second band is taken as alpha; single-band images become opaque.
				int a = bands > 1 ? raster.getSample(x, y, 1) * 255 / max : 0xFF;
				out.setRGB(x, y, (a << 24) | (g << 16) | (g << 8) | g);
			}
		}
		return out;
	}

	private static BufferedImage read(ResourceManager resources, Identifier id) {
		// Every failure returns null: a missing resource, a format ImageIO can't decode, a
		// zero-width image or any exception while reading. Callers therefore treat unreadable maps
		// as absent.
		Optional<Resource> resource = resources.getResource(id);
		if (resource.isEmpty()) {
			return null;
		}
		try (InputStream in = resource.get().open()) {
			BufferedImage image = ImageIO.read(in);
			return image != null && image.getWidth() != 0 ? rawGray(image) : null;
		}
		catch (Exception ex) {
			return null;
		}
	}

}
