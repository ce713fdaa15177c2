/*
 * Keeps static tables built from deco pack data: the crafting stations (benches and decomposers)
 * keyed by decoref or material, the first bench of each pack, the switch tools and raw materials
 * that packs declare, and the items registered for them. Loading depends on order. addTools and
 * addMaterials collect declarations, and index builds the station tables from the entries.
 * registerTools and registerRawMaterials then turn these into items; registerRawMaterials also
 * reads the raw materials that stations name, so it must run after index. Lookups resolve a stack
 * or entry to its bench, a station to its raw material, fuel and ingredient lists, and a station
 * to its GUI.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.items.ToolModelSwitch;
import com.lanvorio.mods.Mods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Crafting stations (benches and decomposers) declared by deco packs, together with
 * the switch tools and raw materials the packs declare.
 */
public final class DecoBenches {
    private DecoBenches() {}

    /** id of the base bench, used for entries whose pack has no bench of its own. */
    public static final String BASE = "decobench";

    /** pack -> id of its first declared bench */
    private static final Map<String, String> PACK_BENCH = new HashMap<>();
    /** station id -> its entry, for every bench and decomposer */
    private static final Map<String, JsonContainer.Entry> STATIONS = new HashMap<>();
    /** pack -> switch keys of the tools it declared */
    private static final Map<String, Set<String>> PACK_TOOL = new HashMap<>();
    /** tool id -> declared tool; the first declaration of an id wins */
    private static final Map<String, JsonContainer.Tool> TOOLS = new LinkedHashMap<>();
    /** tool id -> its registered item */
    public static final Map<String, Item> TOOL_ITEMS = new LinkedHashMap<>();
    public static final Map<String, Item> BLOCK_TOOL_ITEMS = new LinkedHashMap<>();

	/** Records the tools a pack declares; the brush id is skipped and the first tool of an id wins. */
		public static void addTools(String pack, JsonContainer.Tool[] tools) {
        for (final JsonContainer.Tool tool : tools) {
            // Entries that are null or have no id are dropped without a warning. The brush id is
            // reserved because blockTool answers it with BRUSH whatever the packs declare.
            if (tool == null || tool.id == null || tool.id.isEmpty() || tool.id.equals("decobrush")) continue;
            // The pack is set on the tool before putIfAbsent, and the switch key is recorded for
            // the pack even when an earlier tool of the same id wins. A duplicate therefore still
            // counts as the pack's own tool for toolWorksOn.
            tool.pack = pack;
            TOOLS.putIfAbsent(tool.id, tool);
            PACK_TOOL.computeIfAbsent(pack, k -> new HashSet<>()).add(tool.switchKey());
        }
    }
    /** the brush for the brush id, otherwise the declared tool of that id, or null. */
		@Nullable public static JsonContainer.Tool blockTool(String blockId) {
        return "decobrush".equals(blockId) ? BRUSH : TOOLS.get(blockId);
    }
    /** The tool a pack declared for switchKey, or null. */
		@Nullable public static JsonContainer.Tool toolFor(@Nullable String pack, String switchKey) {
        if (pack == null) return null;
        for (final JsonContainer.Tool tool : TOOLS.values()) {
            if (pack.equals(tool.pack) && tool.switchKey().equals(switchKey)) return tool;
        }
        return null;
    }

    /** stand-in tool for the brush */
    private static final JsonContainer.Tool BRUSH = new JsonContainer.Tool();
    static { BRUSH.id = "decobrush"; }

	/** raw material id -> its item */
    public static final Map<String, Item> RAW_MATERIALS = new LinkedHashMap<>();
	/** declared materials by id; the first declaration of an id wins */
	private static final Map<String, JsonContainer.Material> MATERIALS = new LinkedHashMap<>();
    /** id of the base decomposer, whose lists other stations fall back to */
    public static final String BASE_DECOMPOSER = "decomposer";

	/** Registers an item for every declared tool that isn't already an item or a deco block. */
	public static void registerTools() {
        for (final JsonContainer.Tool tool : TOOLS.values()) {
            // Skips ids that already have an item and ids that a deco block uses, so a second call
            // registers nothing new.
            if (TOOL_ITEMS.containsKey(tool.id) || ModuleBlocks.DECOBLOCKS.containsKey(tool.id)) continue;
            final Identifier id = Identifier.fromNamespaceAndPath("decocraft", tool.id);
            // The item keeps the tool's pack and switch key; benchOf(ItemStack) reads the pack
            // back from it.
            TOOL_ITEMS.put(tool.id, Registry.register(BuiltInRegistries.ITEM, id, new ToolModelSwitch(
                    new Item.Properties().stacksTo(1).setId(ResourceKey.create(Registries.ITEM, id)),
                    tool.pack, tool.switchKey(), tool.sound, tool.crafting_color, tool.material)));
        }
    }

