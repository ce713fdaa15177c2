/*
 * Opens the guide book through its item and walks its pages with clicks and keys, checking tab,
 * page and tooltip state on the screen after each step. clickAt draws a frame with the mouse at a
 * point relative to the book's corner and then presses and releases there, returning the tooltip
 * that frame produced. Each step depends on the page the previous step left open, so the order of
 * the steps matters.
 */
package com.lanvorio.decocraft.client.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.client.gui.GuiSheet;
import com.lanvorio.decocraft.common.ModuleItems;
import java.util.List;
import net.fabricmc.loader.impl.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;

class GuidebookScreenTest {
    private static final Host HOST = HostStart.HOST;

    /** A frame with the mouse at a point of the book, then a press and release there. */
    private static List<Component> clickAt(GuidebookScreen screen, int x, int y) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        // Drawing first, with the mouse at the same point, gives the screen the hover and tooltip
        // state for that point before the press is handled.
        screen.extractRenderState(g, screen.bookLeft + x, screen.bookTop + y, 0);
        MouseButtonEvent event = new MouseButtonEvent(screen.bookLeft + x, screen.bookTop + y, 0, 0);
        screen.mouseClicked(event, false);
        screen.mouseReleased(event);
        return g.tooltip();
    }

    @Test
    void usingTheGuideBookOpensTheShippedBookWhoseLinksTabsCornersAndArrowsTurnItsPages() {
        HOST.join();
        Minecraft mc = Minecraft.getInstance();
        // Using the item in the client level opens the book through the real screen opener.
        ModuleItems.GUIDE_BOOK.use(mc.level, mc.player, InteractionHand.MAIN_HAND);
        GuidebookScreen screen = assertInstanceOf(GuidebookScreen.class, mc.gui.screen());
        assertFalse(screen.isPauseScreen());
        // The shipped book has exactly these two tabs, in this order.
        assertEquals(List.of("Contents", "Crafting"), screen.book.tabs.stream().map(t -> t.title).toList());
        assertNotNull(GuiSheet.get(screen.book.atlas).sprite("book_backdrop"), "the shipped atlas has the sprites the book draws");

        // (22, 66) on the contents page leads to page 1 of the Crafting tab.
        clickAt(screen, 22, 66);
        assertEquals(1, screen.currentTab);
        assertEquals(1, screen.currentPage);
        // (160, 33) brings the book back to the first tab.
        clickAt(screen, 160, 33);
        assertEquals(0, screen.currentTab);

        // tabPos gives window coordinates; subtracting the book corner makes them book-relative,
        // and the +2 moves the point just inside the tab so its tooltip appears.
        int[] crafting = screen.tabPos(1);
        List<Component> tooltip = clickAt(screen, crafting[0] - screen.bookLeft + 2, crafting[1] - screen.bookTop + 2);
        assertEquals("Crafting", tooltip.getFirst().getString());
        assertEquals(1, screen.currentTab);
        // (270, 195) lands on page 1 of the Crafting tab.
        clickAt(screen, 270, 195);
        assertEquals(1, screen.currentPage);
        // Key 262, GLFW's right arrow, leaves the page at 1, so the Crafting tab has no page past
        // 1; 263, the left arrow, goes back to page 0.
        screen.keyPressed(new KeyEvent(262, 0, 0));
        assertEquals(1, screen.currentPage);
        screen.keyPressed(new KeyEvent(263, 0, 0));
        assertEquals(0, screen.currentPage);

        // 256 is GLFW's Escape key, which closes the book with no screen left open.
        screen.keyPressed(new KeyEvent(256, 0, 0));
        assertNull(mc.gui.screen());
        HOST.leave();
    }
}
