// Stand-in for Minecraft's DataComponents: the item components this project reads.
package net.minecraft.core.component;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.JukeboxPlayable;

public final class DataComponents {
    public static final DataComponentType<DyeColor> DYE = new DataComponentType<>("minecraft:dye");
    public static final DataComponentType<JukeboxPlayable> JUKEBOX_PLAYABLE = new DataComponentType<>("minecraft:jukebox_playable");

    private DataComponents() {
    }
}