		/** whether a tool of toolPack works on the entry, for the model switch key. */
		public static boolean toolWorksOn(@Nullable String toolPack, @Nullable JsonContainer.Entry entry) {
        return toolWorksOn(toolPack, entry, "tool_modelswitch");
    }

    /** A pack-less tool works on entries whose pack declares no tool for switchKey; any other tool only on its own pack. */
    public static boolean toolWorksOn(@Nullable String toolPack, @Nullable JsonContainer.Entry entry, String switchKey) {
        final String entryPack = entry == null ? null : entry.pack;
        // Worked cases for a pack-less tool. On an entry of pack A where A declared a tool for
        // this key, the result is false, because A's own tool takes over. If A declared none, the
        // result is true, and it is also true for a null or pack-less entry. A tool of pack A on
        // an entry of pack B gives false.
        if (toolPack == null) return entryPack == null || !PACK_TOOL.getOrDefault(entryPack, Set.of()).contains(switchKey);
        return toolPack.equals(entryPack);
    }

    /** tool id -> name, for every registered tool item with a name. */
    public static Map<String, String> toolNames() {
        final Map<String, String> names = new LinkedHashMap<>();
        for (final JsonContainer.Tool tool : TOOLS.values()) {
            if (tool.name != null && TOOL_ITEMS.containsKey(tool.id)) names.put(tool.id, tool.name.trim());
        }
        return names;
    }

	/** Records the materials a pack declares; the first declaration of an id wins. */
	public static void addMaterials(String pack, JsonContainer.Material[] materials) {
        for (final JsonContainer.Material m : materials) {
            // Blank ids are skipped and the id is trimmed, so " wood" and "wood" are the same
            // material and the second is reported as a duplicate.
            if (m == null || m.id == null || m.id.isBlank()) continue;
            m.id = m.id.trim();
            m.pack = pack;
            if (MATERIALS.putIfAbsent(m.id, m) != null) {
                Decocraft.LOGGER.warn("Raw material {} is declared twice (the one of pack {} is left out)", m.id, pack);
            }
        }
    }

    @Nullable public static JsonContainer.Material material(@Nullable String id) {
        return id == null ? null : MATERIALS.get(id);
    }
		public static Set<String> materialIds() {
        return Collections.unmodifiableSet(MATERIALS.keySet());
    }

    /** the entry's decoref, or its material if it has none. */
    @Nullable
    public static String idOf(@Nullable JsonContainer.Entry e) {
        return e == null ? null : (e.decoref != null ? e.decoref : e.material);
    }

    // ==================== stations ====================
    public static boolean isBench(JsonContainer.Entry e) {
        // An entry whose decoref or material equals the base bench id counts as a bench whatever
        // its type.
        return e != null && ("decobench".equals(e.type) || "nature_bench".equals(e.type) || BASE.equals(idOf(e)));
    }

    public static boolean isDecomposer(JsonContainer.Entry e) {
        return e != null && ("decomposer".equals(e.type) || "sprouting_table".equals(e.type));
    }

