/*
 * Holds a guidebook as mutable data and converts it to and from JSON: layout numbers in book-local
 * pixels, plus tabs that each hold pages of ordered elements. shippedBook keeps one static cached
 * copy until invalidateShipped clears it. In a development environment that copy is read from the
 * editor's save file when that file exists; otherwise it comes from the classpath. fromJson
 * applies only the keys present over the field defaults, derives corner positions from the page
 * areas, and falls back to a one-tab, one-page book when no tabs are read. toJson writes every
 * field back, and saveToFile pretty-prints it.
 */
package com.lanvorio.decocraft.client.gui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvorio.decocraft.Decocraft;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

/**
 * The guidebook's page <b>source data</b> — the in-memory shape of {@code book.json} (a container of
 * {@link Tab} → {@link Page} → ordered {@link PageElement}s). Pure data + JSON I/O.
 *
 * <p>book.json holds both the layout (book size, area rects, ribbon/corner positions) and the
 * content (tabs, pages, elements).</p>
 */
@Environment(EnvType.CLIENT)
public final class PageDocument {

	/**
	 * One tab of the book; a tab produced by fromJson or fallback always has at least one page.
	 */
	public static final class Tab {
		public String title = "Tab";
		/** Icon sprite index. */
		public int icon = 0;
		/** Ribbon index. */
		public int ribbon = 0;
		public final List<Page> pages = new ArrayList<>();
	}

	public static final class Page {
		/**
		 * Element order is stacking order: fromJson moves text to the end to float it above the
		 * others when a book lacks strict_z.
		 */
		public final List<PageElement> elements = new ArrayList<>();
	}

	// ── Layout (book-local pixels) ──
	public Identifier atlas = Identifier.fromNamespaceAndPath("decocraft", "guidebook");
	/**
	 * Defaults used when the matching key is absent from book.json, and by the fallback book.
	 */
	public int bookWidth = 299;
	public int bookHeight = 226;
	/**
	 * Each area is x, y, width, height; fromJson derives the default corner positions from the
	 * left area's bottom-left and the right area's bottom-right.
	 */
	public int[] leftPageArea = {20, 26, 116, 172};   // x, y, w, h
	public int[] rightPageArea = {157, 26, 116, 172};
	public int[] ribbonPos = {144, -6};
	/** Scale applied when drawing the ribbon. */
	public float ribbonScale = 1.0f;
	/**
	 * These initial values only survive in a directly constructed document, because fromJson
	 * always recomputes them from the page areas. With the default areas, prev = (20 - 4, 26 + 172
	 * - 10) = (16, 188) and next = (157 + 116 - 7, 188) = (266, 188), and each hover sits one
	 * pixel up and to the left.
	 */
	public int[] cornerPrevPos = {16, 188};
	public int[] cornerNextPos = {266, 188};
	public int[] cornerPrevHover = {15, 187};
	public int[] cornerNextHover = {265, 187};

	public final List<Tab> tabs = new ArrayList<>();

	/** True if the editor may open / save the book, i.e. in a development environment. */
	public static boolean editorEnabled() {
		return FabricLoader.getInstance().isDevelopmentEnvironment();
	}

	/** The single cached book. In dev it's the editor's saved work ({@link #saveTarget()}, loaded if
	 *  present) so reopening shows the latest edit; released, always the shipped resource. */
	public static PageDocument shippedBook() {
		// The dev file is only considered when editorEnabled is true; if that file exists but
		// fails to parse, the result is loadFromFile's fallback, not the shipped resource.
		if (shipped == null) {
			Path dev = editorEnabled() ? saveTarget() : null;
			shipped = (dev != null && Files.isRegularFile(dev)) ? loadFromFile(dev) : loadFromResource();
		}
		return shipped;
	}

	/** Drop the cached book so the next {@link #shippedBook()} re-reads it. */
	public static void invalidateShipped() {
		shipped = null;
	}

	/**
	 * Lazily filled by shippedBook and cleared by invalidateShipped; null means not loaded yet.
	 */
	private static PageDocument shipped;

	/** Load {@code book.json} from the classpath. */
	public static PageDocument loadFromResource() {
		try (InputStream in = PageDocument.class.getResourceAsStream(BOOK_RESOURCE)) {
			// A missing resource returns the fallback without logging; only read or parse errors
			// are logged.
			if (in != null) {
				JsonObject root = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
				return fromJson(root);
			}
		} catch (Exception e) {
			Decocraft.LOGGER.error("Failed to load guidebook book.json", e);
		}
		return fallback();
	}

