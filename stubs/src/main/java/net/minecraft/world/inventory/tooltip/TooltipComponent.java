// Stand-in for Minecraft's TooltipComponent: data an item adds to its tooltip for the client to draw.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
