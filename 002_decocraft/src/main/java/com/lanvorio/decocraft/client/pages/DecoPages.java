/*
 * Builds and uploads Decocraft's paged block textures. prepare reads every pack's pages file,
 * claims each sprite id for the first file that carries it, and registers a sprite and a thumbnail
 * for each id at a layer of one texture array. The last page of each file is not kept; its
 * sprites, the loose block pngs and the sprites with pbr maps are packed again by DecoPageBaker.
 * prepare publishes the sprite and thumbnail maps and a list of sources. upload must run after it:
 * it streams or takes those sources, bleeds them, builds the mips and writes every layer, then
 * drops the sources.
 */
package com.lanvorio.decocraft.client.pages;

import com.mojang.blaze3d.platform.NativeImage;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.pbr.DecoAlphaBleed;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.pages.DecoPageBaker;
import com.lanvorio.decocraft.models.bbmodel.DecoTranslucency;
import com.lanvorio.decocraft.utils.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

/**
 * Decocraft block textures held on the pages of a texture array instead of the block atlas: the
 * pages files the packs ship, the loose block pngs packed here after them, and the sprites that
 * have pbr maps, packed on pages of their own.
 */
@Environment(EnvType.CLIENT)
public final class DecoPages {

	/** The page side, in texels. */
	public static final int SIZE = 2048;

	/** The number of mip levels below the full page. */
	public static final int MIPS = 4;

	private DecoPages() {
	}

	/** The texture array the pages are uploaded into. */
	public static final DecoPageSheets SHEETS = new DecoPageSheets(
			"Decocraft texture pages", DecoPageSheets.names("DecoPages", 12),
			SIZE, MIPS, true);

	/** The thumbnail side, in texels. */
	private static final int THUMB = 16;

	private static final Identifier BLOCK_ATLAS = Identifier
			.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

	/** The suffix of the unlit twin of a sprite. */
	private static final String UNLIT = "_deco_unlit";

	/** A run of layers to upload: a pages file streamed again at upload, or pages baked here. */
	private record Source(byte @Nullable [] file, DecoPageBaker.@Nullable Pages baked, int firstLayer, int count,
							@Nullable List<List<DecoPageBaker.Placed>> placements) {
	}

	/** Hands a page's texels, its layer and the placements to bleed on to the mip workers. */
	private interface HandOver {
		void accept(int[] texels, int layer, @Nullable List<DecoPageBaker.Placed> bleed);
	}

	/**
	 * Replaced as a whole, as an immutable copy, at the end of each prepare, so readers on other
	 * threads see either the old layout or the new one, never a half-built map.
	 */
	private static volatile Map<Identifier, TextureAtlasSprite> sprites = Map.of();
	private static volatile Map<Identifier, int[]> thumbnails = Map.of();

	/** What the upload lifts in: consumed once by {@link #upload()}, then empty. */
	private static List<Source> sources = List.of();

	/** How many layers the prepared pages take. */
	private static int layers;

	/** A sprite on the map pages: its page and its rectangle there. */
	public record MapSprite(Identifier id, int page, int x, int y, int width, int height) {
	}

	/**
	 * Published the same way as the sprite map; the page in each MapSprite counts from mapFirst,
	 * not from layer zero.
	 */
	private static volatile List<MapSprite> mapSprites = List.of();
	private static volatile int mapFirst, mapCount;

	/** The sprites placed on the map pages. */
	public static List<MapSprite> mapSprites() {
		return mapSprites;
	}

	/** The map pages' first layer, and their count. */
	public static int mapFirst() {
		return mapFirst;
	}

	public static int mapCount() {
		return mapCount;
	}

	/**
	 * The sprite the pages carry for an id; an unlit id without a sprite of its own falls back to
	 * the sprite of its lit id. Null when the pages don't carry it.
	 */
	public static @Nullable TextureAtlasSprite sprite(Identifier id) {
		var map = DecoPages.sprites;
		// Before the first prepare, every lookup misses here.
		if (map.isEmpty()) return null;
		TextureAtlasSprite sprite = map.get(id);
		// For example, decocraft:block/lamp_deco_unlit falls back to decocraft:block/lamp when the
		// unlit id was not packed separately.
		if (sprite == null && id.getPath().endsWith(UNLIT)) sprite = map.get(Identifier.fromNamespaceAndPath(
				id.getNamespace(), id.getPath().substring(0, id.getPath().length() - UNLIT.length())));
		return sprite;
	}

