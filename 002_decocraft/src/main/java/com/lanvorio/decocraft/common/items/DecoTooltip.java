/*
 * The tooltip card of a deco item, drawn on the client by RelatedTooltip. The card names the
 * entry's creative tabs as tags (a tab's label from groups.json, its key as glyph id). Holding
 * control shows a "related" section: the other deco items built on the same model. In the creative
 * screen a "variants" section shows the items the creative screen groups behind this one (the
 * hints hook). Without control, a line says control shows related items when there are any. A
 * section lists at most SHOWN items and counts the rest as more. The hooks are set by the client;
 * their defaults (no control, not creative, no glyphs, no hints) suit a server. The hints hook's
 * shape (item -> grouped stacks) is this class's choice; the tree names only its client value.
 */
package com.lanvorio.decocraft.common.items;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.groups.DecocraftGroup;
import com.lanvorio.decocraft.common.groups.GroupSelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/** Tooltip data of deco items: tags, lines and sections of related items. */
public final class DecoTooltip {
    private DecoTooltip() {}

    /** Most items a section lists; the rest are counted. */
    public static final int SHOWN = 18;

    /** Whether the control key is down. */
    public static BooleanSupplier control = () -> false;
    /** Whether the creative inventory is open. */
    public static BooleanSupplier creative = () -> false;
    /** Whether a glyph exists for an id. */
    public static Predicate<String> icon = id -> false;
    /** The stacks the creative screen groups behind an item. */
    public static Function<Item, List<ItemStack>> hints = item -> List.of();

    public record Tag(String id, Component text) {}

    public record Section(String id, Component title, List<ItemStack> items, int more) {}

    public record Card(List<Tag> before, List<Tag> tags, List<Tag> after, List<Section> sections) implements TooltipComponent {}

    /** model -> the deco items built on it, made on first use (the registry is fixed by then). */
    private static Map<String, List<Item>> byModel;

    /** The card of a deco item, or null when it would show nothing. */
    public static @Nullable Card of(Item item, JsonContainer.Entry entry) {
        List<Tag> tags = new ArrayList<>();
        for (String tab : entry.tabList()) {
            DecocraftGroup group = GroupSelector.SELECT.get(tab);
            tags.add(new Tag(tab, group != null ? Component.translatable(group.label()) : Component.literal(tab)));
        }
        List<ItemStack> related = new ArrayList<>();
        for (Item other : related(entry.model)) if (other != item) related.add(new ItemStack(other));
        List<Tag> after = new ArrayList<>();
        List<Section> sections = new ArrayList<>();
        if (control.getAsBoolean()) {
            if (!related.isEmpty()) sections.add(section("related",
                    Component.translatableWithFallback("tooltip.decocraft.related", "Same model"), related));
        } else if (!related.isEmpty()) {
            after.add(new Tag("control", Component.translatableWithFallback("tooltip.decocraft.related.hint",
                    "Hold Ctrl for related items")));
        }
        if (creative.getAsBoolean()) {
            List<ItemStack> variants = hints.apply(item);
            if (!variants.isEmpty()) sections.add(section("variants",
                    Component.translatableWithFallback("tooltip.decocraft.variants", "Variants"), variants));
        }
        if (tags.isEmpty() && after.isEmpty() && sections.isEmpty()) return null;
        return new Card(List.of(), tags, after, sections);
    }

    private static Section section(String id, Component title, List<ItemStack> items) {
        return new Section(id, title, List.copyOf(items.subList(0, Math.min(SHOWN, items.size()))),
                Math.max(0, items.size() - SHOWN));
    }

    private static synchronized List<Item> related(@Nullable String model) {
        if (model == null) return List.of();
        if (byModel == null) {
            byModel = new HashMap<>();
            for (Map.Entry<String, Block> deco : ModuleBlocks.DECOBLOCKS.entrySet()) {
                JsonContainer.Entry e = ModuleBlocks.MAT_TO_ENTRY.get(deco.getKey());
                if (e != null && e.model != null && !e.hidden) byModel.computeIfAbsent(e.model, k -> new ArrayList<>()).add(deco.getValue().asItem());
            }
        }
        return byModel.getOrDefault(model, List.of());
    }
}
