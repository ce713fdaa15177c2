/*
 * Draws the decomposer's container screen and turns presses into local state changes and a packet.
 * The texture comes from DecoBenches.gui for the menu's station id, and all drawing and hit tests
 * measure from leftPos and topPos. When the menu is a DecomposerScreenHandler, its crafting and
 * fuel arrays drive the craft button's on look, the progress bar and the fuel bar. A press on the
 * craft button flips crafting[0] locally and sends the new value to the server in a
 * CDecomposerCraft. currentButton records the pressed button between mouseClicked and
 * mouseReleased.
 */
package com.lanvorio.decocraft.client.screens;

import com.lanvorio.decocraft.client.network.ClientNetworkHandler;
import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.containers.DecomposerScreenHandler;
import com.lanvorio.decocraft.network.client.CDecomposerCraft;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class DecomposerScreen extends AbstractContainerScreen<AbstractContainerMenu> {

	/**
	 * Resolved once in the constructor from the station id; a menu of any other type uses the
	 * station id "decomposer".
	 */
	private final Identifier DECOMPOSER_TEXTURE;

	/**
	 * The inventory strip is copied from the texture's row INVENTORY_TOP onward and centred on the
	 * panel, INVENTORY_WIDTH by INVENTORY_HEIGHT pixels.
	 */
	private static final int INVENTORY_TOP = 110;
	private static final int INVENTORY_WIDTH = 171;
	private static final int INVENTORY_HEIGHT = 29;

	private static final int CLOSE_LEFT = 93;
	private static final int CLOSE_TOP = 3;
	private static final int CLOSE_WIDTH = 11;
	private static final int CLOSE_HEIGHT = 11;

	private static final int CRAFTING_LEFT = 71;
	private static final int CRAFTING_TOP = 86;
	private static final int CRAFTING_WIDTH = 24;
	private static final int CRAFTING_HEIGHT = 11;
	/**
	 * Full widths in pixels of the crafting progress bar and the fuel bar.
	 */
	private static final float CRAFTING_MAX_LENGTH = 17.0f;
	private static final float FUEL_MAX_LENGTH = 23.0f;

	// Crafting duration used as the full length of the progress bar.
	private static final float CRAFTING_TIME = 40.0f;

	// Fuel amount that fills the fuel bar.
	private static final float FUEL_MAX = 16000.0f;

	/**
	 * Which button the current press hit; reset on release and on any press elsewhere.
	 */
	private Button currentButton;

	public DecomposerScreen(AbstractContainerMenu handler, Inventory inventory, Component title) {
		// The panel is 107 wide and INVENTORY_TOP high, so the inventory strip drawn below it lies
		// outside imageHeight.
		super(handler, inventory, title, 107, INVENTORY_TOP);
		this.currentButton = Button.NONE;
		String station = handler instanceof DecomposerScreenHandler decomposer ? decomposer.stationId() : "decomposer";
		this.DECOMPOSER_TEXTURE = Identifier.fromNamespaceAndPath("decocraft",
				"textures/gui/" + DecoBenches.gui(station, "decomposer") + ".png");
	}

	@Override
	protected void init() {
		super.init();
	}

	@Override
	protected void containerTick() {
		super.containerTick();
	}

	@Override
	public void extractContents(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
		super.extractContents(guiGraphics, mouseX, mouseY, delta);

		// Close button
		guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOMPOSER_TEXTURE,
				leftPos + CLOSE_LEFT, topPos + CLOSE_TOP, 108.0f, 11.0f, CLOSE_WIDTH, CLOSE_HEIGHT, 256, 256);

		// Crafting button
		guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOMPOSER_TEXTURE,
				leftPos + CRAFTING_LEFT, topPos + CRAFTING_TOP, 108.0f, 0.0f, CRAFTING_WIDTH, CRAFTING_HEIGHT, 256, 256);

		// Only the close button has a pressed look, drawn over the normal one from u = 119.
		switch (currentButton) {
			case CLOSE:
				guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOMPOSER_TEXTURE,
						leftPos + CLOSE_LEFT, topPos + CLOSE_TOP, 119.0f, 11.0f, CLOSE_WIDTH, CLOSE_HEIGHT, 256, 256);

				break;

			default:
				break;
		}

		if (menu instanceof DecomposerScreenHandler screenHandler) {
			// is crafting on?
			if(screenHandler.crafting[0] == 1) {
				// yes, draw the buttons accordingly
				guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOMPOSER_TEXTURE,
						leftPos + CRAFTING_LEFT, topPos + CRAFTING_TOP, 132.0f, 0.0f, CRAFTING_WIDTH, CRAFTING_HEIGHT, 256, 256);

				// draw the current crafting percentage
				int craftingProgress = (int) Math.ceil((screenHandler.crafting[1] / CRAFTING_TIME) * CRAFTING_MAX_LENGTH);
				guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOMPOSER_TEXTURE,
						leftPos + 45, topPos + 39, 108.0f, 95.0f, craftingProgress, 15, 256, 256);
			}

			// display the fuel
			if(screenHandler.fuel[0] > 0) {
				// Example: fuel 8000 gives ceil(0.5 * 23) = 12 pixels. Fuel above 16000 would give
				// more than 23, so the clamp caps the bar at its full width.
				int fuelLevel = (int) Math.ceil((screenHandler.fuel[0] / FUEL_MAX) * FUEL_MAX_LENGTH);
				fuelLevel = Mth.clamp(fuelLevel, 0, (int) FUEL_MAX_LENGTH);
				guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOMPOSER_TEXTURE,
						leftPos + 36, topPos + 87, 108.0f, 83.0f, fuelLevel, 11, 256, 256);
			}
		}
	}

	public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float delta) {
		// The panel is centred vertically on the screen height, while its left edge is leftPos.
		int y = (height - imageHeight) / 2;

		guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOMPOSER_TEXTURE, leftPos, y, 0.0f, 0.0f, imageWidth, imageHeight, 256, 256);
		// The strip's x is the panel's centre minus half the strip: 53 - 85 = -32 pixels from
		// leftPos.
		guiGraphics.blit(RenderPipelines.GUI_TEXTURED, DECOMPOSER_TEXTURE, leftPos + imageWidth / 2 - INVENTORY_WIDTH / 2,
				topPos + INVENTORY_TOP, 0.0f, (float) INVENTORY_TOP, INVENTORY_WIDTH, INVENTORY_HEIGHT, 256, 256);
	}

	/**
	 * Left empty, so neither the title nor the inventory label is drawn over the texture.
	 */
	protected void extractLabels(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
	}

	protected boolean hasClickedOutside(double mouseX, double mouseY, int leftPos, int topPos) {
		boolean isMouseOutsideOfGUI = (mouseX < leftPos || mouseY < topPos || mouseX >= leftPos + imageWidth || mouseY >= topPos + imageHeight);

		// Is the mouse pointer inside the inventory?
		boolean isInVanillaInventory = (mouseX >= leftPos + imageWidth / 2 - INVENTORY_WIDTH / 2 && mouseX < leftPos + imageWidth / 2 + INVENTORY_WIDTH / 2 && mouseY >= topPos + INVENTORY_TOP && mouseY < topPos + INVENTORY_TOP + INVENTORY_HEIGHT);

		// A press on the inventory strip lies outside the panel bounds, yet it does not count as
		// outside the screen.
		return isMouseOutsideOfGUI && !isInVanillaInventory;
	}

	@Override
	protected void slotClicked(Slot slot, int slotId, int button, ContainerInput actionType) {
		// PICKUP => e.g. left clicking on a slot
		// QUICK_MOVE => e.g. shift-clicking a slot
		// SWAP => e.g. number keys
		// CLONE => e.g. middle click
		// THROW => e.g. dropping the item of a slot
		if (slotId < 12) {
			// slotID < 12 => slots of the decomposer: only drag clicks are kept,
			// every other action becomes a plain ContainerInput.PICKUP
			super.slotClicked(slot, slotId, button, actionType == ContainerInput.QUICK_CRAFT ? actionType : ContainerInput.PICKUP);
		} else {
			// player inventory slots behave as usual
			super.slotClicked(slot, slotId, button, actionType);
		}
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mouseX = event.x();
		double mouseY = event.y();
		int button = event.button();

		if (button == 0) {
			double relX = mouseX - this.leftPos;
			double relY = mouseY - this.topPos;

			// Close Button
			if (relX >= CLOSE_LEFT && relX <= CLOSE_LEFT + CLOSE_WIDTH && relY >= CLOSE_TOP && relY <= CLOSE_TOP + CLOSE_HEIGHT) {
				this.currentButton = Button.CLOSE;
				this.onClose();

				return true;
			}
			// Crafting Button Click
			else if (relX >= CRAFTING_LEFT && relX <= CRAFTING_LEFT + CRAFTING_WIDTH && relY >= CRAFTING_TOP && relY <= CRAFTING_TOP + CRAFTING_HEIGHT) {
				this.currentButton = Button.CRAFTING;

				if (menu instanceof DecomposerScreenHandler screenHandler) {
					// toggle the button
					screenHandler.crafting[0] = screenHandler.crafting[0] == 0 ? 1 : 0;
					ClientNetworkHandler.sendToServer(new CDecomposerCraft(screenHandler.crafting[0]));
				}

				return true;
			} else {
				currentButton = Button.NONE;

				// A press outside the panel falls through to the superclass without a slot search.
				if (relX >= 0 && relX <= imageWidth && relY >= 0 && relY <= imageHeight) {
					Slot slot = null;

					for (Slot s : menu.slots) {
						// Slots are tested over their 16 by 16 area, and the first hit wins.
						if (isHovering(s.x, s.y, 16, 16, mouseX, mouseY)) {
							slot = s;
							break;
						}
					}

					// Clicks on the panel but not on a slot are swallowed.
					if (slot == null) {
						return true;
					}
				}
			}
		}

		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		// Any release clears the pressed button, wherever it happens.
		this.currentButton = Button.NONE;
		return super.mouseReleased(event);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int keyCode = event.key();

		if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
			// Escape closes the container through the player.
			if (minecraft != null && minecraft.player != null) {
				minecraft.player.closeContainer();
			}

			return true;
		}

		return super.keyPressed(event);
	}

	private enum Button {
		NONE,
		CRAFTING,
		CLOSE
	}
}