	public static PageDocument loadFromFile(Path path) {
		try {
			// The whole file is read as a string first; a missing file, bad JSON or a malformed
			// field all end in the logged fallback.
			JsonObject root = new Gson().fromJson(Files.readString(path, StandardCharsets.UTF_8), JsonObject.class);
			return fromJson(root);
		} catch (Exception e) {
			Decocraft.LOGGER.error("Failed to load book from {}", path, e);
			return fallback();
		}
	}

	/**
	 * A book with all layout defaults and one tab titled Guidebook holding one empty page, so
	 * tabs.get(0).pages.get(0) exists.
	 */
	private static PageDocument fallback() {
		PageDocument doc = new PageDocument();
		Tab tab = new Tab();
		tab.title = "Guidebook";
		tab.pages.add(new Page());
		doc.tabs.add(tab);
		return doc;
	}

	// ── JSON I/O ──

	public static PageDocument fromJson(JsonObject root) {
		PageDocument doc = new PageDocument();
		if (root.has("atlas")) doc.atlas = Identifier.parse(root.get("atlas").getAsString());
		if (root.has("book_size")) {
			JsonArray s = root.getAsJsonArray("book_size");
			doc.bookWidth = s.get(0).getAsInt();
			doc.bookHeight = s.get(1).getAsInt();
		}
		if (root.has("page_areas")) {
			JsonObject areas = root.getAsJsonObject("page_areas");
			doc.leftPageArea = intArray(areas.getAsJsonArray("left"));
			doc.rightPageArea = intArray(areas.getAsJsonArray("right"));
		}
		if (root.has("ribbon_pos")) doc.ribbonPos = intArray(root.getAsJsonArray("ribbon_pos"));
		if (root.has("ribbon_scale")) doc.ribbonScale = root.get("ribbon_scale").getAsFloat();

		// Corner defaults are computed only after page_areas is read, so custom areas move them;
		// explicit corner keys then override them, and hover positions derive from the final
		// corner positions.
		doc.cornerPrevPos = new int[]{doc.leftPageArea[0] - 4, doc.leftPageArea[1] + doc.leftPageArea[3] - 10};
		doc.cornerNextPos = new int[]{doc.rightPageArea[0] + doc.rightPageArea[2] - 7,
				doc.rightPageArea[1] + doc.rightPageArea[3] - 10};
		if (root.has("corner_prev")) doc.cornerPrevPos = intArray(root.getAsJsonArray("corner_prev"));
		if (root.has("corner_next")) doc.cornerNextPos = intArray(root.getAsJsonArray("corner_next"));
		doc.cornerPrevHover = new int[]{doc.cornerPrevPos[0] - 1, doc.cornerPrevPos[1] - 1};
		doc.cornerNextHover = new int[]{doc.cornerNextPos[0] - 1, doc.cornerNextPos[1] - 1};
		if (root.has("corner_prev_hover")) doc.cornerPrevHover = intArray(root.getAsJsonArray("corner_prev_hover"));
		if (root.has("corner_next_hover")) doc.cornerNextHover = intArray(root.getAsJsonArray("corner_next_hover"));

		if (root.has("tabs")) {
			for (JsonElement t : root.getAsJsonArray("tabs")) {
				JsonObject to = t.getAsJsonObject();
				Tab tab = new Tab();
				if (to.has("title")) tab.title = to.get("title").getAsString();
				if (to.has("icon")) tab.icon = to.get("icon").getAsInt();
				if (to.has("ribbon")) tab.ribbon = to.get("ribbon").getAsInt();
				if (to.has("pages")) {
					for (JsonElement p : to.getAsJsonArray("pages")) {
						Page page = new Page();
						JsonObject po = p.getAsJsonObject();
						if (po.has("elements")) {
							for (JsonElement e : po.getAsJsonArray("elements")) {
								// Elements that PageElement.fromJson returns as null are skipped
								// rather than stored.
								PageElement el = PageElement.fromJson(e.getAsJsonObject());
								if (el != null) page.elements.add(el);
							}
						}
						tab.pages.add(page);
					}
				}
				// Keeps every tab non-empty, so page indexing works even when the JSON gives no
				// pages.
				if (tab.pages.isEmpty()) tab.pages.add(new Page());
				doc.tabs.add(tab);
			}
		}
		// With no tabs the whole parse is discarded, including layout keys already read, and the
		// default fallback book is returned.
		if (doc.tabs.isEmpty()) return fallback();

		// strict_z is written on every save: once the file carries it, elements keep their saved order.
		// Books without it → stably float TEXT above the other elements.
		if (!root.has("strict_z")) {
			// Stable partition per page: for [TEXT A, other B, TEXT C] the result is [B, A, C],
			// keeping the relative order within each group.
			for (Tab tab : doc.tabs) {
				for (Page page : tab.pages) {
					List<PageElement> reordered = new ArrayList<>(page.elements.size());
					for (PageElement el : page.elements) if (el.type != PageElement.Type.TEXT) reordered.add(el);
					for (PageElement el : page.elements) if (el.type == PageElement.Type.TEXT) reordered.add(el);
					page.elements.clear();
					page.elements.addAll(reordered);
				}
			}
		}
		return doc;
	}

