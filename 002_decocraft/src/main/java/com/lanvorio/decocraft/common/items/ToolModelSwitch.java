/*
 * A pack's model switch tool item, and the decobrush when no block item takes that role. It keeps
 * the pack, switch key and sound of its JsonContainer.Tool; its use on a claimed deco block runs
 * the model switch (ModelSwitchTool.stroke). Crafting costs follow ChainItem's rule: colour
 * percentages map onto 0..32 units, a missing colour gives -1 for all three. The tool's "material"
 * is read as the number of raw material units (plainest reading of a text field; blank or not a
 * number costs 1, like a chain). The fallback decobrush has no pack, key "tool_modelswitch", no
 * sound and no colour.
 */
package com.lanvorio.decocraft.common.items;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

import org.jetbrains.annotations.Nullable;

/** A tool item that switches the model of deco blocks of its pack. */
public class ToolModelSwitch extends Item implements ModelSwitchTool, CraftableItem {
    private final @Nullable String pack;
    private final String switchKey;
    private final @Nullable String sound;
    private final int[] colour;
    private final int material;

    /** The fallback decobrush. */
    public ToolModelSwitch(Item.Properties settings) {
        this(settings, null, "tool_modelswitch", null, null, null);
    }

    public ToolModelSwitch(Item.Properties settings, @Nullable String pack, String switchKey, @Nullable String sound,
            float @Nullable [] craftingColor, @Nullable String material) {
        super(settings);
        this.pack = pack;
        this.switchKey = switchKey;
        this.sound = sound;
        this.colour = craftingUnits(craftingColor);
        this.material = materialUnits(material);
    }

    /** Colour percentages as crafting units, as ChainItem counts them; {-1,-1,-1} without a colour. */
    static int[] craftingUnits(float @Nullable [] color) {
        if (color == null || color.length < 3 || color[0] < 0 || color[1] < 0 || color[2] < 0) return new int[] {-1, -1, -1};
        return new int[] {Math.round(color[0] / 100f * 32f), Math.round(color[1] / 100f * 32f), Math.round(color[2] / 100f * 32f)};
    }

    static int materialUnits(@Nullable String material) {
        try {
            return material == null ? 1 : Math.max(1, Integer.parseInt(material.trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    @Override
    public @Nullable String pack() {
        return pack;
    }

    @Override
    public String switchKey() {
        return switchKey;
    }

    @Override
    public @Nullable String sound() {
        return sound;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return ModelSwitchTool.stroke(this, context);
    }

    @Override public int getRed() { return colour[0]; }
    @Override public int getGreen() { return colour[1]; }
    @Override public int getBlue() { return colour[2]; }
    @Override public int getMaterial() { return material; }
}
