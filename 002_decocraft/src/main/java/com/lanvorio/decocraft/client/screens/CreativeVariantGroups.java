/*
 * The variant groups of the creative screen, as the tooltip's "variants" section shows them
 * (DecoTooltip.hints, set by RelatedTooltip.install). Deco items are registered under their decoref,
 * which carries the variant suffix, while the entry's material is the stable base name ("bowl"); so
 * the items grouped behind one are the other visible deco items of the same base material. The
 * tree shows no other grouping, so that is the one used. The groups are built on first use, when
 * the registry is fixed.
 */
package com.lanvorio.decocraft.client.screens;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

@Environment(EnvType.CLIENT)
public final class CreativeVariantGroups {

	/** item -> the items of its base material, itself included. */
	private static Map<Item, List<Item>> groups;

	private CreativeVariantGroups() {
	}

	/** The stacks grouped behind item: its variants, without itself; empty for any other item. */
	public static List<ItemStack> staged(Item item) {
		List<ItemStack> out = new ArrayList<>();
		for (Item other : groups().getOrDefault(item, List.of()))
			if (other != item)
				out.add(new ItemStack(other));
		return out;
	}

	private static synchronized Map<Item, List<Item>> groups() {
		if (groups == null) {
			Map<String, List<Item>> byMaterial = new HashMap<>();
			for (Map.Entry<String, Block> deco : ModuleBlocks.DECOBLOCKS.entrySet()) {
				JsonContainer.Entry e = ModuleBlocks.MAT_TO_ENTRY.get(deco.getKey());
				if (e != null && e.material != null && !e.hidden)
					byMaterial.computeIfAbsent(e.material, k -> new ArrayList<>()).add(deco.getValue().asItem());
			}
			groups = new HashMap<>();
			for (List<Item> items : byMaterial.values())
				for (Item item : items)
					groups.put(item, items);
		}
		return groups;
	}
}
