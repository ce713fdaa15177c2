/*
 * Builds every decorative block, its item and the chain items at startup from JSON catalogues.
 * loadFromCentralizedRegistry gathers the entries and their pack names, and baseStates gives
 * hidden states a loot target. loadModelsInBatches then fills MODEL_CACHE in parallel,
 * prewarmHitBoxes parses shapes, and each entry becomes a block through createBlock and is sorted
 * into a block-entity list. Results live in shared static maps and arrays that other code reads
 * after loading. The order matters: models must be cached before registration, the lists must be
 * filled before the arrays are built, and MAT_TO_ENTRY must be filled before registerBlockItems
 * reads blueprint and tool data.
 */
package com.lanvorio.decocraft.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.JsonContainer.Entry;
import com.lanvorio.decocraft.common.JsonContainer.Material;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecoBedBlock;
import com.lanvorio.decocraft.common.blocks.DecoConnectingBlock;
import com.lanvorio.decocraft.common.blocks.DecoFillerBlock;
import com.lanvorio.decocraft.common.blocks.DecoFootprint;
import com.lanvorio.decocraft.common.blocks.DecoLight;
import com.lanvorio.decocraft.common.blocks.DecoSeatBlock;
import com.lanvorio.decocraft.common.blocks.DecoStorageBlock;
import com.lanvorio.decocraft.common.blocks.DecoVehicleBlock;
import com.lanvorio.decocraft.common.blocks.DecoWaterBlock;
import com.lanvorio.decocraft.common.blocks.DecobenchBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.blocks.DecomposerBlock;
import com.lanvorio.decocraft.common.blocks.GrowableBlock;
import com.lanvorio.decocraft.common.blocks.MirrorBlock;
import com.lanvorio.decocraft.common.blocks.RecordPlayerBlock;
import com.lanvorio.decocraft.common.groups.GroupSelector;
import com.lanvorio.decocraft.common.items.DecoBlockItem;
import com.lanvorio.decocraft.common.items.DecoBlueprintItem;
import com.lanvorio.decocraft.common.items.DecoToolBlockItem;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelLoader;
import com.lanvorio.decocraft.models.bbmodel.HitBoxCache;
import com.lanvorio.decocraft.utils.JsonParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public class ModuleBlocks {
	/**
	 * Gson instance that turns script objects into JSON trees for link walking, and serialises two
	 * entries with the same id so they can be compared as strings.
	 */
	private static final com.google.gson.Gson GSON = new com.google.gson.Gson();

	/**
	 * Keyed by registry id, which is the decoref or else the material. Every non-chain block that
	 * registers lands here, hidden ones included, and registerBlockItems walks this map to create
	 * items.
	 */
	public static Map<String, Block> DECOBLOCKS = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Every registered decorative block in registration order, hidden ones included.
	 */
	public static final List<Block> DECOBLOCKS_TABS = new ArrayList<>();
    /**
     * Tab name to the blocks shown in that tab. Only non-hidden entries are added, once for each
     * name in entry.tabList().
     */
    public static final Map<String, List<Block>> BLOCKS_PER_GROUP = Collections.synchronizedMap(new HashMap<>());
    /**
     * Tab name to chain items only; chain entries never create blocks, so they appear here instead
     * of in BLOCKS_PER_GROUP.
     */
    public static final Map<String, List<Item>> ITEMS_PER_GROUP = Collections.synchronizedMap(new HashMap<>());

    // for performance reasons we filter these lists once and depending on them will contain all the required blocks
    public static Block[] SCRIPT_FLIPBOOK_TE_NEEDED = new Block[0];
    /**
     * Each of these arrays starts empty and is replaced once in loadBlocksFromResources from the
     * matching temporary list, so a reader before that step sees zero length.
     */
    public static Block[] ANIMATED_TE_NEEDED = new Block[0];
    public static Block[] JUKEBOX_TE_NEEDED = new Block[0];
    public static Block[] STORAGE_TE_NEEDED = new Block[0];
    public static Block[] DECOBENCH_TE_NEEDED = new Block[0];
    public static Block[] DECOMPOSER_TE_NEEDED = new Block[0];
    public static Block[] GROWABLE_TE_NEEDED = new Block[0];
    public static Block[] MIRROR_TE_NEEDED = new Block[0];

    // Keyed by decoref
    public static Map<String, BBModel> MAT_TO_BB_MODEL = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds the first entry registered for each id; a later duplicate returns before it reaches
     * the put. Chain entries are stored under both the id and the id plus "_chain".
     */
    public static Map<String, Entry> MAT_TO_ENTRY = Collections.synchronizedMap(new HashMap<>());

    // Reverse lookup: material → decoref (for getting decoref from ItemStack)
    public static Map<String, String> MATERIAL_TO_DECOREF = Collections.synchronizedMap(new HashMap<>());

	/**
	 * Assigned only after all catalogue blocks are registered, so FILLER and ROOF_FILLER are null
	 * until that step of loadBlocksFromResources runs.
	 */
	public static Block FILLER;
    public static Block ROOF_FILLER;

    /**
     * Model name to parsed model, written from pool threads during batch loading. A name whose
     * load failed has no key at all, because null results are never put.
     */
    private static final ConcurrentHashMap<String, BBModel> MODEL_CACHE = new ConcurrentHashMap<>();
    /**
     * For example, 120 model names load as batches of 50, 50 and 20, and each batch finishes
     * before the next starts.
     */
    private static final int BATCH_SIZE = 50; // Process models in batches of 50

    // Temporary lists for collecting blocks during registration
    private static List<Block> scriptTeNeeded = new ArrayList<>();
    /**
     * These lists are filled while registerDynamicBlockWithCachedModel runs. The else-if chain
     * puts a block in at most one list, and the mirror rule can then add it to scriptTeNeeded as
     * well.
     */
    private static List<Block> animatedTeNeeded = new ArrayList<>();
    private static List<Block> jukeboxTeNeeded = new ArrayList<>();
    private static List<Block> storageTeNeeded = new ArrayList<>();
    private static List<Block> decobenchTeNeeded = new ArrayList<>();
    private static List<Block> decomposerTeNeeded = new ArrayList<>();
    private static List<Block> growableTeNeeded = new ArrayList<>();
    private static List<Block> mirrorTeNeeded = new ArrayList<>();

    /**
     * Guards initialize so loading runs once per process.
     */
    private static boolean initialized = false;

    /**
     * Registers all dynamic blocks and their items from the centralized registry, once.
     */
    public static void initialize() {
        if (initialized) return;
        // Set before loading begins, and registerDynamicBlocks swallows exceptions, so a load that
        // failed partway still counts as done and a second call does nothing.
        initialized = true;

        registerDynamicBlocks();
    }

    /**
     * Registers BlockItems for all dynamic blocks that are not hidden.
     */
    public static void registerBlockItems() {
        int registered = 0;
        int skipped = 0;

        // Each block id becomes the item id decocraft:<id>, so the item and the block share one
        // name.
        for (Map.Entry<String, Block> entry : DECOBLOCKS.entrySet()) {
            String uniqueId = entry.getKey();
            Block block = entry.getValue();

            // Skip hidden blocks (they remain functional)
            if (block instanceof DecocraftBlock decoBlock && decoBlock.meta.hidden) {
                // A hidden block gets no item, but it stays in DECOBLOCKS and in the registry, so
                // links and loot can still reach it.
                skipped++;
                continue;
            }

            try {
                Identifier itemId = Identifier.fromNamespaceAndPath("decocraft", uniqueId);
                ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, itemId);

                // setId must be called before the item constructor.
                // A block tool keeps the same block; only the item differs.
                JsonContainer.Tool tool = DecoBenches.blockTool(uniqueId);
                // The same Properties object goes to whichever item class is chosen below.
                Item.Properties properties = new Item.Properties().setId(itemKey);

                // Blueprint block: its item is a DecoBlueprintItem carrying the blueprint name
                JsonContainer.Entry blueprintEntry = MAT_TO_ENTRY.get(uniqueId);
                // Only a blueprint that is non-blank after trimming changes the item class; an
                // empty string falls through to DecoBlockItem.
                String blueprint = blueprintEntry != null ? blueprintEntry.blueprint : null;

                BlockItem blockItem;
                // A tool wins over a blueprint: an entry that has both gets a DecoToolBlockItem
                // and its blueprint name is not used. Otherwise a blueprint gives a
                // DecoBlueprintItem with the trimmed name, and anything else a plain
                // DecoBlockItem.
                if (tool != null) {
                    blockItem = new DecoToolBlockItem(block, properties, tool);
                } else if (blueprint != null && !blueprint.isBlank()) {
                    blockItem = new DecoBlueprintItem(block, properties, blueprint.trim());
                } else {
                    blockItem = new DecoBlockItem(block, properties);
                }

                // Registered under the same id as the block, so item and block lookups by id
                // agree.
                Registry.register(BuiltInRegistries.ITEM, itemId, blockItem);

                // replaces: the old ids become aliases of this item
                if (blueprintEntry != null && blueprintEntry.replaces != null) {
                    // Aliases are added for every item kind, not only for blueprints. For example,
                    // replaces [" old_chair"] maps decocraft:old_chair to this item's id.
                    for (String old : blueprintEntry.replaces) {
                        DecoIdAliases.add(Identifier.fromNamespaceAndPath("decocraft", old.trim()), itemId);
                    }
                }
                // Only tool items are recorded, keyed by the block id, so tool lookups use the
                // same name as DecoBenches.blockTool.
                if (tool != null) DecoBenches.BLOCK_TOOL_ITEMS.put(uniqueId, blockItem);

                registered++;

            } catch (Exception e) {
                // A failure here skips only this block's item and moves on. A block whose item
                // failed remains registered without an item.
                Decocraft.LOGGER.error("Failed to register BlockItem for {}: {}", uniqueId, e.getMessage());
            }
        }

    }
    
    /**
     * Hidden states reached through links from a visible block drop that base
     * block when broken, unless they already set their own loot.
     */
    private static void baseStates(List<Entry> entries) {
        // First declaration of a name wins
        Map<String, Entry> byRef = new HashMap<>();
        // The key is the decoref or else the material, and putIfAbsent keeps the first entry
        // declared under that name.
        for (Entry e : entries) {
            if (e != null) byRef.putIfAbsent(e.decoref != null ? e.decoref : e.material, e);
        }
        int given = 0;
        // Walks breadth-first from each visible entry through its links, following only hidden
        // entries; a visible target or a missing name ends that branch. For example, visible
        // "lamp" linking to hidden "lamp_lit", which links to hidden "lamp_lit_b", gives both
        // hidden entries the loot "lamp".
        for (Entry base : entries) {
            if (base == null || base.hidden) continue;
            String baseRef = base.decoref != null ? base.decoref : base.material;
            java.util.ArrayDeque<Entry> todo = new java.util.ArrayDeque<>(List.of(base));
            // The base's own name starts in seen, so a hidden state that links back to it cannot
            // loop, and every other name is visited once per base.
            Set<String> seen = new HashSet<>(List.of(baseRef));
            while (!todo.isEmpty()) {
                Entry at = todo.poll();
                for (String link : links(at)) {
                    Entry next = byRef.get(link);
                    // seen.add returns false for a name already visited, which stops cycles
                    // between hidden states.
                    if (next == null || !next.hidden || !seen.add(link)) continue;
                    // Existing loot is kept, so a hidden state reached from two bases keeps the
                    // first base that set it. The walk still continues through that state either
                    // way.
                    if (next.loot == null || next.loot.isEmpty()) { next.loot = baseRef; given++; }
                    todo.add(next);
                }
            }
        }
        // Hidden "_open" states fall back to their visible closed counterpart by name
        for (Entry e : entries) {
            String ref = e == null ? null : (e.decoref != null ? e.decoref : e.material);
            if (ref == null || !e.hidden || (e.loot != null && !e.loot.isEmpty())) continue;
            if (!ref.endsWith("_open")) continue;
            // Five characters are cut for "_open": "chest_open" looks up "chest", and it takes
            // that loot only when "chest" exists and is visible.
            Entry closed = byRef.get(ref.substring(0, ref.length() - 5));
            if (closed != null && !closed.hidden) {
                e.loot = closed.decoref != null ? closed.decoref : closed.material;
                given++;
            }
        }
        // Counts both the link walk and the "_open" fallback.
        if (given > 0) Decocraft.LOGGER.info("{} hidden states drop their base block", given);
    }

    /** Names an entry links to: its water form and every link in its script. */
    private static List<String> links(Entry e) {
        // Water form first, then script links in tree order. Duplicates are kept, and the caller's
        // seen set ignores them.
        List<String> out = new ArrayList<>();
        if (e.water_form != null && !e.water_form.isEmpty()) out.add(e.water_form);
        // The script is turned into a generic JSON tree, so links are found at any depth without
        // knowing the script's fields.
        if (e.script != null) collectLinks(GSON.toJsonTree(e.script), out);
        return out;
    }

    /** Walks a script tree for link values. */
    private static void collectLinks(JsonElement el, List<String> out) {
        // Recurses through objects and arrays. A "link" key counts only when its value is a
        // primitive; a "link" holding an object or array is searched like any other value, and
        // primitives under other keys are ignored.
        if (el.isJsonObject()) {
            for (Map.Entry<String, JsonElement> m : el.getAsJsonObject().entrySet()) {
                // Model switches name models, not blocks - skip that subtree
                if ("tool_modelswitch".equals(m.getKey()) || "modelswitches".equals(m.getKey())) continue;
                if ("link".equals(m.getKey()) && m.getValue().isJsonPrimitive()) {
                    out.add(m.getValue().getAsString());
                } else {
                    collectLinks(m.getValue(), out);
                }
            }
        } else if (el.isJsonArray()) {
            for (JsonElement x : el.getAsJsonArray()) collectLinks(x, out);
        }
    }

    /**
     * An exception anywhere in loading ends the whole sequence here. Any later step, such as
     * building the arrays or registering items, is then skipped and the error is logged.
     */
    private static void registerDynamicBlocks() {
        try {
            loadBlocksFromResources();
        } catch (Exception e) {
            Decocraft.LOGGER.error("Failed to load dynamic blocks: {}", e.getMessage(), e);
        }
    }

    private static void loadBlocksFromResources() {
        // Returns whatever was gathered before any catalogue failure, and may be empty.
        List<Entry> blockEntries = loadFromCentralizedRegistry();

        DecoBenches.index(blockEntries);
        // Runs before blocks are created and writes entry.loot in place, so the entries handed to
        // createBlock already carry their loot target.
        baseStates(blockEntries);
        
        // The timing covers model loading, hitboxes, block registration and items, but not reading
        // the catalogues.
        long startTime = System.currentTimeMillis();

        // Must finish before registration, since registerDynamicBlockWithCachedModel reads only
        // MODEL_CACHE and skips an entry whose model is absent.
        loadModelsInBatches(blockEntries);

        long modelLoadTime = System.currentTimeMillis();

        // Runs after models are cached because it skips entries whose model is not in MODEL_CACHE.
        prewarmHitBoxes(blockEntries);

        // Catalogue order decides which of two entries with the same id wins, and whether a
        // light's "_on" block already exists when the light registers.
        for (Entry entry : blockEntries) {
            registerDynamicBlockWithCachedModel(entry);
        }

        // Build final arrays from the temporary lists
        SCRIPT_FLIPBOOK_TE_NEEDED = scriptTeNeeded.toArray(new Block[0]);
        ANIMATED_TE_NEEDED = animatedTeNeeded.toArray(new Block[0]);
        JUKEBOX_TE_NEEDED = jukeboxTeNeeded.toArray(new Block[0]);
        STORAGE_TE_NEEDED = storageTeNeeded.toArray(new Block[0]);
        DECOBENCH_TE_NEEDED = decobenchTeNeeded.toArray(new Block[0]);
        DECOMPOSER_TE_NEEDED = decomposerTeNeeded.toArray(new Block[0]);
        GROWABLE_TE_NEEDED = growableTeNeeded.toArray(new Block[0]);
        MIRROR_TE_NEEDED = mirrorTeNeeded.toArray(new Block[0]);

        Identifier fillerId = Identifier.fromNamespaceAndPath("decocraft", "filler");
        // Registered after the loop and never put in DECOBLOCKS, so registerBlockItems gives it no
        // item.
        FILLER = Registry.register(BuiltInRegistries.BLOCK, fillerId, new DecoFillerBlock(ResourceKey.create(Registries.BLOCK, fillerId)));

        // Register decorative filler (roof gap filler only)
        Identifier roofFillerId = Identifier.fromNamespaceAndPath("decocraft", "roof_filler");
        // The extra true argument marks the roof-gap variant.
        ROOF_FILLER = Registry.register(BuiltInRegistries.BLOCK, roofFillerId, new DecoFillerBlock(ResourceKey.create(Registries.BLOCK, roofFillerId), true));

        // Items come last because they read DECOBLOCKS and MAT_TO_ENTRY, which the loop above
        // fills.
        registerBlockItems();

        long totalTime = System.currentTimeMillis();

        // Saved once, after hitbox prewarming and all block construction have finished.
        HitBoxCache.save();
        Decocraft.LOGGER.info("Block registration complete - {} blocks registered in {}ms",
                            DECOBLOCKS.size(), (totalTime - startTime));
    }

    /**
     * Parse every hitbox once at startup, in parallel across the loaded models.
     */
    private static void prewarmHitBoxes(List<Entry> entries) {
        long start = System.currentTimeMillis();
        // HitBoxCache.load runs before any parsing in this method.
        HitBoxCache.load();

        // One entry per hitbox-form, not one per block: most blocks share their model
        Map<String, Entry> unique = new java.util.LinkedHashMap<>();
        // Entries with an explicit shape, chain entries, and entries whose model did not load are
        // skipped. The key is model, scale with 0 read as 1.0, the shape (always null here, so it
        // adds "null"), and "_turned" for turning blocks. For example, a rotatable "chair" with
        // scale 0 and another with scale 1.0 share "chair_1.0_null_turned" and are parsed once.
        for (Entry entry : entries) {
            if (entry == null || entry.model == null || entry.shape != null
                    || "chain".equals(entry.type) || MODEL_CACHE.get(entry.model) == null) continue;
            String key = entry.model + "_" + (entry.scale != 0 ? entry.scale : 1.0f) + "_" + entry.shape + (turns(entry) ? "_turned" : "");
            unique.putIfAbsent(key, entry);
        }
        // Shared by both parallel passes; only the first failure is logged with its stack trace.
        java.util.concurrent.atomic.AtomicInteger failed = new java.util.concurrent.atomic.AtomicInteger();

        // Connecting blocks prewarm their join hitboxes too
        Map<String, Entry> joining = new java.util.LinkedHashMap<>();
        for (Entry entry : entries) {
            if (entry == null || entry.connects == null || entry.model == null
                    || entry.shape != null || MODEL_CACHE.get(entry.model) == null) continue;
            // Unlike the key above, this one uses the raw scale, so scale 0 and scale 1.0 prewarm
            // as separate join shapes.
            joining.putIfAbsent(entry.model + "_" + entry.scale + "_" + DecoConnectingBlock.isVertical(entry), entry);
        }
        // Runs on the common pool. A RuntimeException in one entry is counted and does not stop
        // the others.
        joining.values().parallelStream().forEach(entry -> {
            try {
                DecoConnectingBlock.prewarm(entry, MODEL_CACHE.get(entry.model));
            } catch (RuntimeException e) {
                if (failed.getAndIncrement() == 0) Decocraft.LOGGER.warn("First join hitbox failure ({}):", entry.decoref, e);
            }
        });

        unique.values().parallelStream().forEach(entry -> {
            try {
                VoxelShape[] shapes = DecocraftBlock.parseHitBox(entry, MODEL_CACHE.get(entry.model));
                // Pick boxes are prewarmed from the same cached model right after the hitbox
                // parse.
                DecocraftBlock.prewarmPickBoxes(entry, MODEL_CACHE.get(entry.model));
                // Turning block: prewarm the outline at each quarter turn
                if (shapes != null && shapes.length > 0 && turns(entry)) {
                    // Steps 0, 2, 4 and 6 times 45 give outlines at 0, 90, 180 and 270 degrees.
                    for (int step = 0; step < 8; step += 2)
                        DecoFootprint.rotated(shapes[0], step * 45f);
                }
            } catch (RuntimeException e) {
                if (failed.getAndIncrement() == 0) Decocraft.LOGGER.warn("First hitbox failure ({}):", entry.decoref, e);
            }
        });

        // The model count is the number of unique hitbox forms, not the number of blocks.
        Decocraft.LOGGER.info("Hitboxes parsed in {}ms ({} models, {} failed; boxes {})",
                System.currentTimeMillis() - start, unique.size(), failed.get(), HitBoxCache.summary());
    }

    /** The blocks that turn and need the box turned with them. */
    private static boolean turns(Entry entry) {
        // Rotatable entries and the animated and vehicle types all count as turning.
        return entry.rotatable || "animated".equals(entry.type) || "vehicle".equals(entry.type);
    }

    /**
     * Load entries from the centralized registry file.
     * Consolidates entries from every copy of decobenches.json and the files listed in decocraft.json.
     *
     * Pack sources: entries from decobenches.json get the copy's pack, or "decobenches",
     * entries from decocraft/<foo>.json use the filename as pack source.
     * A container's own pack field and an entry's own pack take precedence.
     */
    private static java.util.List<Entry> loadFromCentralizedRegistry() {
        // Block entries from every catalogue end up in this one list, in file order.
        java.util.List<Entry> entries = new java.util.ArrayList<>();
        // Collected across all files and read only after every catalogue has been parsed.
        java.util.List<Entry> boundingBoxes = new java.util.ArrayList<>();

        try {
            // Load decocraft.json
            String registryPath = "assets/decocraft/decocraft.json";
            // A null list means nothing but bounding boxes is read, and that list is empty too, so
            // the result is empty.
            String[] paths = JsonParser.parseFiles(registryPath);
            if (paths != null) {
                // Remembers which pack each root's decobenches.json names
                Map<String, String> packOfRoot = new HashMap<>();
                String benchesPath = "assets/decocraft/decobenches.json";
                // Every copy of decobenches.json on the resource path is read, not only the
                // preferred one.
                for (JsonParser.Copy found : JsonParser.parseDecocraftCopies(benchesPath)) {
                    JsonContainer copy = found.container();
                    boolean named = copy.pack != null && !copy.pack.isBlank();
                    // For example, a copy with "pack": " garden " gives "garden", and a copy with
                    // no pack gives "decobenches".
                    String pack = named ? copy.pack.trim() : "decobenches";
                    if (named) packOfRoot.put(JsonParser.rootOf(found.url(), benchesPath), pack);
                    if (copy.models != null) {
                        for (Entry model : copy.models) {
                            // An entry's own pack is never overwritten.
                            if (model != null && model.pack == null) model.pack = pack;
                        }
                        entries.addAll(Arrays.asList(copy.models));
                    }
                    if (copy.bounding_boxes != null) boundingBoxes.addAll(Arrays.asList(copy.bounding_boxes));
                    if (copy.tools != null) DecoBenches.addTools(pack, copy.tools);
                    // Tools and materials are filed under the copy's pack, the same value given to
                    // its entries.
                    if (copy.materials != null) DecoBenches.addMaterials(pack, copy.materials);
                }

                // Load vehicle kinds first so vehicle models can read their seat config
                for (String path : paths) {
                    // vehicles.json must load before any model entries are read, which is why it
                    // gets its own pass over the list.
                    if (path.equals("vehicles.json")) {
                        com.lanvorio.decocraft.common.vehicles.VehicleKinds.load("assets/decocraft/" + path);
                    }
                }

                // Load all other files
                for (String path : paths) {
                    // Skip special files
                    if (path.equals("vehicles.json") ||
                        path.equals("presets.json")) {
                        continue;
                    }

                    // Handle groups.json separately
                    if (path.equals("groups.json")) {
                        try {
                            String fullPath = "assets/decocraft/" + path;
                            // The groups file feeds GroupSelector and adds no entries; its failure
                            // is logged and the other files still load.
                            Map<String, Map<String, String>> groups = JsonParser.parseGroups(fullPath);
                            GroupSelector.loadGroups(groups);
                        } catch (Exception e) {
                            Decocraft.LOGGER.error("Failed to load groups file: {} - {}", path, e.getMessage(), e);
                        }
                        continue;
                    }

                    // decobenches.json is loaded separately above
                    if (path.equals("decobenches.json")) continue;

                    // Each file has its own try, so one unreadable catalogue is logged and the
                    // rest still load.
                    try {
                        String fullPath = "assets/decocraft/" + path;
                        JsonContainer container = JsonParser.parseDecocraft(fullPath);

                        if (container != null) {

                            // Pack source: explicit field > the pack named by the same root's
                            // decobenches.json > filename (`habitat.json` → pack "habitat")
                            String pack = path.endsWith(".json") ? path.substring(0, path.length() - 5) : path;
                            // For example, "habitat.json" with no pack field, found under a root
                            // whose decobenches.json names "garden", gets pack "garden"; under any
                            // other root it gets "habitat"; and "pack": " sea " gives "sea".
                            if (container.pack != null && !container.pack.isBlank()) {
                                pack = container.pack.trim();
                            } else {
                                // The root is taken from the preferred copy of the file; with no
                                // URL the filename pack stays.
                                URL found = JsonParser.preferredUrl(fullPath);
                                String namespace = found == null ? null
                                        : packOfRoot.get(JsonParser.rootOf(found, fullPath));
                                if (namespace != null) pack = namespace;
                            }
                            if (container.models != null) {
                                for (Entry model : container.models) {
                                    if (model != null && model.pack == null) model.pack = pack;
                                }
                                entries.addAll(Arrays.asList(container.models));
                            }

                            if (container.bounding_boxes != null) boundingBoxes.addAll(Arrays.asList(container.bounding_boxes));
                            if (container.tools != null) DecoBenches.addTools(pack, container.tools);
                            if (container.materials != null) DecoBenches.addMaterials(pack, container.materials);
                        } else {
                            // A null container is treated as an optional file that is absent, not
                            // as an error.
                            Decocraft.LOGGER.debug("Skipping missing optional file: {}", path);
                        }
                    } catch (Exception e) {
                        Decocraft.LOGGER.error("Failed to load JSON file: {} - {}", path, e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            // A failure here drops the files not yet read but keeps the entries already gathered,
            // and bounding boxes are still read below.
            Decocraft.LOGGER.error("Failed to load centralized registry: {}", e.getMessage(), e);
        }

        // Runs before block registration, so a bounding-box key equal to a block id is later
        // overwritten by that block's model in MAT_TO_BB_MODEL.
        readBoundingBoxes(boundingBoxes);
        return entries;
    }


    private static void loadModelsInBatches(List<Entry> blockEntries) {
        // Collect unique model names including connect shapes and connect rules
        java.util.Set<String> uniqueModels = blockEntries.stream()
                .filter(e -> !"chain".equals(e.type))
                .map(e -> e.model)
                .filter(java.util.Objects::nonNull)
                .collect(java.util.stream.Collectors.toSet());
        
        // Also add all connect shape models
        for (Entry entry : blockEntries) {
            // Connect shapes and connect rules are gathered from every entry, chains included.
            if (com.lanvorio.decocraft.common.properties.ConnectShapes.has(entry)) {
                uniqueModels.addAll(com.lanvorio.decocraft.common.properties.ConnectShapes.models(entry));
            }
            // Also add connect rule models for neighbor-aware block connections
            uniqueModels.addAll(com.lanvorio.decocraft.common.properties.ConnectRules.models(entry));
        }
        
        // The set is unordered, so which names share a batch may change from run to run.
        List<String> modelNames = new ArrayList<>(uniqueModels);

        // Process models in batches to avoid overwhelming the system
        for (int i = 0; i < modelNames.size(); i += BATCH_SIZE) {
            // For example, with 120 names the loop starts at 0, 50 and 100 and ends at 50, 100 and
            // 120.
            int endIndex = Math.min(i + BATCH_SIZE, modelNames.size());
            List<String> batch = modelNames.subList(i, endIndex);

            // Load models in this batch concurrently
            List<CompletableFuture<Void>> batchFutures = batch.stream()
                .map(modelName -> CompletableFuture.runAsync(() -> {
                    try {
                        // loadBBModelFromFile returns null on its own failures, and a null result
                        // is never cached.
                        BBModel model = loadBBModelFromFile(modelName);
                        if (model != null) {
                            MODEL_CACHE.put(modelName, model);
                        }
                    } catch (Exception e) {
                        Decocraft.LOGGER.error("Failed to load model {} in batch: {}", modelName, e.getMessage());
                    }
                }, ForkJoinPool.commonPool()))
                .collect(java.util.stream.Collectors.toList());

            // Wait for this batch to complete before starting the next one
            CompletableFuture<Void> batchCompletion = CompletableFuture.allOf(batchFutures.toArray(new CompletableFuture[0]));
            try {
                // Tasks catch their own exceptions, so the join waits for the batch and rarely
                // throws itself.
                batchCompletion.join();
            } catch (Exception e) {
                Decocraft.LOGGER.error("Error completing model loading batch: {}", e.getMessage());
            }
        }
    }

    private static void registerDynamicBlockWithCachedModel(Entry entry) {
        try {
            // An entry without a material is skipped even when it has a decoref.
            if (entry == null || entry.material == null || entry.material.trim().isEmpty()) {
                return;
            }

            // Handle Chain Blocks separately
            if ("chain".equals(entry.type)) {
                // Chain blocks have decoref field with unique ID like "e1_doublebraid_forged"
                // Use decoref as the registry ID, material as the material name for recipes/loot
                String uniqueId = entry.decoref != null ? entry.decoref : entry.material;

                // A blank id such as "  " is skipped after trimming.
                if (uniqueId == null || uniqueId.trim().isEmpty()) {
                    return;
                }

                // Read chain_models from the entry, falling back to its single model
                List<String> chainModels = entry.chain_models;
                // For example, empty chain_models with model "rope" become ["rope"].
                if ((chainModels == null || chainModels.isEmpty()) && entry.model != null && !entry.model.trim().isEmpty()) {
                    chainModels = List.of(entry.model);
                }

                if (chainModels == null || chainModels.isEmpty()) {
                    Decocraft.LOGGER.error("Chain entry {} has no chain_models and no model, skipping", uniqueId);
                    return;
                }

                // Create ChainType from flat entry fields
                com.lanvorio.decocraft.common.chains.ChainType chainType = new com.lanvorio.decocraft.common.chains.ChainType();
                // The chain type's id is the decoref when present, and its material stays the base
                // name.
                chainType.id = uniqueId;
                chainType.material = entry.material;
                chainType.models = chainModels;
                chainType.model_materials = entry.chain_materials;
                chainType.lighting = entry.lighting;
                // A blank pattern leaves the ChainType's own default in place.
                if (entry.chain_pattern != null && !entry.chain_pattern.trim().isEmpty()) {
                    chainType.pattern = entry.chain_pattern;
                }

                // Add to chain type loader
                com.lanvorio.decocraft.common.chains.ChainTypeLoader.registerChainType(chainType);

                // Load the chain models
                for (String m : chainModels) {
                    // Chain models load through ChainTypeLoader, not MODEL_CACHE.
                    com.lanvorio.decocraft.common.chains.ChainTypeLoader.loadChainModel(m);
                }

                // Create and register chain item
                Identifier itemId = Identifier.fromNamespaceAndPath("decocraft", uniqueId + "_chain");
                // The item id gets a "_chain" suffix: id "e1_doublebraid_forged" becomes
                // decocraft:e1_doublebraid_forged_chain, and no block is registered under either
                // name.
                ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, itemId);
                Item chainItem = Registry.register(
                        BuiltInRegistries.ITEM,
                        itemId,
                        new com.lanvorio.decocraft.common.items.ChainItem(uniqueId, new Item.Properties().setId(itemKey), entry.crafting_color)
                );

                // Set item on ChainTypeLoader
                com.lanvorio.decocraft.common.chains.ChainTypeLoader.registerChainItem(uniqueId, chainItem);

                // Register in ITEMS_PER_GROUP - loop all tabs (NOT BLOCKS_PER_GROUP - chains don't have blocks!)
                for (String tab : entry.tabList()) {
                    // A chain item is added once for each tab name in entry.tabList().
                    ITEMS_PER_GROUP.computeIfAbsent(tab, k -> new ArrayList<>()).add(chainItem);
                }

                // Register metadata under both the id and the _chain item id
                MAT_TO_ENTRY.put(uniqueId, entry);
                MAT_TO_ENTRY.put(uniqueId + "_chain", entry);

                // A chain never goes through createBlock, DECOBLOCKS or the block-entity lists.
                return; // Early return - don't try to create block
            }

            // Normal block handling
            // Get the cached model
            BBModel model = MODEL_CACHE.get(entry.model);
            // An entry whose model failed to load, or was never named, gets no block and no item.
            if (model == null) {
                Decocraft.LOGGER.error("Model not found in cache: {} for entry: {}", entry.model, entry.material);
                return;
            }

            // Use decoref as canonical ID (fallback to material)
            String uniqueId = entry.decoref != null ? entry.decoref : entry.material;

            // A blank id is skipped after trimming.
            if (uniqueId == null || uniqueId.trim().isEmpty()) {
                return;
            }

            // Both air spellings are never registered as decorative blocks.
            if ("air".equals(uniqueId) || "minecraft:air".equals(uniqueId)) {
                return;
            }

            // Copy script.light to entry.lighting for emissive lighting support
            if (entry.script != null && entry.script.light > 0) {
                // Mutates the shared entry before createBlock, so a positive script.light replaces
                // any lighting value the catalogue gave.
                entry.lighting = entry.script.light;
            }

            // Create block registry key using the unique ID
            Identifier blockId = Identifier.fromNamespaceAndPath("decocraft", uniqueId);

            // First wins: the second entry with an id already in the registry is skipped. Its Gson
            // JSON is compared with the stored entry only to choose a debug line for identical
            // copies or a warning when they differ.
            if (BuiltInRegistries.BLOCK.containsKey(blockId)) {
                Entry first = MAT_TO_ENTRY.get(uniqueId);
                if (first != null && GSON.toJson(first).equals(GSON.toJson(entry))) {
                    Decocraft.LOGGER.debug("Block '{}' is in two catalogues, the same in both", uniqueId);
                } else {
                    Decocraft.LOGGER.warn("Block '{}' is defined twice and the two differ (second entry '{}' skipped)", uniqueId, entry.name);
                }
                return;
            }

            // Register metadata by decoref
            MAT_TO_BB_MODEL.put(uniqueId, model);
            // Both maps are filled before createBlock runs, so the id stays in MAT_TO_ENTRY and
            // MAT_TO_BB_MODEL even when block creation fails below.
            MAT_TO_ENTRY.put(uniqueId, entry);

            // Track whether any block has damage config
            if (entry.damage != null) com.lanvorio.decocraft.common.blocks.DecoDamage.ANY = true;

            // material is the stable base name (e.g. "bowl"), decoref has variant suffix
            if (entry.material != null && !entry.material.isEmpty() && entry.legacy_lit_of == null) {
                // Legacy partner entries are left out so the material keeps pointing at the
                // original id. When two ids share a material, the later registration wins.
                MATERIAL_TO_DECOREF.put(entry.material, uniqueId);
            }

            // Create block with cached model
            ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, blockId);
            // Returns null when the block constructor throws.
            Block block = createBlock(entry, model, blockKey);

            // Register block
            Registry.register(BuiltInRegistries.BLOCK, blockId, block);

            // A null or air result gets no DECOBLOCKS entry, no tab entry, no item and no
            // block-entity list.
            if (block == null || block == Blocks.AIR) {
                return;
            }

            // Every block goes into DECOBLOCKS; registerBlockItems skips the hidden ones
            DECOBLOCKS.put(uniqueId, block);  // Use uniqueId instead of material name
            // Added alongside DECOBLOCKS, whether the entry is hidden or not.
            DECOBLOCKS_TABS.add(block);

            // Hidden blocks stay out of the creative tab groups
            if (!entry.hidden) {
                // A block is listed once for each tab name in entry.tabList().
                for (String tab : entry.tabList()) {
                    BLOCKS_PER_GROUP.computeIfAbsent(tab, k -> new ArrayList<>()).add(block);
                }
            }

            // The first matching rule picks the block-entity list, and the order mostly mirrors
            // createBlock. For example, a rotatable entry whose script has on_use without storage
            // lands in the animated list, not the script list.
            if (block instanceof MirrorBlock) {
                mirrorTeNeeded.add(block);
            } else if ("decobench".equals(uniqueId) ||
                       "decobench".equals(entry.type) ||
                       "nature_bench".equals(entry.type)) {
                // Matches both the "decobench" id and the two bench types, the same ones
                // createBlock turns into DecobenchBlock.
                decobenchTeNeeded.add(block);
            } else if ("decomposer".equals(uniqueId) || "decomposer".equals(entry.type) ||
                       "sprouting_table".equals(entry.type)) {
                decomposerTeNeeded.add(block);
            } else if (entry.structures != null && entry.structures.length > 0) {
                // Any non-empty structures array, which is the same test createBlock uses for
                // GrowableBlock.
                growableTeNeeded.add(block);
            } else if (entry.script != null && entry.script.on_use != null &&
                       entry.script.on_use.storage != null && entry.script.on_use.storage.length == 2) {
                // Exactly two storage values are required, matching the DecoStorageBlock test in
                // createBlock.
                storageTeNeeded.add(block);
            } else if (Objects.equals(entry.type, "jukebox")) {
                jukeboxTeNeeded.add(block);
            } else if (Objects.equals(entry.type, "bed") && com.lanvorio.decocraft.common.blocks.DecoBedBlock.isAnimated(entry)) {
                // Only beds that DecoBedBlock.isAnimated accepts get an animated block entity;
                // other beds fall through to the later rules.
                animatedTeNeeded.add(block);
            } else if (Objects.equals(entry.type, "animated") || Objects.equals(entry.type, "vehicle")) {
                animatedTeNeeded.add(block);
            } else if (entry.composite != null && entry.composite.model != null) {
                // A composite with a model needs the animated block entity whatever the entry's
                // type.
                animatedTeNeeded.add(block);
            } else if (entry.rotatable) {
                animatedTeNeeded.add(block);
            } else if (model.displaySlots != null && !model.displaySlots.isEmpty()) {
                animatedTeNeeded.add(block);
            } else if (block instanceof DecoAnimatedBlock) {
                // Catches blocks built as DecoAnimatedBlock by rules not listed above, such as
                // belts or seats with ticking animations.
                animatedTeNeeded.add(block);
            } else if (entry.script != null && (entry.script.trigger != null || entry.script.on_use != null)) {
                // Only entries that reach this point without an earlier match can get the script
                // flipbook block entity.
                scriptTeNeeded.add(block);
            }

            // A mirror entry on a plain DecocraftBlock joins the script flipbook block entities.
            if (entry.mirror && block instanceof DecocraftBlock && !(block instanceof MirrorBlock)
                    && !scriptTeNeeded.contains(block)) scriptTeNeeded.add(block);

            // A toggling light that starts unlit also registers its legacy partner
            // entry, unless it is itself such a partner or the "_on" block exists.
            if (DecoLight.toggles(entry) && !DecoLight.startsLit(entry)
                    && entry.legacy_lit_of == null
                    && !BuiltInRegistries.BLOCK.containsKey(Identifier.fromNamespaceAndPath("decocraft", uniqueId + "_on")))
                registerDynamicBlockWithCachedModel(DecoLight.legacyEntry(entry, uniqueId));

        } catch (Exception e) {
			// Any failure abandons only this entry. Maps already written for it, such as
			// MAT_TO_ENTRY, keep their values.
			Decocraft.LOGGER.error("Failed to register block {}: {}", entry.material, e.getMessage(), e);
        }
    }

    // Default item models: item name to texture, used when no material declares a model
    private static final Map<String, String> DEFAULT_ITEM_MODEL_TEXTURES = Map.of(
        "raw_material", "decobench"
    );

	/**
	 * Stores Optional so a model that failed to load is cached as empty and is not loaded again.
	 */
	private static final Map<String, Optional<BBModel>> ITEM_MODELS = new ConcurrentHashMap<>();

	// Model and texture for an item - declared material view first, defaults second.
	private static @Nullable String[] itemModelSource(String itemName) {
		// Returns {model, texture}. A declared material wins over the defaults, and a declared
		// material with no model returns null even if a default exists. For example, model " crate
		// " with no texture gives {"crate", "crate"}, and an undeclared "raw_material" gives
		// {"raw_material", "decobench"}.
		Material declared = DecoBenches.material(itemName);
		if (declared != null) {
			if (declared.model == null || declared.model.isBlank()) return null;
			String model = declared.model.trim();
			return new String[] {model, declared.texture != null && !declared.texture.isBlank() ? declared.texture.trim() : model};
		}
		String texture = DEFAULT_ITEM_MODEL_TEXTURES.get(itemName);
		return texture == null ? null : new String[] {itemName, texture};
	}

	/** The cached model of that name, or null when none was loaded. */
	public static @Nullable BBModel bbModel(String modelName) {
		// Reads only MODEL_CACHE, so item-only models loaded by itemModel are not found here.
		return modelName == null ? null : MODEL_CACHE.get(modelName);
	}

	/**
	 * The model behind an item render, or null when the item has no model source.
	 * Loaded once per name.
	 */
	public static BBModel itemModel(String itemName) {
		// The source is worked out again on every call, and null means no model without touching
		// the cache.
		String[] source = itemModelSource(itemName);
		if (source == null) return null;
		// Cached by item name, not model name, and loaded straight from file without going through
		// MODEL_CACHE.
		return ITEM_MODELS.computeIfAbsent(itemName, n -> Optional.ofNullable(loadBBModelFromFile(source[0]))).orElse(null);
	}

	/** The item names that have a model source. */
	public static Set<String> itemModelNames() {
		// Defaults come first and declared materials follow, with insertion order kept.
		Set<String> names = new LinkedHashSet<>(DEFAULT_ITEM_MODEL_TEXTURES.keySet());
		names.addAll(DecoBenches.materialIds());
		// Drops declared materials that have no model.
		names.removeIf(n -> itemModelSource(n) == null);
		return names;
	}

	/** The texture an item's model renders in, null when the item has no model source. */
	public static String itemModelTexture(String itemName) {
		// Index 1 of the source, which falls back to the model name when no texture is declared.
		String[] source = itemModelSource(itemName);
		return source == null ? null : source[1];
	}

	// A composite model is written as one .bbmodel per part, joined by the name:
	// part+part@45~0,0,0 - each part cut from its own file, then turned around Y
	// and moved before it joins.
	private static byte[] compositeBytes(String modelName) throws java.io.IOException {
		// The first part's file supplies every top-level field except elements, outliner and
		// animations.
		JsonObject merged = null;
		JsonArray elements = new JsonArray();
		JsonArray outliner = new JsonArray();
		int index = 0;
		// For example, "table+chair@90~1,0,0" gives part "table" with no turn or shift, and part
		// "chair" turned 90 degrees and shifted by (1,0,0).
		for (String part : modelName.split("\\+")) {
			String[] nameShift = part.trim().split("~");
			String nameAndTurn = nameShift[0].trim();
			// The name is split on "~" first and on "@" second, so the turn must come before the
			// shift.
			String[] nameTurn = nameAndTurn.split("@");
			String path = "assets/decocraft/models/bbmodel/" + nameTurn[0].trim() + ".bbmodel";
			JsonObject model;
			// A missing part file fails the whole composite with an IOException.
			try (java.io.InputStream stream = JsonParser.openPreferred(path)) {
				if (stream == null) throw new java.io.IOException("no part " + path);
				model = com.google.gson.JsonParser.parseString(new String(stream.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
			}
			// No "@" means no turn, and a value that does not parse throws, which fails the whole
			// model.
			float turn = nameTurn.length > 1 ? Float.parseFloat(nameTurn[1].trim()) : 0f;
			float[] shift = {0, 0, 0};
			if (nameShift.length > 1) {
				String[] xyz = nameShift[1].split(",");
				// Missing axes stay 0: "~2" gives (2, 0, 0).
				for (int i = 0; i < 3 && i < xyz.length; i++) shift[i] = Float.parseFloat(xyz[i].trim());
			}
			// The shift is given in scene axes; turn it back into the part's own axes
			double back = Math.toRadians(-turn);
			// Rotates the shift by minus the turn about Y. For example, turn 90 and shift (1,0,0)
			// give back = -90 degrees, cos 0 and sin -1, so raw = (0, 0, 1), which the group's
			// 90-degree turn carries back to (1,0,0).
			float[] raw = {
				(float) (shift[0] * Math.cos(back) + shift[2] * Math.sin(back)),
				shift[1],
				(float) (-shift[0] * Math.sin(back) + shift[2] * Math.cos(back))};
			// A new map for each part, so the same uuid in two parts gets two different new ids
			// while references inside one part stay consistent.
			Map<String, String> uuids = new HashMap<>();
			String tag = "-" + index;
			if (model.has("elements")) for (JsonElement e : model.getAsJsonArray("elements")) {
				JsonObject copy = e.getAsJsonObject().deepCopy();
				// Each element is a deep copy, so the parsed part file is not changed.
				if (copy.has("uuid")) copy.addProperty("uuid", fresh(uuids, copy.get("uuid").getAsString(), tag));
				moved(copy, "from", raw);
				moved(copy, "to", raw);
				moved(copy, "origin", raw);
				elements.add(copy);
			}
			JsonObject group = new JsonObject();
			group.addProperty("name", "part" + index);
			// Derived from the whole model name plus the part index, so the group uuid is the same
			// on every load.
			group.addProperty("uuid", java.util.UUID.nameUUIDFromBytes((modelName + tag).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString());
			JsonArray origin = new JsonArray();
			origin.add(0); origin.add(0); origin.add(0);
			JsonArray rotation = new JsonArray();
			// The part turns around the scene origin, since the group origin is always 0,0,0.
			rotation.add(0); rotation.add(turn); rotation.add(0);
			group.add("origin", origin);
			group.add("rotation", rotation);
			// Children go through the same uuid map as the elements, so a child reference still
			// names its renamed element.
			group.add("children", model.has("outliner") ? renamed(model.getAsJsonArray("outliner"), uuids, tag, raw) : new JsonArray());
			outliner.add(group);
			if (merged == null) {
				merged = model.deepCopy();
				// Animations from the first part are dropped and those of the other parts are
				// never copied.
				merged.remove("animations");
			}
			index++;
		}
		// A name with no parts, such as "+", which splits into an empty array, ends here.
		if (merged == null) throw new java.io.IOException("no parts in " + modelName);
		merged.add("elements", elements);
		merged.add("outliner", outliner);
		return merged.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	private static String fresh(Map<String, String> uuids, String uuid, String tag) {
		// Name-based UUID from the old uuid plus the part tag, so the same input always maps to
		// the same new id, across runs too.
		return uuids.computeIfAbsent(uuid, u -> java.util.UUID.nameUUIDFromBytes((u + tag).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString());
	}

	private static void moved(JsonObject o, String key, float[] by) {
		// Does nothing for a missing key, a value that is not an array, or a zero shift.
		if (!o.has(key) || !o.get(key).isJsonArray() || by[0] == 0 && by[1] == 0 && by[2] == 0) return;
		JsonArray a = o.getAsJsonArray(key);
		JsonArray out = new JsonArray();
		// Only the first three components are shifted; any further values are copied unchanged.
		for (int i = 0; i < a.size(); i++) out.add(a.get(i).getAsDouble() + (i < 3 ? by[i] : 0));
		o.add(key, out);
	}

	private static JsonArray renamed(JsonArray nodes, Map<String, String> uuids, String tag, float[] by) {
		JsonArray out = new JsonArray();
		for (JsonElement n : nodes) {
			// A string child is an element reference and is renamed through the shared map so it
			// matches the renamed element.
			if (n.isJsonPrimitive()) { out.add(fresh(uuids, n.getAsString(), tag)); continue; }
			// Children that are neither strings nor objects are dropped.
			if (!n.isJsonObject()) continue;
			JsonObject g = n.getAsJsonObject().deepCopy();
			if (g.has("uuid")) g.addProperty("uuid", fresh(uuids, g.get("uuid").getAsString(), tag));
			// Only group origins move; group rotations are kept as they were.
			moved(g, "origin", by);
			if (g.has("children")) g.add("children", renamed(g.getAsJsonArray("children"), uuids, tag, by));
			out.add(g);
		}
		return out;
	}

	private static BBModel loadBBModelFromFile(String modelName) {
        // Any '+' or '@' takes the composite path, so even "chair@0" is rebuilt through
        // compositeBytes.
        if (modelName != null && (modelName.indexOf('+') >= 0 || modelName.indexOf('@') >= 0)) {
            try {
                byte[] bytes = compositeBytes(modelName);
                BBModel model = new BBModelLoader().loadModel(new java.io.ByteArrayInputStream(bytes));
                if (model != null) {
                    java.util.zip.CRC32C crc = new java.util.zip.CRC32C();
                    crc.update(bytes);
                    // CRC32C of the merged bytes with bit 32 set, so the hash is never zero and
                    // always above any plain 32-bit value.
                    model.sourceHash = crc.getValue() | (1L << 32);
                }
                return model;
            } catch (Exception e) {
                Decocraft.LOGGER.error("Failed to make model {}: {}", modelName, e.getMessage());
                return null;
            }
        }

        try {
            // Names are relative to the bbmodel folder without the extension: "chair" reads
            // assets/decocraft/models/bbmodel/chair.bbmodel.
            String modelPath = "assets/decocraft/models/bbmodel/" + modelName + ".bbmodel";
            // Read the preferred copy of the model file
            try (java.io.InputStream stream = JsonParser.openPreferred(modelPath)) {
                if (stream != null) {
                    byte[] bytes = stream.readAllBytes();
                    com.lanvorio.decocraft.models.bbmodel.BBModelLoader loader = new com.lanvorio.decocraft.models.bbmodel.BBModelLoader();
                    // The bytes are read once and used for both parsing and the hash.
                    BBModel model = loader.loadModel(new java.io.ByteArrayInputStream(bytes));
                    if (model != null) {
                        // The model file's content hash
                        java.util.zip.CRC32C crc = new java.util.zip.CRC32C();
                        crc.update(bytes);
                        // Same hash scheme as composites, taken over the file's own bytes.
                        model.sourceHash = crc.getValue() | (1L << 32);
                    }
                    return model;
                }
            }
            Decocraft.LOGGER.error("[ModuleBlocks] BBModel not found: {}", modelPath);
            // A missing file is logged and returns null, so the caller caches nothing for this
            // name.
            return null;
        } catch (Exception e) {
            Decocraft.LOGGER.error("Failed to load BBModel {}: {}", modelName, e.getMessage());
            return null;
        }
    }    
   
    private static void readBoundingBoxes(List<Entry> boundingBoxes) {
        try {
            for (Entry meta : boundingBoxes) {
                // Bounding boxes come from their own folder, and a null model reads
                // "null.bbmodel".
                BBModel model = JsonParser.parseModel("assets/decocraft/bounding_boxes/" + meta.model + ".bbmodel");
                // Keyed by material when present, else by model name, and never added to
                // MODEL_CACHE.
                String key = meta.material != null ? meta.material : meta.model;
                MAT_TO_BB_MODEL.put(key, model);
            }
        } catch (Exception e) {
            // The try wraps the whole loop, so one failure stops the remaining boxes.
            Decocraft.LOGGER.error("Failed to read bounding boxes: {}", e.getMessage(), e);
        }
    }

    /**
     * Creates block instance with priority-based dispatcher.
     *
     * @param meta Block metadata from centralized registry
     * @param model Pre-loaded BBModel
     * @return Block instance, or null when creation fails
     */
    private static Block createBlock(Entry meta, BBModel model, ResourceKey<Block> blockKey) {
        try {
            // The same id rule as registration: decoref first, then material.
            String uniqueId = meta.decoref != null ? meta.decoref : meta.material;
         
            // Priority dispatcher for block creation

            // PRIORITY 1: Decobench (workbench block)
            if ("decobench".equals(uniqueId)) {
                // An id of "decobench" makes a bench whatever the type field says.
                return new DecobenchBlock(meta, model, blockKey);
            }

            // PRIORITY 1b: Decomposer
            if ("decomposer".equals(uniqueId)) {
                return new DecomposerBlock(meta, model, blockKey);
            }

            // PRIORITY 1c: Growable blocks (have structures field)
            if (meta.structures != null && meta.structures.length > 0) {
                // Growable comes before storage, so an entry with both gets a GrowableBlock.
                return new GrowableBlock(meta, model, blockKey);
            }

            // PRIORITY 1d: Storage blocks (have script.on_use.storage field)
            if (meta.script != null && meta.script.on_use != null && meta.script.on_use.storage != null && meta.script.on_use.storage.length == 2) {
                return new DecoStorageBlock(meta, model, blockKey);
            }

            // PRIORITY 2: Connecting blocks
            if (DecoConnectingBlock.isConnecting(meta)) {
                // Checked before vehicle, water and rotatable, so a rotatable connecting entry
                // becomes a connecting block.
                return DecoConnectingBlock.create(meta, model, blockKey);
            }

            // PRIORITY 2b: Vehicle blocks
            if ("vehicle".equals(meta.type)) {
                return new DecoVehicleBlock(meta, model, blockKey);
            }

            // PRIORITY 2c: Above-water blocks
            if (meta.above_water) {
                // above_water is checked before rotatable and before any type.
                return new DecoWaterBlock(meta, model, blockKey);
            }

            // PRIORITY 3: Rotatable blocks
            // Check top-level `rotatable: true` flag FIRST
            if (meta.rotatable) {
                // rotatable wins over every type below, so a rotatable seat becomes a
                // DecoAnimatedBlock and never a DecoSeatBlock.
                return new DecoAnimatedBlock(meta, model, blockKey);
            }

            // PRIORITY 4a: Handle specific type-based blocks (explicit overrides for known types)
            // This handles cases like seats, beds, jukeboxes that need special block classes
            if (meta.type != null) {
                // A type not listed here falls through to the automatic checks below.
                switch (meta.type) {
                    case "underlayer" -> {
                        // An underlayer skips the composite, display-slot and belt checks that the
                        // default path runs.
                        return meta.mirror ? new MirrorBlock(meta, model, blockKey) : new DecocraftBlock(meta, model, blockKey);
                    }
                    case "bed" -> {
                        return new DecoBedBlock(meta, model, blockKey);
                    }
                    case "seat" -> {
                        // Seats with display slots, a composite model or ticking animations
                        // need the animated block
                        if ((model.displaySlots != null && !model.displaySlots.isEmpty()) ||
                            (meta.composite != null && meta.composite.model != null) ||
                            DecoAnimatedBlock.ticksFor(meta)) {
                            // Any one of the three makes the seat animated.
                            return new DecoAnimatedBlock(meta, model, blockKey);
                        }
                        // Static seat - use DecoSeatBlock for click-to-sit functionality
                        return new DecoSeatBlock(meta, model, blockKey);
                    }
                    case "animated" -> {
                        return new DecoAnimatedBlock(meta, model, blockKey);
                    }
                    case "jukebox" -> {
                        return new RecordPlayerBlock(meta, model, blockKey);
                    }
                    case "decobench" -> {
                        // `type: decobench` declares a bench; the "decoref": "decobench"
                        // form is checked first above.
                        return new DecobenchBlock(meta, model, blockKey);
                    }
                    case "nature_bench" -> {
                        // Same block as decobench
                        return new DecobenchBlock(meta, model, blockKey);
                    }
                    // Both types make the same DecomposerBlock as the "decomposer" id.
                    case "decomposer", "sprouting_table" -> {
                        return new DecomposerBlock(meta, model, blockKey);
                    }
                }
            }

            // PRIORITY 4b: Auto-detect animated types (composite, displays, belt)
            // Only runs when no explicit type handled the block above
            if (meta.composite != null && meta.composite.model != null) {
                // Only reached when no earlier rule or listed type matched.
                return new DecoAnimatedBlock(meta, model, blockKey);
            }

            if (model.displaySlots != null && !model.displaySlots.isEmpty()) {
                return new DecoAnimatedBlock(meta, model, blockKey);
            }

            // A belt with no composite or display slots still needs the animated block.
            if (meta.belt != null) {
                return new DecoAnimatedBlock(meta, model, blockKey);
            }

            // The plain fallback, with a mirror flag choosing MirrorBlock.
            return meta.mirror ? new MirrorBlock(meta, model, blockKey) : new DecocraftBlock(meta, model, blockKey);

        } catch (Exception e) {
            Decocraft.LOGGER.error("Error creating block for {}: {}",
                meta.decoref != null ? meta.decoref : meta.material, e.getMessage(), e);
            // Returns null after logging, and the caller then skips this entry.
            return null;
        }
    }
}