	/** Whether the pages carry the sprite at that id. */
	public static boolean covers(Identifier id) {
		return sprite(id) != null;
	}

	/** Per pages sprite, a 16x16 thumbnail taken from its page. */
	public static Map<Identifier, int[]> thumbnails() {
		return DecoPages.thumbnails;
	}

	/** Whether the pages have been uploaded into the array. */
	public static boolean uploaded() {
		return SHEETS.layers() > 0;
	}

	/** The names of the animated flipbook textures and their materials, which stay off the pages. */
	private static Set<String> flipbooks() {
		Set<String> names = new HashSet<>();
		for (var e : ModuleBlocks.MAT_TO_ENTRY.entrySet()) {
			var entry = e.getValue();
			// A frametime above zero marks an animated entry, so both its key and its material
			// name are kept off the pages.
			if (entry.flipbook != null && entry.flipbook.frametime > 0) {
				names.add(e.getKey());
				if (entry.material != null) names.add(entry.material);
			}
		}
		return names;
	}

	/**
	 * Lays out the pages: the packs' pages files, the sprites of their last pages packed again
	 * together with the loose block pngs, and the sprites with maps on pages of their own.
	 * Running it again replaces the previous layout.
	 */
	public static synchronized void prepare(ResourceManager manager) {
		long started = System.nanoTime();
		DecoTranslucency.unpin();
		var skipFlipbooks = flipbooks();
		var maps = withMaps(manager);
		var unlit = DecoUnlitSprites.unlitMaterials();
		var repack = new java.util.ArrayList<DecoPageBaker.Sprite>();
		var mapped = new java.util.ArrayList<DecoPageBaker.Sprite>();
		var made = new HashMap<Identifier, TextureAtlasSprite>();
		var small = new HashMap<Identifier, int[]>();
		var claimed = new HashSet<Identifier>();
		var readies = new ArrayList<Source>();
		int layer = 0, read = 0;

		// the packs' pages files, in a stable order
		var found = new java.util.TreeMap<Identifier, Resource>(
				manager.listResources("pages", id -> id.getPath().endsWith(".bin")));
		// the pages of bundled packs are left out
		var bundled = JsonParser.bundledPacks();
		// For example, pages/foo.bin is dropped when foo is a bundled pack name.
		found.keySet().removeIf(id -> bundled.contains(id.getPath()
				.substring("pages/".length(), id.getPath().length() - ".bin".length())));
		for (var entry : found.entrySet()) {
			try {
				final byte[] file;
				try (InputStream in = entry.getValue().open()) {
					file = in.readAllBytes();
				}
				var index = DecoPageBaker.stream(new ByteArrayInputStream(file), null);
				// Every layer goes into one array of SIZE pages with MIPS levels, so files of any
				// other page size or mip count cannot share it.
				if (index == null || index.size() != SIZE || index.mips() != MIPS) {
					// pages of another format or size: their textures stay on the atlas
					Decocraft.LOGGER.warn(
							"Texture pages {} are of another format or size: their textures are left to the atlas",
							entry.getKey());
					continue;
				}
				if (index.count() == 0) continue;
				var namespace = entry.getKey().getNamespace();
				var targets = new java.util.ArrayList<List<DecoPageBaker.Placed>>(index.count());
				for (int p = 0; p < index.count(); p++) targets.add(new java.util.ArrayList<>());
				var bleeds = new java.util.ArrayList<List<DecoPageBaker.Placed>>(index.count());
				for (int p = 0; p < index.count(); p++) bleeds.add(new java.util.ArrayList<>());
				// Every placement is bled at upload, including flipbooks and sprites another file
				// already claimed, because the whole page is uploaded. Only newly claimed,
				// non-flipbook sprites are registered.
				for (var at : index.placed().values()) {
					bleeds.get(at.page()).add(at);
					// each id is taken once, by the first file that carries it
					if (!skipFlipbooks.contains(at.name()) && claimed.add(id(namespace, at.name())))
						targets.get(at.page()).add(at);
				}
				// count leaves out the last page, whose sprites are repacked. A one-page file
				// therefore adds no layers, and all its sprites go to the repack.
				int first = layer, count = index.count() - 1;
				// stream the pages again, taking the claimed sprites off each
				DecoPageBaker.stream(new ByteArrayInputStream(file), (page, pixels) -> {
					for (var at : targets.get(page)) {
						var id = id(namespace, at.name());
						// Sprites with maps are cut out and bled on their own, to be packed again
						// on the map pages.
						if (maps(at.name(), maps)) {
							addMapped(mapped, unlit, at.name(), id, at.width(), at.height(),
									bled(cutOut(pixels, at), at));
						} else if (page == count) {
							// the sprites of the last page are packed again with the loose ones
							repack.add(new DecoPageBaker.Sprite(id.toString(),
									at.width(), at.height(), bled(cutOut(pixels, at), at)));
						} else {
							// The page index in the file is shifted by first, the layer this
							// file's pages start at.
							register(made, small, id, at.page() + first, at, pixels);
						}
					}
				});
				// The raw file is kept so upload can stream it again, rather than holding every
				// decoded page in memory between prepare and upload.
				readies.add(new Source(file, null, first, count, bleeds));
				layer += count;
				read++;
			} catch (IOException | RuntimeException e) {
				// A failing file is logged and skipped, and the loop goes on with the next file.
				Decocraft.LOGGER.error("Texture pages {} could not be read: {}", entry.getKey(), e.toString());
			}
		}

		// the loose decocraft block pngs that no pages file carries
		int loose = 0;
		var loosePngs = manager.listResources("textures/block",
				id -> "decocraft".equals(id.getNamespace()) && id.getPath().endsWith(".png"));
		for (var entry : loosePngs.entrySet()) {
			var path = entry.getKey().getPath();
			// For example, textures/block/table.png gives the name table.
			var name = path.substring("textures/block/".length(), path.length() - ".png".length());
			var id = id(entry.getKey().getNamespace(), name);
			// subfolders, claimed sprites, names the pages don't take, flipbooks and textures
			// with an mcmeta stay on the atlas
			if (name.contains("/") || claimed.contains(id) || !DecoPageBaker.paged(name)
					|| skipFlipbooks.contains(name)
					|| manager.getResource(entry.getKey().withPath(path + ".mcmeta")).isPresent()) continue;
			// try-with-resources closes both the stream and the image, even when decoding throws.
			try (InputStream in = entry.getValue().open(); NativeImage image = NativeImage.read(in)) {
				var argb = image.getPixels();
				// bleed colour into the transparent texels
				DecoAlphaBleed.fill(argb, image.getWidth(), image.getHeight(), 0, 0);
				// sprites with maps go to the map pages
				if (maps(name, maps)) addMapped(mapped, unlit, name, id,
						image.getWidth(), image.getHeight(), argb);
				else repack.add(new DecoPageBaker.Sprite(
						id.toString(), image.getWidth(), image.getHeight(), argb));
				// The id is claimed only after the png was read, so a failed read leaves it
				// unclaimed.
				claimed.add(id);
				loose++;
			} catch (IOException | RuntimeException e) {
				Decocraft.LOGGER.warn("Texture {} could not be read for the pages: {}", entry.getKey(), e.toString());
			}
		}
		// The repacked pages go after every kept file page; layer is the first free layer at this
		// point.
		if (!repack.isEmpty()) {
			// one packing for the last pages of all packs and the loose pngs
			var baked = DecoPageBaker.bake(repack, SIZE, MIPS);
			for (var at : baked.placed().values()) {
				var id = Identifier.parse(at.name());
				// Only level zero of the baked page is needed to read the sprite's texels for its
				// SpriteContents and thumbnail.
				register(made, small, id, layer + at.page(), at, baked.pages().get(at.page())[0]);
			}
			// No placements are given, because these sprites were already bled one by one before
			// baking.
			readies.add(new Source(null, baked, layer, baked.pages().size(), null));
			layer += baked.pages().size();
		}

		// the sprites with maps: their own packing, on pages after all the others
		var placedMaps = new java.util.ArrayList<MapSprite>();
		// MapSprite pages stay relative, so a consumer adds mapFirst to reach the array layer.
		int firstMapPage = layer, mapPageCount = 0;
		if (!mapped.isEmpty()) {
			var baked = DecoPageBaker.bake(mapped, SIZE, MIPS);
			for (var at : baked.placed().values()) {
				var id = Identifier.parse(at.name());
				register(made, small, id, layer + at.page(), at, baked.pages().get(at.page())[0]);
				placedMaps.add(new MapSprite(id, at.page(), at.x(), at.y(), at.width(), at.height()));
			}
			mapPageCount = baked.pages().size();
			readies.add(new Source(null, baked, layer, mapPageCount, null));
			layer += mapPageCount;
		}
		mapSprites = List.copyOf(placedMaps);
		mapFirst = firstMapPage;
		mapCount = mapPageCount;

		sprites = Map.copyOf(made);
		thumbnails = Map.copyOf(small);
		// sources and layers are plain fields: they are written here and read by upload, and both
		// methods are synchronized on the class.
		sources = readies;
		layers = layer;
		Decocraft.LOGGER.info(
				"Texture pages: {} textures on {} pages ({} baked here, the last pages of {} packs packed together, {} with maps on {} pages) in {} ms",
				made.size(), layer, loose, read, placedMaps.size(), mapPageCount,
				(System.nanoTime() - started) / 1_000_000L);
	}

