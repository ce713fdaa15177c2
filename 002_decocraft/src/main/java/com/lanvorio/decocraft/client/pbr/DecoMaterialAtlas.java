/*
 * Keeps PBR material and normal textures that line up texel for texel with the block atlas, plus
 * separate page layers for maps of sprites placed on pages. rebuild runs for each new atlas
 * layout: it allocates and clears the textures, collects the sprite regions on the render thread
 * and hands them to DecoMaterialGenerator in a background future. tick runs on the render thread
 * and calls applyPending, which uploads the finished result only if the generation counter still
 * matches; it then re-uploads the frames of animated sprites. The emissive rects that applyPending
 * stores back the UV queries emission and emissionFrames, which turn global UVs into atlas or page
 * texels through texel. close frees every texture this class owns.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.pages.DecoPageSheets;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.render.DecoColors;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;
import com.lanvorio.decocraft.mixin.client.TextureAtlasSpriteAccessor;
import com.lanvorio.decocraft.models.bbmodel.DecoTranslucency;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Material and normal atlases laid out like the block atlas. Materials are generated in the
 * background from the sprites' sources and uploaded on the render thread; maps of sprites placed
 * on the map pages go to separate page layers instead of the atlas.
 */
@Environment(EnvType.CLIENT)
public final class DecoMaterialAtlas {

	private DecoMaterialAtlas() {}

	/**
	 * This is 255 in the red channel and zero in the others, alpha included. It clears the
	 * material atlas and the fallback, and it fills the material pages.
	 */
	private static final int DEFAULT_MATERIAL_ARGB = 0 | Math.round(1.0F * 255f) << 16;
	/**
	 * 0x80 in red and green, with blue and alpha zero. It clears the normal atlas and the
	 * fallback, and it fills the normal pages.
	 */
	private static final int FLAT_NORMAL_ARGB = 0x80 << 16
			| 0x80 << 8;

	/**
	 * Passed as the usage argument to every texture created here.
	 */
	private static final int USAGE = 13;

	/**
	 * Recreated on each rebuild at the atlas size, and closed before it is replaced. material and
	 * normal are always created and closed together.
	 */
	private static GpuTexture material;
	private static GpuTexture normal;
	/**
	 * 1x1 defaults created on the first rebuild and then kept across rebuilds until close.
	 */
	private static GpuTexture fallbackMaterial;
	private static GpuTexture fallbackNormal;
	/** The block atlas the colour planes belong to. */
	private static @Nullable GpuTexture blockAtlas;
	/**
	 * Start at 1, and rebuild clamps them to at least 1, so the divisions in uvOf never divide by
	 * zero.
	 */
	private static int atlasWidth = 1, atlasHeight = 1;
	/**
	 * Incremented by each rebuild. pendingGeneration records which rebuild started the current
	 * future, so applyPending drops a result from a rebuild that has since been replaced.
	 */
	private static int generation = 0;
	/** Bumps whenever deferred GPU uploads land. */
	private static int materialsVersion = 0;
	/**
	 * Read and cleared by applyPending. close sets it to null, so a generation that finishes after
	 * close is never applied.
	 */
	private static volatile CompletableFuture<DecoMaterialGenerator.Result> pending;
	private static volatile int pendingGeneration = -1;
	/** Animated block sprites, for per-frame material updates. */
	private static final Map<Identifier, DecoMaterialGenerator.Rect> ANIMATED = new HashMap<>();
	/**
	 * Filled only in applyPending, from rects whose emissiveColor is nonzero, and cleared on every
	 * rebuild.
	 */
	private static final Map<Identifier, Integer> EMISSIVE_COLORS = new ConcurrentHashMap<>();
	private static final Map<Identifier, DecoMaterialGenerator.Rect> EMISSIVE_RECTS = new ConcurrentHashMap<>();

