// Stand-in for Minecraft's PackSelectionConfig: whether a pack is always on, where it sits and whether it is fixed there.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}