	/** Adds a sprite and, when its material is unlit, a twin of it under the unlit id. */
	private static void addMapped(java.util.List<DecoPageBaker.Sprite> sprites, Set<String> unlit,
			String name, Identifier id, int width, int height, int[] pixels) {
		// The unlit twin gets the same pixel array under its own id, so the baker gives it a
		// rectangle of its own.
		sprites.add(new DecoPageBaker.Sprite(id.toString(), width, height, pixels));
		if (unlit.contains(name)) sprites.add(new DecoPageBaker.Sprite(
				id.withPath(id.getPath() + UNLIT).toString(), width, height, pixels));
	}

	/** Bleeds colour into the transparent texels of a cut-out sprite. */
	private static int[] bled(int[] pixels, DecoPageBaker.Placed at) {
		DecoAlphaBleed.fill(pixels, at.width(), at.height(), 0, 0);
		return pixels;
	}

	/** Bleeds every placement of a page, each inside its own rectangle. */
	private static void bleedPage(int[] page, List<DecoPageBaker.Placed> placements) {
		// Each rectangle is bled on its own copy, so no colour leaks from one sprite into a
		// neighbour, then written back row by row.
		for (var at : placements) {
			int[] pixels = bled(cutOut(page, at), at);
			for (int y = 0; y < at.height(); y++)
				System.arraycopy(pixels, y * at.width(), page, (at.y() + y) * SIZE + at.x(), at.width());
		}
	}

