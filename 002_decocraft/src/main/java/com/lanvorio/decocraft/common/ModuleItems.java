/*
 * Registers the mod's shared material item, the decobrush and the guide book, and calls into
 * DecoBenches between these steps. The order matters. The material item is set before
 * registerRawMaterials runs, and the brush is settled before registerTools runs. All four fields
 * stay null until initialize is called.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.items.GuideBookItem;
import com.lanvorio.decocraft.common.items.ToolModelSwitch;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public class ModuleItems {
    public static Item OUTPUT_MATERIAL;
    public static Item RAW_MATERIAL;
    public static Item DECOBRUSH;
    public static Item GUIDE_BOOK;

    public static void initialize() {
        // The material item's registry path is "raw_material", even though its field is
        // OUTPUT_MATERIAL.
        Identifier outputMaterialId = Identifier.fromNamespaceAndPath("decocraft", "raw_material");
        // Reuse the item if one is already registered under this id.
        OUTPUT_MATERIAL = BuiltInRegistries.ITEM.containsKey(outputMaterialId)
                ? BuiltInRegistries.ITEM.getValue(outputMaterialId)
                : Registry.register(BuiltInRegistries.ITEM, outputMaterialId,
                        new Item(new Item.Properties().setId(net.minecraft.resources.ResourceKey.create(
                                net.minecraft.core.registries.Registries.ITEM, outputMaterialId))));
        // Both fields point to one and the same item object.
        RAW_MATERIAL = OUTPUT_MATERIAL;

        DecoBenches.registerRawMaterials();

        Identifier toolItemId = Identifier.fromNamespaceAndPath("decocraft", "decobrush");
        // Use the decobrush among the block tool items if there is one
        DECOBRUSH = DecoBenches.BLOCK_TOOL_ITEMS.get("decobrush");
        if (DECOBRUSH == null) {
            // Fallback if there is none
            DECOBRUSH = Registry.register(BuiltInRegistries.ITEM, toolItemId,
                    new ToolModelSwitch(new Item.Properties().setId(net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.ITEM, toolItemId))));
        }

        DecoBenches.registerTools();

        Identifier guideBookId = Identifier.fromNamespaceAndPath("decocraft", "guide_book");
        // stacksTo(1) means each guide book takes a whole inventory slot.
        GUIDE_BOOK = Registry.register(BuiltInRegistries.ITEM, guideBookId, new GuideBookItem(
            new Item.Properties().stacksTo(1)
                .setId(net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.ITEM, guideBookId))
        ));
    }
}