	// Page layers for maps kept out of the atlas: layers [0 .. pages) carry the material maps and
	// [pages .. 2*pages) the normal maps.
	public static final DecoPageSheets MAP_SHEETS = new DecoPageSheets("Decocraft map pages", DecoPageSheets.names("DecoMaterialPages", 2),
			DecoPages.SIZE, 0, false);
	/** Index of the first map page; U >= 1 addresses pages from here on. */
	private static int mapFirst;
	/** Pages reserved per kind (materials / normals). */
	private static int mapPages;
	/** Sprites whose maps use the page layers rather than the atlas. */
	private static final Set<Identifier> PAGED = ConcurrentHashMap.newKeySet();

	/** Index of the first map page. */
	public static int mapFirst() { return mapFirst; }
	/** Pages reserved for each of the two kinds, or 0 when no page layers exist. */
	public static int mapPages() { return MAP_SHEETS.layers() > 0 ? mapPages : 0; }

	/**
	 * Maps a global UV to {paged, x, y} texel coordinates. U < 1 addresses the atlas; U >= 1
	 * addresses the map pages, stacked vertically by page. Null for a page outside this range.
	 */
	private static int[] texel(float u, float v, float edge) {
		// Atlas case, for example u = 0.25 with atlasWidth 1024 and edge 0 gives x = 256.
		if (u < 1f) {
			return new int[] { 0, (int) Math.floor(u * atlasWidth + edge), (int) Math.floor(v * atlasHeight + edge) };
		}
		// Paged case, for example u = 3.5 with mapFirst 1 gives page 3 - 1 - 1 = 1 and x = 0.5 *
		// 2048 = 1024. y becomes 2048 + v * 2048 because pages stack vertically, the same layout
		// rebuild gives the regions and writeMapPage splits again with y / size.
		int page = (int) Math.floor(u) - 1 - mapFirst;
		// This also returns null for every paged U when mapPages is 0.
		if (page < 0 || page >= mapPages) return null;
		final int size = DecoPages.SIZE;
		return new int[] { 1, (int) Math.floor((u - Math.floor(u)) * size + edge),
				page * size + (int) Math.floor(v * size + edge) };
	}

	/** The global U/V of a texel's centre, the inverse of {@link #texel}. */
	private static float[] uvOf(boolean paged, int x, int y) {
		// The +0.5 lands on the texel centre, so feeding the result back through texel with edge 0
		// returns the same texel.
		if (!paged) return new float[] { (x + 0.5f) / atlasWidth, (y + 0.5f) / atlasHeight };
		final int size = DecoPages.SIZE;
		// y / size is integer division and recovers the page. For example, mapFirst 1 with x =
		// 1024 and y = 2058 gives u = 1 + 1 + 1 + 1024.5/2048 ≈ 3.5002 and v = 10.5/2048.
		return new float[] { mapFirst + y / size + 1 + (x + 0.5f) / size, (y % size + 0.5f) / size };
	}

	/**
	 * Null for sprites without emission, and for every sprite before the first result is applied.
	 */
	public static DecoMaterialGenerator.Rect emissiveRect(Identifier spriteId) {
		return EMISSIVE_RECTS.get(spriteId);
	}

	/**
	 * Both arrays hold one entry per frame, in frame order.
	 */
	public record EmissionFrames(net.minecraft.resources.Identifier sprite, int[] emissive, int[] albedo) {}

	/**
	 * Per-frame emissive mask values (0..255) and albedo colours of the texel at a global UV, or
	 * null when no emissive sprite covers it.
	 */
	public static @Nullable EmissionFrames emissionFrames(float u, float v) {
		int[] at = texel(u, v, 0f);
		if (at == null) return null;
		boolean paged = at[0] == 1;
		int px = at[1];
		int py = at[2];
		// Linear scan in which the first rect containing the texel wins.
		for (DecoMaterialGenerator.Rect rect : EMISSIVE_RECTS.values()) {
			// The paged flag must match because atlas texels and page texels share the same
			// numeric range.
			if (PAGED.contains(rect.spriteId()) != paged
					|| px < rect.x() || py < rect.y() || px >= rect.x() + rect.w() || py >= rect.y() + rect.h()) continue;
			// Row-major index into the rect's w*h texel grid.
			int k = (py - rect.y()) * rect.w() + (px - rect.x());
			int[][] alb = rect.albedo();
			// The count is the larger of the material frame count and the albedo frame count. A
			// sprite with neither gives 1.
			int count = Math.max(rect.frames() != null ? rect.frames().length : 1, alb != null ? alb.length : 1);
			int[] emissive = new int[count];
			int[] albedo = new int[count];
			for (int f = 0; f < count; f++) {
				// The emission mask is read from bits 8..15, the green byte, of each material
				// texel.
				emissive[f] = (rect.frame(f)[k] >> 8) & 0xFF;
				// The albedo cycles with f % alb.length. Missing albedo is reported as 0xFFFFFFFF.
				albedo[f] = alb != null ? alb[f % alb.length][k] : 0xFFFFFFFF;
			}
			return new EmissionFrames(rect.spriteId(), emissive, albedo);
		}
		return null;
	}

