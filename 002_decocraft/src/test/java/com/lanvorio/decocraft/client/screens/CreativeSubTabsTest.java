/*
 * Tests the filter bar above a creative tab, which narrows the tab's item list to one group. The
 * bar is driven by clicks and by the mouse wheel, both on the opened list and on the bar. Every
 * click is preceded by one rendered frame at the same mouse point, and the shown list is read from
 * the menu's item stacks. The test checks that a pick holds when the tab is selected again, and
 * that a tab without a bar ignores the click.
 */
package com.lanvorio.decocraft.client.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.groups.GroupSelector;
import java.util.List;
import net.fabricmc.loader.impl.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class CreativeSubTabsTest {
    private static final Host HOST = HostStart.HOST;

    /**
     * Lists the items on the menu's stacks in order, so two calls can be compared for both
     * contents and order.
     */
    private static List<Item> shown(CreativeModeInventoryScreen screen) {
        return screen.getMenu().items.stream().map(ItemStack::getItem).toList();
    }

    /** A frame, then a press at a point of the inventory panel (195 x 136, centred); returns whether it was taken. */
    private static boolean click(CreativeModeInventoryScreen screen, int x, int y) {
        // Converts panel coordinates to screen coordinates. For example, a screen 427 wide gives
        // left = (427 - 195) / 2 = 116.
        int left = (screen.width - 195) / 2, top = (screen.height - 136) / 2;
        // A frame is extracted with the mouse at the same point first, so the press meets the
        // state that frame leaves.
        screen.extractRenderState(new GuiGraphicsExtractor(), left + x, top + y, 0);
        return screen.mouseClicked(new MouseButtonEvent(left + x, top + y, 0, 0), false);
    }

    @Test
    void theBarAboveACreativeTabNarrowsItToThePickedGroupByButtonListAndWheel() {
        HOST.join();
        CreativeModeInventoryScreen screen = new CreativeModeInventoryScreen();
        Minecraft.getInstance().gui.setScreen(screen);
        screen.selectTab(GroupSelector.TABS.get("furniture"));
        List<Item> all = shown(screen);
        List<Item> storage = List.of(ModuleBlocks.DECOBLOCKS.get("craft_trunk").asItem());
        assertTrue(all.size() > 1 && all.containsAll(storage));

        // A press at 12,8 on the bar picks the group holding the trunk, and a second press at the
        // same point returns the full list.
        assertTrue(click(screen, 12, 8));
        assertEquals(storage, shown(screen));
        assertTrue(click(screen, 12, 8));
        assertEquals(all, shown(screen));

        // A press at 24,8 opens the group list, the wheel steps it by one, and the press at 30,45
        // picks the trunk's group from it.
        assertTrue(click(screen, 24, 8));
        assertTrue(screen.mouseScrolled(0, 0, 0, 1));
        assertTrue(click(screen, 30, 45));
        assertEquals(storage, shown(screen));
        screen.selectTab(GroupSelector.TABS.get("furniture"));
        assertEquals(storage, shown(screen), "the pick holds when the tab is selected again");
        int left = (screen.width - 195) / 2, top = (screen.height - 136) / 2;
        // Scrolling with the mouse over the bar itself, at 60,8, steps back to the full list.
        assertTrue(screen.mouseScrolled(left + 60, top + 8, 0, -1));
        assertEquals(all, shown(screen));

        // The crafting tab is expected to have no bar, so the same press is not taken and the list
        // does not change.
        screen.selectTab(GroupSelector.TABS.get("crafting"));
        List<Item> crafting = shown(screen);
        assertTrue(!click(screen, 12, 8) && crafting.equals(shown(screen)));
        Minecraft.getInstance().gui.setScreen(null);
        HOST.leave();
    }
}
