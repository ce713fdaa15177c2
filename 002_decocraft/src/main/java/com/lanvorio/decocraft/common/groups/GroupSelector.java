/*
 * Turns a per-tab config map into registered creative-mode tabs. loadGroups must run first and
 * fills the shared static maps SELECT, CATEGORY, PARENT and NAMES. registerCreativeTabs then
 * derives CHILDREN from them, registers one tab per top-level key and records each tab in TABS.
 * Each tab's display callback lists blocks whose reflected "meta" entry belongs to the tab or one
 * of its children, then the curated per-group items, and for "crafting" the bench materials and
 * tools, with one set per call keeping every item unique. Icons resolve through iconBlock and
 * iconStack, which end at stone when nothing matches.
 */
package com.lanvorio.decocraft.common.groups;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public class GroupSelector {
    /**
     * Tab key to group, holding only keys whose definition had both a label and an icon;
     * registerCreativeTabs creates tabs from these keys alone.
     */
    public static final Map<String, DecocraftGroup> SELECT = new HashMap<>();
    /**
     * Filled by registerCreativeTabs with top-level tabs only, keyed by tab key; child tabs never
     * appear here.
     */
    public static final Map<String, CreativeModeTab> TABS = new HashMap<>();
    /** tab label -> creative tab name */
    public static final Map<String, String> NAMES = new HashMap<>();
    /** optional: tab key -> parent tab key */
    public static final Map<String, String> PARENT = new HashMap<>();
    /** optional: tab keys flagged as categories */
    public static final Set<String> CATEGORY = new HashSet<>();
    /**
     * Rebuilt by each registerCreativeTabs call: top-level parent key to its child keys, added in
     * the order the keys are iterated there.
     */
    public static final Map<String, List<String>> CHILDREN = new HashMap<>();

    /**
     * Adds to the static maps without clearing them, so entries from an earlier call survive and a
     * key seen again overwrites its earlier values.
     */
    public static void loadGroups(Map<String, Map<String, String>> groups) {

        for (var entry : groups.entrySet()) {
            String tabKey = entry.getKey();
            Map<String, String> def = entry.getValue();

            // When the label or the icon is missing, the key gets no entry in SELECT and so no
            // tab, though its category flag, parent and name may still be recorded below.
            String label = def.get("label");
            String icon = def.get("icon");

            if (label != null && icon != null) {
                SELECT.put(tabKey, new DecocraftGroup(label, icon));
            }

            // String.valueOf turns a missing value into "null", so only the exact lowercase "true"
            // sets the flag; "TRUE" or " true" do not.
            if ("true".equals(String.valueOf(def.get("category")))) {
                CATEGORY.add(tabKey);
            }

            String parent = def.get("parent");
            // Blank parents and parents naming the key itself after trimming are dropped, so a tab
            // is never its own parent; whether the parent has a tab is checked later, in
            // registerCreativeTabs.
            if (parent != null && !parent.isBlank() && !parent.trim().equals(tabKey)) {
                PARENT.put(tabKey, parent.trim());
            }

            String name = def.get("name");
            // NAMES is keyed by the trimmed label, so two tabs sharing a label keep whichever name
            // was written last in the loop.
            if (label != null) {
                if (name == null || name.trim().isEmpty()) {
                    name = defaultName(tabKey);
                }
                NAMES.put(label.trim(), name.trim());
            }
        }
    }

    /**
     * Title-cases the key after a fixed prefix: "wall_decor" gives "Decocraft - Wall Decor" and
     * "bath-room" gives "Decocraft - Bath Room". Letters after the first of a word keep their
     * case, each separator becomes its own space ("a__b" gives "A  B"), and an empty key yields
     * just the prefix.
     */
    static String defaultName(String key) {
        StringBuilder sb = new StringBuilder("Decocraft - ");
        boolean upper = true;
        for (char c : key.toCharArray()) {
            if (c == '_' || c == '-' || c == ' ') {
                sb.append(' ');
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    // Shared lookup for a tab's icon block: by block id first, then via the
    // material -> decoref mapping. Returns null if the icon names nothing
    // Decocraft registers.
    static Block iconBlock(String icon) {
        // A null icon returns null at once and logs no warning.
        if (icon == null)
            return null;

        // An exact block id wins; the material mapping is only consulted when no block has that
        // id.
        Block block = ModuleBlocks.DECOBLOCKS.get(icon);
        if (block == null) {
            String decoref = ModuleBlocks.MATERIAL_TO_DECOREF.get(icon);
            if (decoref != null) {
                block = ModuleBlocks.DECOBLOCKS.get(decoref);
            }
        }
        // Warn so a wrong icon in the config is visible.
        if (block == null) {
            Decocraft.LOGGER.warn("Creative tab icon '{}' is not a registered Decocraft block, falling back to stone",
                    icon);
        }
        return block;
    }

    /**
     * Prefers the item registered as decocraft:<decoref or material> from the block's meta entry,
     * then the block's own item, and returns stone only when iconBlock found nothing; any
     * reflection failure falls through to the block item.
     */
    public static ItemStack iconStack(String icon) {
        Block iconBlock = iconBlock(icon);
        if (iconBlock != null) {
            // Try to extract the specific item from meta entry before falling back to block item
            try {
                java.lang.reflect.Field metaField = null;
                Class<?> currentClass = iconBlock.getClass();
                // Walks up from the runtime class because "meta" may be declared on a superclass;
                // the loop ends at the first class declaring it or after Object, when the
                // superclass is null.
                while (currentClass != null && metaField == null) {
                    try {
                        metaField = currentClass.getDeclaredField("meta");
                    } catch (NoSuchFieldException e) {
                        currentClass = currentClass.getSuperclass();
                    }
                }
                if (metaField != null) {
                    // Needed because the field need not be public; without it the read throws and
                    // the catch falls back to the block item.
                    metaField.setAccessible(true);
                    Object metaObj = metaField.get(iconBlock);
                    if (metaObj instanceof com.lanvorio.decocraft.common.JsonContainer.Entry meta) {
                        // decoref takes priority over material, so variants sharing one decoref
                        // resolve to the same item.
                        String itemId = meta.decoref != null ? meta.decoref : meta.material;
                        if (itemId != null) {
                            Identifier identifier = Identifier.fromNamespaceAndPath("decocraft", itemId);
                            // Checking containsKey first keeps a missing id from returning the
                            // registry's default entry; AIR is rejected as well, since an empty
                            // stack would make a blank icon.
                            if (net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(identifier)) {
                                Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(identifier);
                                if (item != null && !item.equals(net.minecraft.world.item.Items.AIR)) {
                                    return new ItemStack(item);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            return new ItemStack(iconBlock);
        }
        return new ItemStack(Items.STONE);
    }

    // Membership in a tab covers that tab's whole group: an entry tagged
    // with one of the tab's child tabs also counts as in the tab.
    private static boolean inTab(com.lanvorio.decocraft.common.JsonContainer.Entry meta, String key) {
        // Only one level down is checked, which matches CHILDREN, whose parents are never children
        // themselves.
        if (meta.hasTab(key))
            return true;
        for (String child : CHILDREN.getOrDefault(key, List.of())) {
            if (meta.hasTab(child))
                return true;
        }
        return false;
    }

    public static void registerCreativeTabs() {
        // Cleared so the hierarchy reflects the current SELECT and PARENT rather than piling onto
        // an earlier call.
        CHILDREN.clear();
        // A key becomes a child only when its parent has a tab and has no parent of its own, so
        // nesting stops at two levels. With lamps->lighting and lighting->home, lighting becomes a
        // child of home but lamps is not listed under lighting, so lamps keeps a tab of its own.
        for (String key : com.lanvorio.decocraft.utils.MapUtil.sortByKey(SELECT).keySet()) {
            String parent = PARENT.get(key);
            if (parent != null && SELECT.containsKey(parent) && !PARENT.containsKey(parent)) {
                CHILDREN.computeIfAbsent(parent, k -> new ArrayList<>()).add(key);
            }
        }

        // Iterates in the same sortByKey order as the loop above, so tab registration and child
        // lists follow one order.
        for (Map.Entry<String, DecocraftGroup> entry : com.lanvorio.decocraft.utils.MapUtil.sortByKey(SELECT).entrySet()) {
            String key = entry.getKey();
            DecocraftGroup group = entry.getValue();

            // Child tabs get no tab of their own; they are shown inside their parent.
            if (PARENT.containsKey(key) && CHILDREN.getOrDefault(PARENT.get(key), List.of()).contains(key))
                continue;

            // Keys whose parent was rejected above, because it is missing, has no tab or is
            // nested, still reach here and get their own tab. The label is used as a translation
            // key, and the icon supplier runs only when the game asks for the icon.
            CreativeModeTab tab = FabricCreativeModeTab.builder()
                    .icon(() -> iconStack(group.icon()))
                    .title(Component.translatable(group.label()))
                    .displayItems((parameters, output) -> {
                        // Deduplicate items when meta.decoref maps multiple variants to same item
                        java.util.Set<Item> shown = new java.util.HashSet<>();
                        // The filter puts a block whose class has no "meta" field, whose meta is
                        // not an Entry, or whose reflection throws only into the "all" tab; hidden
                        // entries are left out of every tab.
                        ModuleBlocks.DECOBLOCKS_TABS.stream()
                                .filter(block -> {
                                    // Check if block is in this tab via its meta entry
                                    try {
                                        java.lang.reflect.Field metaField = null;
                                        Class<?> currentClass = block.getClass();
                                        while (currentClass != null && metaField == null) {
                                            try {
                                                metaField = currentClass.getDeclaredField("meta");
                                            } catch (NoSuchFieldException e) {
                                                currentClass = currentClass.getSuperclass();
                                            }
                                        }
                                        if (metaField == null)
                                            return "all".equals(key);
                                        metaField.setAccessible(true);
                                        Object metaObj = metaField.get(block);
                                        if (metaObj instanceof com.lanvorio.decocraft.common.JsonContainer.Entry meta) {
                                            return !meta.hidden && inTab(meta, key);
                                        }
                                    } catch (Exception ignored) {
                                    }
                                    // Default: show in "all" tab
                                    return "all".equals(key);
                                })
                                .forEach(block -> {
                                    // Items come from the meta entry alone, so a block that passes
                                    // the filter without a meta entry naming a registered non-air
                                    // item adds nothing.
                                    try {
                                        java.lang.reflect.Field metaField = null;
                                        Class<?> currentClass = block.getClass();
                                        while (currentClass != null && metaField == null) {
                                            try {
                                                metaField = currentClass.getDeclaredField("meta");
                                            } catch (NoSuchFieldException e) {
                                                currentClass = currentClass.getSuperclass();
                                            }
                                        }
                                        if (metaField == null)
                                            return;
                                        metaField.setAccessible(true);
                                        Object metaObj = metaField.get(block);
                                        if (metaObj instanceof com.lanvorio.decocraft.common.JsonContainer.Entry meta) {
                                            String itemId = meta.decoref != null ? meta.decoref : meta.material;
                                            if (itemId != null) {
                                                net.minecraft.resources.Identifier identifier = net.minecraft.resources.Identifier
                                                        .fromNamespaceAndPath("decocraft", itemId);
                                                if (net.minecraft.core.registries.BuiltInRegistries.ITEM
                                                        .containsKey(identifier)) {
                                                    Item item = net.minecraft.core.registries.BuiltInRegistries.ITEM
                                                            .getValue(identifier);
                                                    if (item != null && !item.equals(net.minecraft.world.item.Items.AIR)
                                                            && shown.add(item)) {
                                                        output.accept(new ItemStack(item));
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                });
                        // Curated items follow the same hierarchy: this tab
                        // gets its own entries plus those of its child tabs,
                        // so a parent never drops its children's items.
                        List<String> listed = new ArrayList<>();
                        // The tab's own key comes first, so its curated items precede those of its
                        // children, which follow in CHILDREN order.
                        listed.add(key);
                        listed.addAll(CHILDREN.getOrDefault(key, List.of()));
                        for (String tabKey : listed) {
                            List<Item> tabItems = ModuleBlocks.ITEMS_PER_GROUP.get(tabKey);
                            if (tabItems != null) {
                                for (Item tabItem : tabItems) {
                                    // Shares the set with the block pass, so a curated item
                                    // already listed through a block is not repeated.
                                    if (shown.add(tabItem)) {
                                        output.accept(new ItemStack(tabItem));
                                    }
                                }
                            }
                        }
                        if (key.equals("crafting")) {
                            // A LinkedHashSet keeps the order raw material, bench raw materials,
                            // tools, block tools, brush, while merging repeats among those
                            // sources; null entries are skipped by the check below.
                            var crafting = new java.util.LinkedHashSet<Item>();
                            crafting.add(ModuleItems.RAW_MATERIAL);
                            crafting.addAll(DecoBenches.RAW_MATERIALS.values());
                            crafting.addAll(DecoBenches.TOOL_ITEMS.values());
                            crafting.addAll(DecoBenches.BLOCK_TOOL_ITEMS.values());
                            crafting.add(ModuleItems.DECOBRUSH);
                            for (Item item : crafting) {
                                if (item != null && shown.add(item))
                                    output.accept(new ItemStack(item));
                            }
                        }
                    })
                    .build();
            // Registered under the id decocraft:<key>, so each top-level key also becomes the
            // tab's registry path.
            Registry.register(
                    net.minecraft.core.registries.BuiltInRegistries.CREATIVE_MODE_TAB,
                    Identifier.fromNamespaceAndPath("decocraft", key),
                    tab);

            TABS.put(key, tab);
        }
    }
}