	/**
	 * {emission, u, v} for a quad's UV range: the mean over its texels of each texel's brightest
	 * frame, plus the UV of the texel that stays brightest across all frames. Null when nothing
	 * emits.
	 */
	public static float[] emission(float u0, float v0, float u1, float v1) {
		// The ±0.001 nudges both corners inward. A UV that lands exactly on a texel edge, such as
		// a far corner at x = 16.0, then resolves to texel 15 instead of pulling in the neighbour.
		int[] lo = texel(Math.min(u0, u1), Math.min(v0, v1), 0.001f);
		int[] hi = texel(Math.max(u0, u1), Math.max(v0, v1), -0.001f);
		// Both corners must lie in the same space, atlas or pages, or there is no answer.
		if (lo == null || hi == null || lo[0] != hi[0]) return null;
		boolean paged = lo[0] == 1;
		int px0 = lo[1];
		// px1 and py1 are exclusive bounds.
		int px1 = hi[1] + 1;
		int py0 = lo[2];
		int py1 = hi[2] + 1;
		// Only the centre texel picks the sprite. max(px0 + 1, px1) gives a degenerate range a
		// width of 1, for example px0 = px1 = 10 gives cx = 10.
		int cx = (px0 + Math.max(px0 + 1, px1)) / 2;
		int cy = (py0 + Math.max(py0 + 1, py1)) / 2;
		for (DecoMaterialGenerator.Rect rect : EMISSIVE_RECTS.values()) {
			if (PAGED.contains(rect.spriteId()) != paged
					|| cx < rect.x() || cy < rect.y() || cx >= rect.x() + rect.w() || cy >= rect.y() + rect.h()) continue;
			// A static sprite is treated as a single frame made of its material.
			int[][] frames = rect.frames() != null ? rect.frames() : new int[][] { rect.material() };
			double sum = 0;
			int count = 0;
			int peak = -1; // max emission over the covered texels
			long bestRank = -1;
			int bestX = 0, bestY = 0;

			// Only the texels of the quad that lie inside the sprite.
			for (int y = Math.max(py0, rect.y()); y < Math.min(Math.max(py1, py0 + 1), rect.y() + rect.h()); y++) {
				for (int x = Math.max(px0, rect.x()); x < Math.min(Math.max(px1, px0 + 1), rect.x() + rect.w()); x++) {
					int k = (y - rect.y()) * rect.w() + (x - rect.x());
					// Brightest, dimmest and summed emission of this texel over all frames.
					int e = 0, loE = 255, frameSum = 0;
					for (int[] frame : frames) {
						int s = frame[k];
						e = Math.max(e, (s >> 8) & 0xFF);
						loE = Math.min(loE, (s >> 8) & 0xFF);
						frameSum += (s >> 8) & 0xFF;
					}
					sum += e;
					count++;
					peak = Math.max(peak, e);
					// Rank by the dimmest frame first, then by the total.
					long rank = ((long) loE << 32) | frameSum;
					if (rank > bestRank) { bestRank = rank; bestX = x; bestY = y; }
				}
			}
			// Null when the quad overlaps none of the sprite or when every covered texel is dark
			// in every frame.
			if (count == 0 || peak <= 0) return null;
			float[] uv = uvOf(paged, bestX, bestY);
			// The mean of the per-texel maxima, scaled to 0..1, followed by the centre UV of the
			// texel picked above.
			return new float[] { (float) (sum / count / 255.0), uv[0], uv[1] };
		}
		return null;
	}