	/** Copies the texels of a placement out of its page. */
	private static int[] cutOut(int[] page, DecoPageBaker.Placed at) {
		// The page is row-major with a stride of SIZE. For example, at x 10 and y 20, row zero of
		// the sprite starts at 20 * 2048 + 10 = 40970.
		int[] pixels = new int[at.width() * at.height()];
		for (int y = 0; y < at.height(); y++)
			System.arraycopy(page, (at.y() + y) * SIZE + at.x(), pixels, y * at.width(), at.width());
		return pixels;
	}

	/**
	 * For example, lamp_s.png or lamp_normal.png both yield lamp as group one.
	 */
	private static final java.util.regex.Pattern MAP = java.util.regex.Pattern
			.compile("(.+)_(s|e|n|mer|mers|normal|specular|heightmap)[.]png");

	/**
	 * The block texture names that have a pbr map file beside them, and, when derived emission is
	 * on, the decocraft blocks that give off light in any state.
	 */
	private static Set<String> withMaps(ResourceManager manager) {
		var set = new HashSet<String>();
		for (var id : manager.listResources("textures/block",
				path -> path.getPath().endsWith(".png")).keySet()) {
			var m = MAP.matcher(id.getPath().substring("textures/block/".length()));
			if (m.matches()) set.add(m.group(1));
		}
		// Any light level above zero in any state is enough; the block's registry path is taken as
		// the texture name.
		if (Config.pbrDerivedEmissive > 0f)
			for (var block : net.minecraft.core.registries.BuiltInRegistries.BLOCK) {
				var id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block);
				if (!"decocraft".equals(id.getNamespace())) continue;
				for (var state : block.getStateDefinition().getPossibleStates())
					if (state.getLightEmission() > 0) {
						set.add(id.getPath());
						break;
					}
			}
		return set;
	}

	/**
	 * Whether a sprite name, or a prefix of it cut at an underscore, has maps; a numeric suffix
	 * ends the search.
	 */
	private static boolean maps(String name, Set<String> maps) {
		// For example, with lamp in the set, lamp_red fails, cuts to lamp and matches. lamp_red_2
		// stops at the numeric part 2 and returns false. A name with no underscore, or one that
		// starts with it, also returns false.
		for (var named = name; !maps.contains(named); ) {
			int cut = named.lastIndexOf('_');
			if (cut <= 0) return false;
			var rest = named.substring(cut + 1);
			if (!rest.isEmpty() && rest.chars().allMatch(Character::isDigit)) return false;
			named = named.substring(0, cut);
		}
		return true;
	}

	/** A texture name of the pages as an id: namespaced as it is, bare under {@code block/}. */
	private static Identifier id(String namespace, String name) {
		// For example, foo in namespace decocraft becomes decocraft:block/foo, while
		// minecraft:block/stone is parsed as it stands.
		return name.contains(":") ? Identifier.parse(name)
				: Identifier.fromNamespaceAndPath(namespace, "block/" + name);
	}

	/** Registers one sprite of a page, with its thumbnail taken from the page. */
	private static void register(Map<Identifier, TextureAtlasSprite> sprites, Map<Identifier, int[]> thumbnails,
			Identifier id, int layer, DecoPageBaker.Placed at, int[] argb) {
		int w = at.width(), h = at.height();
		NativeImage image = new NativeImage(w, h, false);
		int[] thumb = new int[THUMB * THUMB];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				image.setPixel(x, y, argb[(at.y() + y) * SIZE + at.x() + x]);
		// Nearest-texel sampling: for a width of 32, thumbnail column 5 reads texel 5 * 32 / 16 =
		// 10. For a width of 8 it reads 40 / 16 = 2, so small sprites repeat texels.
		for (int y = 0; y < THUMB; y++)
			for (int x = 0; x < THUMB; x++)
				thumb[y * THUMB + x] = argb[(at.y() + y * h / THUMB) * SIZE + at.x() + x * w / THUMB];
		var contents = new SpriteContents(id, new FrameSize(w, h), image);
		DecoTranslucency.prime(contents);
		image.close();
		// the layer is carried in x, one page width per layer past the first
		sprites.put(id, new PageSprite(contents, (layer + 1) * SIZE + at.x(), at.y()));
		thumbnails.put(id, thumb);
	}

	/** A sprite placed on a page. */
	private static final class PageSprite extends TextureAtlasSprite {
		PageSprite(SpriteContents contents, int x, int y) {
			// The atlas size given is one page, so only the x offset tells the layers apart.
			super(DecoPages.BLOCK_ATLAS, contents, SIZE, SIZE, x, y, 0);
		}
	}

	/** A page with its mip levels, ready to upload. */
	private record Ready(int layer, int[][] levels) {
	}

	/**
	 * Uploads the prepared pages into the array: readers stream the pages, workers bleed them and
	 * build their mips, and the calling thread uploads each page as it comes ready.
	 */
	public static synchronized void upload() {
		long started = System.nanoTime();
		// The previous array is always released first, so a layout with no layers leaves nothing
		// uploaded.
		SHEETS.close();
		if (layers == 0) return;
		SHEETS.allocate(layers);
		// One core is left for the caller, within one to four threads. For example, 8 cores give 4
		// workers and 2 cores give 1.
		int workers = Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() - 1));
		// Each permit covers a page from hand-over until its upload, so at most workers + 1 full
		// pages and their mips are held in memory at once.
		var room = new Semaphore(workers + 1);
		var readies = new java.util.concurrent.LinkedBlockingQueue<Ready>();
		var readers = workerPool(Math.min(workers, sources.size()), "Decocraft pages read");
		var mippers = workerPool(workers, "Decocraft pages mips");
		var underway = new java.util.concurrent.atomic.AtomicInteger();
		var broken = new java.util.concurrent.atomic.AtomicReference<Throwable>();
		HandOver handOver = (pixels, layer, placements) -> {
			try {
				room.acquire();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException("page upload stopped");
			}
			// Counted before it is queued and decremented only after the Ready is added, so the
			// main loop never sees zero work underway while a page is still pending.
			underway.incrementAndGet();
			mippers.execute(() -> {
				try {
					if (placements != null) bleedPage(pixels, placements);
					readies.add(new Ready(layer, mips(pixels)));
				} catch (RuntimeException e) {
					broken.compareAndSet(null, e);
					room.release(); // the failed page never reaches the upload, which would release it
				} finally {
					underway.decrementAndGet();
				}
			});
		};
		int total = 0;
		for (var source : sources) {
			total += source.count();
			readers.execute(() -> {
				try {
					if (source.file() != null) {
						DecoPageBaker.stream(new ByteArrayInputStream(source.file()), (page, pixels) -> {
							// The last page of a file is skipped, since its sprites were repacked.
							if (page < source.count()) handOver.accept(pixels,
									source.firstLayer() + page, source.placements().get(page));
						});
					} else if (source.baked() != null) {
						for (int page = 0; page < source.count(); page++)
							handOver.accept(source.baked().pages().get(page)[0],
									source.firstLayer() + page, null);
					}
				} catch (IOException | RuntimeException e) {
					broken.compareAndSet(null, e);
				}
			});
		}
		readers.shutdown();
		int hoisted = 0;
		try {
			while (hoisted < total) {
				// The timeout lets the loop notice, within 50 ms, that a failed reader will never
				// deliver all of total.
				var ready = readies.poll(50, java.util.concurrent.TimeUnit.MILLISECONDS);
				if (ready != null) {
					for (int level = 0; level <= MIPS; level++) {
						int size = SIZE >> level;
						// staging is shared and used only on this thread, so each level can reuse
						// it. For level 2, 512 * 512 ints are written and the limit is set to 512
						// * 512 * 4 bytes.
						staging.clear();
						staging.asIntBuffer().put(ready.levels()[level], 0, size * size);
						staging.limit(size * size * 4);
						SHEETS.upload(ready.layer(), level, 0, 0, size, size, staging);
					}
					// The permit frees room for the next hand-over only after the page is on the
					// GPU.
					room.release();
					hoisted++;
				} else if (readers.isTerminated() && underway.get() == 0 && readies.isEmpty()) {
					break;
				}
			}
		} catch (InterruptedException interruption) {
			Thread.currentThread().interrupt();
		} finally {
			// shutdownNow interrupts workers still waiting, such as readers blocked on a permit
			// after an early exit.
			readers.shutdownNow();
			mippers.shutdownNow();
		}
		if (broken.get() != null)
			Decocraft.LOGGER.error("Texture pages could not be uploaded: {}", broken.get().toString());
		sources = List.of();
		// The 4/3 factor covers the mip chain. For example, 10 layers give 10 * 2048 * 2048 * 4
		// bytes * 4 / 3, about 224 MB.
		Decocraft.LOGGER.info("Texture pages uploaded: {} layers of {} ({} MB on the GPU) in {} ms",
				layers, SIZE, Math.round(layers * (double) SIZE * SIZE * 4 * 4.0 / 3.0 / 1e6),
				(System.nanoTime() - started) / 1_000_000L);
	}

	/**
	 * The mip chain of a page, with coverage kept across the levels, then red and blue swapped on
	 * every level.
	 */
	private static int[][] mips(int[] page) {
		var levels = new int[MIPS + 1][];
		levels[0] = page;
		for (int level = 1; level <= MIPS; level++)
			levels[level] = DecoPageBaker.halve(levels[level - 1], SIZE >> (level - 1));
		DecoPageBaker.keepCoverage(levels, SIZE, MIPS);
		// the swap works on a copy of the full level, so the page itself stays as it was
		levels[0] = page.clone();
		for (var level : levels)
			for (int i = 0; i < level.length; i++) {
				int c = level[i];
				// Bytes 0 and 2 trade places while alpha and green stay put, so 0xAARRGGBB becomes
				// 0xAABBGGRR.
				level[i] = c & 0xFF00FF00 | c >>> 16 & 0xFF | (c & 0xFF) << 16;
			}
		return levels;
	}

	/** One staging buffer for the uploads, large enough for a full page. */
	private static final java.nio.ByteBuffer staging = java.nio.ByteBuffer
			.allocateDirect(SIZE * SIZE * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN);

	private static ExecutorService workerPool(int threads, String name) {
		// At least one thread always runs, and the threads are daemons, so an idle pool does not
		// keep the JVM alive.
		return Executors.newFixedThreadPool(Math.max(1, threads), r -> {
			var thread = new Thread(r, name);
			thread.setDaemon(true);
			return thread;
		});
	}
}
