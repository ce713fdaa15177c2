/*
 * The container screen of a storage block of any size. Its size follows the menu's slot layout
 * (DecoStorageScreenHandler): max(176, 14 + 18 * cols) wide, the storage grid from y 18 and the
 * player inventory 18 px lower per storage row beyond four, so the panel is 184 + (rows - 4) * 18
 * high and the base class's inventory label (imageHeight - 94) sits just above the inventory.
 * The tree names no storage texture and shows no use of the handler's colour, so the panel is
 * drawn plainly with fills: a bordered grey panel and one sunken square behind every slot.
 */
package com.lanvorio.decocraft.client.screens;

import com.lanvorio.decocraft.common.containers.DecoStorageScreenHandler;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

@Environment(EnvType.CLIENT)
public class DecoStorageScreen extends AbstractContainerScreen<DecoStorageScreenHandler> {

	private static final int BORDER = 0xFF000000;
	private static final int PANEL = 0xFFC6C6C6;
	private static final int SLOT_EDGE = 0xFF373737;
	private static final int SLOT = 0xFF8B8B8B;

	public DecoStorageScreen(DecoStorageScreenHandler handler, Inventory inventory, Component title) {
		super(handler, inventory, title, Math.max(176, 14 + 18 * handler.getCols()), 184 + (handler.getRows() - 4) * 18);
	}

	public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
		guiGraphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, BORDER);
		guiGraphics.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + imageHeight - 1, PANEL);
		for (Slot slot : menu.slots) {
			int x = leftPos + slot.x;
			int y = topPos + slot.y;
			guiGraphics.fill(x - 1, y - 1, x + 17, y + 17, SLOT_EDGE);
			guiGraphics.fill(x, y, x + 16, y + 16, SLOT);
		}
	}
}
