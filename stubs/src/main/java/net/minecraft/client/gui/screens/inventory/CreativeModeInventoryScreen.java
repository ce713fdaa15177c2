// Stand-in for Minecraft's CreativeModeInventoryScreen: the creative inventory; selecting a tab fills the item picker with the tab's items.
package net.minecraft.client.gui.screens.inventory;

import java.util.Collection;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    private static CreativeModeTab selectedTab;

    public CreativeModeInventoryScreen() {
        super(new ItemPickerMenu(), null, Component.literal(""), 195, 136);
    }

    public void selectTab(CreativeModeTab tab) {
        selectedTab = tab;
        menu.items.clear();
        menu.items.addAll(tab.getDisplayItems());
    }

    private void refreshCurrentTabContents(Collection<ItemStack> items) {
        menu.items.clear();
        menu.items.addAll(items);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    /** The items the selected tab shows. */
    public static class ItemPickerMenu extends AbstractContainerMenu {
        /**
         * This menu keeps the items only in a list and has no slots, so clicks never land on an
         * item, whereas Minecraft's item picker shows them through a grid of 45 slots.
         */
        public final NonNullList<ItemStack> items = NonNullList.create();

        public ItemPickerMenu() {
            super(null, 0);
        }

        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }
}
