/*
 * A deco block whose item is also a model switch tool (the decobrush or shears block of a pack).
 * Used on a block its tool claims, it switches that block's model; only while sneaking does it place
 * its own block (the placement ghost likewise shows only then). The declared tool's colour and material, when given, are its bench
 * costs instead of the entry's. snip is how far each blade opens at a full snip, in degrees (the
 * tree gives no value: 30 is taken).
 */
package com.lanvorio.decocraft.common.items;

import com.lanvorio.decocraft.common.JsonContainer;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/** A deco block item that also switches models, as its JsonContainer.Tool declares. */
public class DecoToolBlockItem extends DecoBlockItem implements ModelSwitchTool {
    /** Degrees each blade opens at a full snip. */
    public final float snip = 30f;

    private final JsonContainer.Tool tool;

    public DecoToolBlockItem(Block block, Item.Properties settings, JsonContainer.Tool tool) {
        super(block, settings);
        this.tool = tool;
    }

    @Override public @Nullable String pack() { return tool.pack; }
    @Override public String switchKey() { return tool.switchKey(); }
    @Override public @Nullable String sound() { return tool.sound; }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return context.getPlayer() != null && context.getPlayer().isSecondaryUseActive()
                ? super.useOn(context) : ModelSwitchTool.stroke(this, context);
    }

    @Override public int getRed() { return tool.crafting_color == null ? super.getRed() : ToolModelSwitch.craftingUnits(tool.crafting_color)[0]; }
    @Override public int getGreen() { return tool.crafting_color == null ? super.getGreen() : ToolModelSwitch.craftingUnits(tool.crafting_color)[1]; }
    @Override public int getBlue() { return tool.crafting_color == null ? super.getBlue() : ToolModelSwitch.craftingUnits(tool.crafting_color)[2]; }
    @Override public int getMaterial() { return tool.material == null ? super.getMaterial() : ToolModelSwitch.materialUnits(tool.material); }
}
