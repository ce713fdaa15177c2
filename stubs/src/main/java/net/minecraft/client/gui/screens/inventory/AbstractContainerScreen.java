// Stand-in for Minecraft's AbstractContainerScreen: a centred menu screen; clicks on slots go to the menu and to the server, Escape closes the menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth;
    protected int imageHeight;
    protected int leftPos;
    protected int topPos;
    protected Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public T getMenu() { return menu; }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void tick() {
        containerTick();
    }

    protected void containerTick() {}

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        hoveredSlot = slotAt(mouseX, mouseY);
        extractBackground(graphics, mouseX, mouseY, partialTick);
        extractContents(graphics, mouseX, mouseY, partialTick);
        extractTooltip(graphics, mouseX, mouseY);
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    public void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {}

    public Slot getSlotUnderMouse() { return hoveredSlot; }

    private Slot slotAt(double mouseX, double mouseY) {
        for (Slot s : menu.slots) if (isHovering(s.x, s.y, 16, 16, mouseX, mouseY)) return s;
        return null;
    }

    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        double mx = mouseX - leftPos, my = mouseY - topPos;
        return mx >= x - 1 && mx < x + width + 1 && my >= y - 1 && my < y + height + 1;
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int leftPos, int topPos) {
        return mouseX < leftPos || mouseY < topPos || mouseX >= leftPos + imageWidth || mouseY >= topPos + imageHeight;
    }

    /** A click on a slot picks up or places; a click outside the screen drops (slot id -999). */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        Slot slot = slotAt(event.x(), event.y());
        // Every click goes out as a plain pickup, whereas Minecraft's container screen also turns
        // Shift-clicks into quick moves, middle clicks into clones, double clicks into collecting
        // and drags into spreading.
        if (slot != null) slotClicked(slot, slot.index, event.button(), ContainerInput.PICKUP);
        else if (hasClickedOutside(event.x(), event.y(), leftPos, topPos)) slotClicked(null, -999, event.button(), ContainerInput.PICKUP);
        else return false;
        return true;
    }

    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
        if (slot != null) slotId = slot.index;
        // The click runs locally and is then sent straight to the server, while Minecraft routes
        // it through the game mode, whose packet also carries the changed slots and the carried
        // stack.
        menu.clicked(slotId, button, input, minecraft.player);
        minecraft.player.connection.send(new net.minecraft.network.protocol.game.ServerboundContainerClickPacket(menu.containerId, slotId, button, input));
    }

    @Override
    public void onClose() {
        minecraft.player.closeContainer();
        super.onClose();
    }
}