	public JsonObject toJson() {
		JsonObject root = new JsonObject();
		root.addProperty("strict_z", true);
		root.addProperty("atlas", atlas.toString());
		root.add("book_size", intJson(bookWidth, bookHeight));
		JsonObject areas = new JsonObject();
		areas.add("left", intJson(leftPageArea));
		areas.add("right", intJson(rightPageArea));
		root.add("page_areas", areas);
		root.add("ribbon_pos", intJson(ribbonPos));
		root.addProperty("ribbon_scale", ribbonScale);
		// Derived corner and hover positions are written explicitly, so a reload uses these values
		// instead of recomputing them from the page areas.
		root.add("corner_prev", intJson(cornerPrevPos));
		root.add("corner_next", intJson(cornerNextPos));
		root.add("corner_prev_hover", intJson(cornerPrevHover));
		root.add("corner_next_hover", intJson(cornerNextHover));
		JsonArray tabsJson = new JsonArray();
		for (Tab tab : tabs) {
			JsonObject to = new JsonObject();
			to.addProperty("title", tab.title);
			to.addProperty("icon", tab.icon);
			to.addProperty("ribbon", tab.ribbon);
			JsonArray pagesJson = new JsonArray();
			for (Page page : tab.pages) {
				JsonObject po = new JsonObject();
				JsonArray elements = new JsonArray();
				// Each element serializes itself, and the order of page.elements is the order
				// written.
				for (PageElement el : page.elements) elements.add(el.toJson());
				po.add("elements", elements);
				pagesJson.add(po);
			}
			to.add("pages", pagesJson);
			tabsJson.add(to);
		}
		root.add("tabs", tabsJson);
		return root;
	}

	/**
	 * Where the editor writes its Save. In a development environment this is the project's
	 * {@code src/main/resources} book, resolved relative to the game directory, if that directory
	 * exists; otherwise a file in the game directory.
	 */
	public static Path saveTarget() {
		Path game = FabricLoader.getInstance().getGameDir();
		if (FabricLoader.getInstance().isDevelopmentEnvironment()) {
			// Resolves from the game directory's parent into the source tree, and normalize
			// collapses the .. segment; the path is only used if the guidebook directory already
			// exists.
			Path dev = game.resolve("../src/main/resources/assets/decocraft/guidebook/book.json").normalize();
			if (Files.isDirectory(dev.getParent())) return dev;
		}
		// Outside a development environment, or when that source directory is absent, saves go to
		// decocraft_book.json in the game directory.
		return game.resolve("decocraft_book.json");
	}

	/** Write this book to {@code path} as formatted JSON, creating parent directories as needed. */
	public void saveToFile(Path path) throws Exception {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		// Parent directories must exist before writeString; I/O errors propagate to the caller
		// rather than being logged here.
		Files.createDirectories(path.getParent());
		Files.writeString(path, gson.toJson(toJson()), StandardCharsets.UTF_8);
	}

	// ── helpers ──

	private static int[] intArray(JsonArray a) {
		// Copies the array at its full length, so a position or area with more or fewer numbers
		// than expected is kept as given.
		int[] out = new int[a.size()];
		for (int i = 0; i < a.size(); i++) out[i] = a.get(i).getAsInt();
		return out;
	}

	/**
	 * Varargs lets the same helper take a pair of ints or an existing int array.
	 */
	private static JsonArray intJson(int... values) {
		JsonArray a = new JsonArray();
		for (int v : values) a.add(v);
		return a;
	}

	/**
	 * Absolute classpath path used by loadFromResource; it matches the file saveTarget writes
	 * under src/main/resources in a development setup.
	 */
	public static final String BOOK_RESOURCE = "/assets/decocraft/guidebook/book.json";
}