	/** Indexes the benches and decomposers among the entries, and the first bench of each pack. */
	public static void index(List<JsonContainer.Entry> entries) {
        // Both maps are rebuilt on each call, so stations from an earlier index do not remain.
        PACK_BENCH.clear();
        STATIONS.clear();
        for (final JsonContainer.Entry e : entries) {
            final String id = idOf(e);
            if (id == null || (!isBench(e) && !isDecomposer(e))) continue;
            // A later station with the same id replaces an earlier one. PACK_BENCH works the other
            // way and keeps the first bench of a pack.
            STATIONS.put(id, e);
            // The base bench is never recorded as a pack's own bench; a pack whose only bench is
            // the base one still resolves to BASE through benchOf.
            if (isBench(e) && !BASE.equals(id) && e.pack != null) PACK_BENCH.putIfAbsent(e.pack, id);
        }
        if (!PACK_BENCH.isEmpty()) Decocraft.LOGGER.info("Decocraft benches: {} (by pack)", PACK_BENCH);
    }
	/**
	 * Registers an item for every declared material and every raw material a station names,
	 * reusing the common raw material item or an existing item of the same id.
	 */
	public static void registerRawMaterials() {
        // Declared materials come first, then raw materials that stations name without declaring
        // them. The contains check keeps an id from being listed twice.
        final List<String> ids = new ArrayList<>(MATERIALS.keySet());
        for (final JsonContainer.Entry e : STATIONS.values()) {
            if (e.raw_material != null && !ids.contains(e.raw_material)) ids.add(e.raw_material);
        }
        for (final String id : ids) {
            if (id == null || id.isEmpty() || RAW_MATERIALS.containsKey(id)) continue;
            // The common id maps to ModuleItems.RAW_MATERIAL and is never registered. If that item
            // is null, the id stays unmapped.
            if (id.equals("raw_material")) {
                if (ModuleItems.RAW_MATERIAL != null) RAW_MATERIALS.put(id, ModuleItems.RAW_MATERIAL);
                continue;
            }
            final Identifier rawId = Identifier.fromNamespaceAndPath("decocraft", id);
            if (BuiltInRegistries.ITEM.containsKey(rawId)) {
                RAW_MATERIALS.put(id, BuiltInRegistries.ITEM.getValue(rawId)); // reuse the existing item of the same id
                continue;
            }
            RAW_MATERIALS.put(id, Registry.register(BuiltInRegistries.ITEM, rawId,
                    new Item(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, rawId)))));
        }
    }

    /** the station entry of a decoref, or null. */
		@Nullable public static JsonContainer.Entry station(@Nullable String decoref) {
        return decoref == null ? null : STATIONS.get(decoref);
    }
		/** the bench of the entry's pack, or the base bench. */
		public static String benchOf(@Nullable JsonContainer.Entry entry) {
        return entry == null || entry.pack == null ? BASE : PACK_BENCH.getOrDefault(entry.pack, BASE);
    }
		/** the bench of a tool's pack, or of the deco item's pack; the base bench otherwise. */
    public static String benchOf(ItemStack stack) {
        if (stack.getItem() instanceof ToolModelSwitch tool) {
            // Tools have no entry, because entryOf gives null for them, so their own pack decides
            // the bench.
            return tool.pack() == null ? BASE : PACK_BENCH.getOrDefault(tool.pack(), BASE);
        }
        return benchOf(entryOf(stack.getItem()));
    }
		/** whether the stack is crafted at this bench. Raw materials are excluded. */
    public static boolean craftsAt(ItemStack stack, String benchId) {
        // Raw materials are ruled out first. A raw material is not a deco block, so benchOf would
        // otherwise give BASE and list it at the base bench.
        return !isRawMaterial(stack.getItem()) && benchOf(stack).equals(benchId);
    }
		/** whether the item is the common raw material or a registered one. */
    public static boolean isRawMaterial(Item item) {
        return item == ModuleItems.RAW_MATERIAL || RAW_MATERIALS.containsValue(item);
    }
		/** the brush and the switch tool items. */
    public static List<Item> craftableTools() {
        final List<Item> tools = new ArrayList<>();
        if (ModuleItems.DECOBRUSH != null) tools.add(ModuleItems.DECOBRUSH);
        tools.addAll(TOOL_ITEMS.values());
        return tools;
    }

    /** the entry of a deco block item, or null. */
    @Nullable public static JsonContainer.Entry entryOf(Item item) {
        if (item instanceof BlockItem blockItem) {
            // Both deco block kinds keep their entry in a meta field. Any other item, block item
            // or not, gives null, which benchOf maps to BASE.
            if (blockItem.getBlock() instanceof DecocraftBlock deco) return deco.meta;
            if (blockItem.getBlock() instanceof DecoAnimatedBlock animated) return animated.meta;
        }
        return null;
    }

    // ==================== raw materials ====================
    /** the raw material a station uses, or the common raw material item. */
		public static Item rawMaterial(@Nullable JsonContainer.Entry station) {
        if (station == null || station.raw_material == null) return ModuleItems.RAW_MATERIAL;
        // A raw material id that a station names but that has no item, for example before
        // registerRawMaterials has run, gives the common item.
        return RAW_MATERIALS.getOrDefault(station.raw_material, ModuleItems.RAW_MATERIAL);
    }

    public static Item rawMaterial(@Nullable String stationDecoref) {
        return rawMaterial(station(stationDecoref));
    }

    /** raw material id -> name; declared material names first, then the names stations give. */
    public static Map<String, String> rawMaterialNames() {
        final Map<String, String> names = new LinkedHashMap<>();
        for (final JsonContainer.Material m : MATERIALS.values()) {
            // Only ids that have an item get a name, so a declared material that was never
            // registered is left out.
            if (m.name != null && !m.name.isBlank() && RAW_MATERIALS.containsKey(m.id)) {
                names.put(m.id, m.name.trim());
            }
        }
        for (final JsonContainer.Entry e : STATIONS.values()) {
            if (e.raw_material != null && e.raw_material_name != null && RAW_MATERIALS.containsKey(e.raw_material)) {
                // putIfAbsent lets a declared material's name win over a station's
                // raw_material_name. Among stations, the first one iterated wins, and STATIONS is
                // a HashMap, so that order is not the declaration order.
                names.putIfAbsent(e.raw_material, e.raw_material_name.trim());
            }
        }
        return names;
    }

    // ==================== ingredient lists ====================
    /** Matches one item list key: an item id or a tag "#minecraft:logs". */
    public static boolean matches(ItemStack stack, String key) {
        if (stack.isEmpty() || key == null || key.isEmpty()) return false;
        // A leading # marks a tag, so "#minecraft:logs" becomes the tag minecraft:logs. An id that
        // cannot be parsed fails the match instead of throwing.
        if (key.startsWith("#")) {
            final Identifier tag = Identifier.tryParse(key.substring(1));
            return tag != null && stack.is(TagKey.create(Registries.ITEM, tag));
        }
        final Identifier id = Identifier.tryParse(key);
        // An unknown id looks up as air, and the AIR check keeps that from counting as a match.
        return id != null
                && BuiltInRegistries.ITEM.getValue(id) == stack.getItem()
                && stack.getItem() != Items.AIR;
    }

	/** the station's own list, or the base decomposer's, or null if both are missing or empty. */
	@Nullable
	private static Map<String, Integer> listOf(@Nullable String stationId, boolean fuel) {
        final JsonContainer.Entry station = station(stationId);
        final Map<String, Integer> own = station == null ? null : (fuel ? station.fuel : station.ingredients);
        // An empty list of the station's own counts as missing, so the station gets the base
        // decomposer's list instead.
        if (own != null && !own.isEmpty()) return own;
        final JsonContainer.Entry base = station(BASE_DECOMPOSER);
        final Map<String, Integer> fromBase = base == null ? null : (fuel ? base.fuel : base.ingredients);
        return fromBase == null || fromBase.isEmpty() ? null : fromBase;
    }

	/** -1 if there is no fuel list, 0 if the stack isn't listed, otherwise its listed burn time (at least 0). */
	public static int fuelBurnTime(@Nullable String stationId, ItemStack stack) {
        final Map<String, Integer> fuel = listOf(stationId, true);
        // -1 lets callers tell a station that has no fuel list apart from an item that is not fuel
        // there (0).
        if (fuel == null) return -1;
        for (final Map.Entry<String, Integer> e : fuel.entrySet()) {
            // Keys are tried in map order and the first match wins. A null value gives 0 and a
            // negative one is clamped, so -5 becomes 0.
            if (matches(stack, e.getKey())) return e.getValue() == null ? 0 : Math.max(0, e.getValue());
        }
        return 0;
    }

		/** the station's ingredient list, or the base's, or the default. */
		public static Map<String, Integer> ingredients(@Nullable String stationId) {
        final Map<String, Integer> list = listOf(stationId, false);
        // Mods.DECOMPOSER_INGREDIENTS is used when neither the station nor the base decomposer has
        // a non-empty list.
        return list != null ? list : Mods.DECOMPOSER_INGREDIENTS;
    }
		/** true unless the station turns decompose_deco off. */
		public static boolean decomposesDeco(@Nullable String stationId) {
        final JsonContainer.Entry station = station(stationId);
        // An unknown station and a missing flag both count as true; only an explicit false turns
        // decomposing off.
        return station == null || station.decompose_deco == null || station.decompose_deco;
    }

    // ==================== GUI ====================
    /** the station's GUI, or the fallback if it declares none. */
    public static String gui(@Nullable String stationDecoref, String fallback) {
        final JsonContainer.Entry e = station(stationDecoref);
        return e != null && e.gui != null && !e.gui.isEmpty() ? e.gui : fallback;
    }
}