	public static int generation() { return generation; }

	/** Bumps whenever deferred GPU uploads land. */
	public static int materialsVersion() { return materialsVersion; }

	/** argb emission color for a sprite, or null when the block does not glow. */
	public static @Nullable Integer emissiveColor(Identifier spriteId) {
		return EMISSIVE_COLORS.get(spriteId);
	}

	public static @Nullable GpuTexture material() { return material; }
	public static @Nullable GpuTexture normal() { return normal; }
	public static @Nullable GpuTexture fallbackMaterial() { return fallbackMaterial; }
	public static @Nullable GpuTexture fallbackNormal() { return fallbackNormal; }
	/** The colour atlas the planes belong to. */
	public static @Nullable GpuTexture blockAtlas() { return blockAtlas; }

	/**
	 * Recreates the material and normal atlases for {@code colorAtlas} and starts generating the
	 * materials in the background.
	 */
	public static void rebuild(SpriteLoader.Preparations preparations, GpuTexture colorAtlas) {
		blockAtlas = colorAtlas;
		// Bumped first, so applyPending rejects any future still running from the previous layout.
		generation++;
		DecoModelBoxes.clearCache();
		DecoTranslucency.clear();
		GpuDevice device = RenderSystem.getDevice();
		CommandEncoder encoder = device.createCommandEncoder();
		// Only runs on the first rebuild. Later rebuilds reuse the fallbacks.
		if (fallbackMaterial == null) { // 1x1 defaults
			fallbackMaterial = device.createTexture("Decocraft PBR material fallback",
					USAGE, GpuFormat.RGBA8_UNORM, 1, 1, 1, 1);
			fallbackNormal = device.createTexture("Decocraft PBR normal fallback",
					USAGE, GpuFormat.RGBA8_UNORM, 1, 1, 1, 1);
			encoder.clearColorTexture(fallbackMaterial, DecoColors.argb(DEFAULT_MATERIAL_ARGB));
			encoder.clearColorTexture(fallbackNormal, DecoColors.argb(FLAT_NORMAL_ARGB));
		}
		// Checking material alone is enough because normal is always created and closed alongside
		// it.
		if (material != null) {
			material.close();
			normal.close();
		}
		// These maps are keyed by sprite and hold rects of the old layout, so they must be emptied
		// before the new result arrives.
		ANIMATED.clear();
		SHOWN.clear();
		FRAME_CLASS.clear();
		EMISSIVE_COLORS.clear();
		EMISSIVE_RECTS.clear();

		int w = preparations.width(), h = preparations.height();
		// The clamp affects only the UV math. The textures are created with the raw width and
		// height.
		atlasWidth = Math.max(1, w);
		atlasHeight = Math.max(1, h);
		material = device.createTexture("Decocraft PBR material atlas",
				USAGE, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
		normal = device.createTexture("Decocraft PBR normal atlas",
				USAGE, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
		// Cleared to the defaults, so sprites the generator leaves out read a default material and
		// a flat normal.
		encoder.clearColorTexture(material, DecoColors.argb(DEFAULT_MATERIAL_ARGB));
		encoder.clearColorTexture(normal, DecoColors.argb(FLAT_NORMAL_ARGB));

		// Sprite placement is read here on the render thread; the generator only gets the regions.
		List<DecoMaterialGenerator.Region> regions = new ArrayList<>();
		for (var e : preparations.regions().entrySet()) {
			TextureAtlasSprite sprite = e.getValue();
			// Sprites covered by the pages are not placed in the atlas.
			if (DecoPages.covers(e.getKey())) continue;
			int padding = ((TextureAtlasSpriteAccessor) sprite).decocraft$padding();
			// The origin is shifted past the padding to address the sprite's contents. The padding
			// is passed on so applyPending can extend normals into the border.
			regions.add(new DecoMaterialGenerator.Region(e.getKey(), sprite.getX() + padding,
					sprite.getY() + padding, sprite.contents().width(), sprite.contents().height(), padding));
		}
		// PAGED is cleared before the pages are recreated, and refilled only when page layers
		// exist.
		PAGED.clear();
		createMapPages();
		final int size = DecoPages.SIZE;
		if (MAP_SHEETS.layers() > 0) {
			for (DecoPages.MapSprite sprite : DecoPages.mapSprites()) {
				// The y offset of page * size follows the vertical stacking that texel and
				// writeMapPage expect.
				regions.add(new DecoMaterialGenerator.Region(sprite.id(), sprite.x(),
						sprite.page() * size + sprite.y(), sprite.width(), sprite.height(), 0));
				PAGED.add(sprite.id());
			}
		}

		ResourceManager resources = Minecraft.getInstance().getResourceManager();
		// The config is read here, so the background task works with a fixed flag.
		final boolean derivedEmissive = Config.pbrDerivedEmissive > 0.5f;
		pendingGeneration = generation;
		// The task gets only the region list, the resource manager and the flag. Its result
		// touches GPU state only later, in applyPending on the render thread.
		pending = CompletableFuture.supplyAsync(() -> DecoMaterialGenerator.generate(regions, resources, derivedEmissive));
		Decocraft.LOGGER.info("Decocraft PBR: material atlas {}x{} and {} map pages, generating materials for {} sprites in the background", w, h, mapPages(), regions.size());
	}

	/**
	 * (Re)allocates the map page layers and fills them with the default material and flat normal.
	 */
	private static void createMapPages() {
		// The old layers are freed before new ones are allocated.
		deleteMapPages();
		mapFirst = DecoPages.mapFirst();
		mapPages = DecoPages.mapCount();
		// When DecoPages reports no maps, or the PAGES flag is off, mapPages is forced to 0.
		// mapPages() and texel then treat every paged UV as absent.
		if (mapPages <= 0 || !DecocraftClientMixinPlugin.PAGES) {
			mapPages = 0;
			return;
		}
		final int size = DecoPages.SIZE;
		// Two layers per page: materials take [0, mapPages) and normals take [mapPages,
		// 2*mapPages).
		MAP_SHEETS.allocate(mapPages * 2);
		// Fill every layer with the defaults.
		int[] fill = { argbToRgba(DEFAULT_MATERIAL_ARGB), argbToRgba(FLAT_NORMAL_ARGB) };
		// One native buffer of size*size*4 bytes holds a full layer. It is filled once per kind,
		// reused for every page and freed in finally.
		ByteBuffer layer = MemoryUtil.memAlloc(size * size * 4).order(ByteOrder.BIG_ENDIAN);
		try {
			for (int kind = 0; kind < 2; kind++) {
				layer.clear();
				while (layer.hasRemaining()) layer.putInt(fill[kind]);
				layer.flip();
				for (int p = 0; p < mapPages; p++) {
					// The position is reset so that each upload reads the layer from its first
					// texel.
					layer.position(0);
					MAP_SHEETS.upload(kind * mapPages + p, 0, 0, 0, size, size, layer);
				}
			}
		} finally {
			MemoryUtil.memFree(layer);
		}
	}

	/** argb int -> rgba int. */
	private static int argbToRgba(int argb) {
		// For example, 0x00FF0000 becomes 0xFF000000: the alpha byte moves from the top byte to
		// the low byte.
		return (argb << 8) | (argb >>> 24);
	}

	private static void deleteMapPages() {
		MAP_SHEETS.close();
	}

	/** Copies an RGBA int grid into a page layer. */
	private static void writeMapPage(int[] rgba, int x, int y, int w, int h, boolean normal) {
		final int size = DecoPages.SIZE;
		// Shares the grow-only staging buffer with write.
		int bytes = w * h * 4;
		if (staging.capacity() < bytes) staging = ByteBuffer.allocateDirect(bytes);
		ByteBuffer buf = staging;
		buf.clear();
		buf.asIntBuffer().put(rgba, 0, w * h);
		buf.limit(bytes);
		// The layer comes from y / size and the row within it from y % size. For example, y = 2058
		// gives layer 1, row 10. Normal layers are offset by mapPages.
		MAP_SHEETS.upload((normal ? mapPages : 0) + y / size, 0,
				x, y % size, w, h, buf);
	}


	/** Applies a finished background generation on the render thread, advances animated sprites. */
	public static void tick() {
		// Pending results are applied first, so sprites registered as animated by them are updated
		// in the same tick.
		applyPending();
		animate();
	}

	/** Re-uploads the material rects of animated block sprites that changed frame this tick. */
	private static void animate() {
		// The dirty list is still drained here, so sprites marked before any material exists do
		// not pile up.
		if (material == null || ANIMATED.isEmpty()) {
			DecoSpriteFrames.drainDirty();
			return;
		}
		List<Identifier> changed = DecoSpriteFrames.drainDirty();
		if (changed.isEmpty()) return;
		// The encoder is created only when at least one upload actually happens.
		CommandEncoder encoder = null;
		for (int i = 0; i < changed.size(); i++) {
			Identifier sprite = changed.get(i);
			DecoMaterialGenerator.Rect rect = ANIMATED.get(sprite);
			// Paged and non-animated sprites are absent from ANIMATED and skipped.
			if (rect == null) continue;
			int[] texels = rect.frame(DecoSpriteFrames.frame(sprite));
			int[] shown = SHOWN.get(sprite);
			// Skip the upload when the shown frame is the same or has identical content.
			if (shown == texels || (shown != null && sameFrame(rect, shown, texels))) continue;
			SHOWN.put(sprite, texels);
			if (encoder == null) encoder = RenderSystem.getDevice().createCommandEncoder();
			write(encoder, material, texels, rect.x(), rect.y(), rect.w(), rect.h());
		}
	}

	/** The material texels last written to the atlas, per animated sprite. */
	private static final Map<Identifier, int[]> SHOWN = new HashMap<>();

	/** Whether two frames of a sprite have identical content. */
	private static boolean sameFrame(DecoMaterialGenerator.Rect rect, int[] a, int[] b) {
		int[][] frames = rect.frames();
		// A sprite without frames is never considered equal.
		if (frames == null) return false;
		// The classes are computed once per sprite and cached until the next rebuild clears
		// FRAME_CLASS.
		int[] classes = FRAME_CLASS.computeIfAbsent(rect.spriteId(), id -> frameClasses(frames));
		// The lookup is by identity, so only arrays taken from rect.frames() are found. Any other
		// array gives -1 and a result of false.
		int ia = indexOf(frames, a), ib = indexOf(frames, b);
		return ia >= 0 && ib >= 0 && classes[ia] == classes[ib];
	}

	private static int indexOf(int[][] frames, int[] frame) {
		for (int i = 0; i < frames.length; i++) if (frames[i] == frame) return i;
		return -1;
	}

	private static final Map<Identifier, int[]> FRAME_CLASS = new HashMap<>();

	/** One class per frame: the index of the first frame with equal content. */
	private static int[] frameClasses(int[][] frames) {
		// For example, frames A, B, A' with A' equal to A give classes 0, 1, 0. Each frame is
		// compared only against earlier class representatives.
		int[] classes = new int[frames.length];
		for (int i = 0; i < frames.length; i++) {
			classes[i] = i;
			for (int j = 0; j < i; j++) {
				if (classes[j] == j && Arrays.equals(frames[i], frames[j])) {
					classes[i] = j;
					break;
				}
			}
		}
		return classes;
	}

	private static void applyPending() {
		CompletableFuture<DecoMaterialGenerator.Result> future = pending;
		if (future == null || !future.isDone()) return;
		// Cleared before the checks, so a stale or failed result is discarded exactly once.
		pending = null;
		if (pendingGeneration != generation || material == null) return; // atlas rebuilt meanwhile
		DecoMaterialGenerator.Result result;
		try {
			// A failure inside the generator surfaces here. It is logged, and the textures keep
			// their default contents.
			result = future.join();
		} catch (Exception e) {
			Decocraft.LOGGER.warn("Decocraft PBR: material generation failed", e);
			return;
		}
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		int written = 0, normals = 0;
		for (DecoMaterialGenerator.Rect rect : result.rects()) {
			// Only atlas sprites are animated. A paged map keeps the frame written below.
			if (rect.frames() != null && !PAGED.contains(rect.spriteId())) ANIMATED.put(rect.spriteId(), rect);
			if (rect.emissiveColor() != 0) {
				EMISSIVE_COLORS.put(rect.spriteId(), rect.emissiveColor());
				EMISSIVE_RECTS.put(rect.spriteId(), rect);
			}
			// The first upload uses the sprite's current frame, so the material matches what is
			// shown.
			int[] texels = rect.frame(DecoSpriteFrames.frame(rect.spriteId()));
			if (PAGED.contains(rect.spriteId())) { // paged map: its own layers, no atlas write
				// With no page layers the writes are skipped, but the sprite still counts as
				// written.
				if (MAP_SHEETS.layers() > 0) {
					writeMapPage(texels, rect.x(), rect.y(), rect.w(), rect.h(), false);
					if (rect.normal() != null) {
						writeMapPage(rect.normal(), rect.x(), rect.y(), rect.w(), rect.h(), true);
						normals++;
					}
				}
				written++;
				continue;
			}
			write(encoder, material, texels, rect.x(), rect.y(), rect.w(), rect.h());
			// Seeding SHOWN lets animate skip a sprite until its frame actually changes.
			if (rect.frames() != null) SHOWN.put(rect.spriteId(), texels);
			if (rect.normal() != null) {
				// Height-derived normals on padded sprites also fill a one-texel border that
				// repeats the edge texels.
				if (rect.heightMap() && rect.padding() >= 1) {
					write(encoder, normal, ring(rect.normal(), rect.w(), rect.h()), rect.x() - 1, rect.y() - 1, rect.w() + 2, rect.h() + 2);
				} else {
					write(encoder, normal, rect.normal(), rect.x(), rect.y(), rect.w(), rect.h());
				}
				normals++;
			}
			written++;
		}
		Decocraft.LOGGER.info("Decocraft PBR: materials ready, {} sprites ({} authored maps, {} normal maps)",
				written, result.authored(), normals);
		// Runs only after every write has been queued, so these dependents see the complete
		// materials.
		DecoModelBoxes.refreshForMaterials();
		materialsVersion++;
		DecoPbrLights.rescanSoon();
	}

	/** A w×h grid grown by a one-texel border that repeats the nearest edge texel. */
	private static int[] ring(int[] src, int w, int h) {
		// For example, w = 2 and h = 1 with src [a, b] gives three rows of [a, a, b, b].
		int[] out = new int[(w + 2) * (h + 2)];
		for (int y = 0; y < h + 2; y++) {
			int sy = Math.max(0, Math.min(h - 1, y - 1));
			for (int x = 0; x < w + 2; x++) {
				int sx = Math.max(0, Math.min(w - 1, x - 1));
				out[y * (w + 2) + x] = src[sy * w + sx];
			}
		}
		return out;
	}

	/**
	 * Shared by write and writeMapPage. It grows to the largest upload seen so far and never
	 * shrinks.
	 */
	private static ByteBuffer staging = ByteBuffer.allocateDirect(0);

	private static void write(CommandEncoder encoder, GpuTexture texture, int[] rgba, int x, int y, int w, int h) {
		int bytes = w * h * 4;
		if (staging.capacity() < bytes) staging = ByteBuffer.allocateDirect(bytes);
		ByteBuffer buf = staging;
		buf.clear();
		// The int view starts at byte 0. Setting the limit to w*h*4 makes the upload read exactly
		// w*h texels, even when the buffer is larger.
		buf.asIntBuffer().put(rgba, 0, w * h);
		buf.limit(bytes);
		encoder.writeToTexture(texture, buf, 0, 0, x, y, w, h);
	}

	public static void close() {
		// Dropping the future means a generation still running when close is called is never
		// applied.
		pending = null;
		deleteMapPages();
		if (material != null) { material.close(); material = null; }
		if (normal != null) { normal.close(); normal = null; }
		if (fallbackMaterial != null) { fallbackMaterial.close(); fallbackMaterial = null; }
		if (fallbackNormal != null) { fallbackNormal.close(); fallbackNormal = null; }
		blockAtlas = null; // the owner of that texture does the closing
	}
}
