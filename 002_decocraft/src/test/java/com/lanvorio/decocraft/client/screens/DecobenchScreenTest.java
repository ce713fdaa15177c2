/*
 * Tests the decobench screen against the server's menu. openBench places a bench on the server,
 * feeds raw material in through its hopper container, ticks the server and uses the block, after
 * which the client shows the bench screen. Clicks and frames are placed in panel coordinates on
 * the centred 203 x 140 panel. Each test checks state on both sides: the client menu read from the
 * screen, and the server menu read from the hosted player's open container. Picking, crafting,
 * taking out, searching, tab changes and the amount limits are each followed to what the server
 * records.
 */
package com.lanvorio.decocraft.client.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;
import java.util.List;
import net.fabricmc.loader.impl.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.WorldlyContainerHolder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DecobenchScreenTest {
    private static final Host HOST = HostStart.HOST;

    /** A bench at pos fed raw material through its hopper side, then used by the player: the client shows its screen. */
    static DecobenchScreen openBench(BlockPos pos, int rawMaterial) {
        // Each test passes its own position so benches from earlier tests do not get in the way.
        ServerLevel level = HOST.server.overworld();
        level.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("decobench").defaultBlockState(), 3);
        BlockState state = level.getBlockState(pos);
        WorldlyContainer hopper = ((WorldlyContainerHolder) state.getBlock()).getContainer(state, level, pos);
        // The stack goes into container slot 0 of the container the block exposes on the hopper
        // side.
        hopper.setItem(0, new ItemStack(ModuleItems.RAW_MATERIAL, rawMaterial));
        // The server runs 10 ticks per unit fed, for example 20 ticks for 2, before the bench is
        // used. The bench's count is then checked in the first test.
        HOST.tick(10 * rawMaterial);
        HOST.player.setPos(Vec3.atCenterOf(pos.relative(Direction.SOUTH)));
        state.useWithoutItem(level, HOST.player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return assertInstanceOf(DecobenchScreen.class, Minecraft.getInstance().gui.screen());
    }

    /** A press and release at a point of the panel (203 x 140, centred). */
    static void click(DecobenchScreen screen, int x, int y, int modifiers) {
        // The panel origin is centred the same way as in frame, so clicks and tooltips use the
        // same coordinates.
        MouseButtonEvent event = new MouseButtonEvent((screen.width - 203) / 2 + x, (screen.height - 140) / 2 + y, 0, modifiers);
        screen.mouseClicked(event, false);
        screen.mouseReleased(event);
    }

    /** One frame with the mouse at a point of the panel; returns the tooltip it set. */
    static List<Component> frame(DecobenchScreen screen, int x, int y) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor();
        screen.extractRenderState(g, (screen.width - 203) / 2 + x, (screen.height - 140) / 2 + y, 0);
        // Returns the tooltip set during this frame, so passing a point over an item or a control
        // gives its lines.
        return g.tooltip();
    }

    private static DecobenchScreenHandler serverMenu() {
        // The server-side menu is whatever container the hosted player has open, and the check
        // fails if that is not a bench menu.
        return assertInstanceOf(DecobenchScreenHandler.class, HOST.player.containerMenu);
    }

    @Test
    void pickingAnItemSettingTheAmountAndCraftingOnTheScreenMakesTheBatchWhichComesBackToTheScreen() {
        HOST.join();
        DecobenchScreen screen = openBench(new BlockPos(8200, 64, 0), 2);
        DecobenchScreenHandler menu = screen.getMenu();
        // The client has its own menu object, so agreement between the two sides comes from
        // syncing and not from sharing one object.
        assertNotSame(serverMenu(), menu);
        assertEquals(2, menu.rawMaterial[0]);
        Item crate = ModuleBlocks.DECOBLOCKS.get("craft_crate_red").asItem();
        int at = 0;
        while (!menu.items.get(at).is(crate)) at++;
        // Holding the press at 189,100 for at / 7 - 3 client ticks scrolls the grid until the
        // crate's row is on view.
        MouseButtonEvent down = new MouseButtonEvent((screen.width - 203) / 2 + 189, (screen.height - 140) / 2 + 100, 0, 0);
        screen.mouseClicked(down, false);
        HOST.clientTick(at / 7 - 3);
        screen.mouseReleased(down);
        // The grid starts at slot 11, is 7 wide and shows 4 rows. A row past the third is scrolled
        // into the last one: at = 30 gives column 2 and row min(3, 4) = 3, so slot 11 + 2 + 21 =
        // 34.
        Item shown = menu.slots.get(11 + at % 7 + 7 * Math.min(3, at / 7)).getItem().getItem();
        assertSame(crate, shown);

        // Clicks the crate's cell at 60 + column * 18 and 43 + row * 18, then raises the amount
        // once at 57,116 and presses 60,125. The client then reports crafting as 1, and the server
        // holds an amount of 2.
        click(screen, 60 + at % 7 * 18, 43 + Math.min(3, at / 7) * 18, 0);
        click(screen, 57, 116, 0);
        click(screen, 60, 125, 0);
        assertEquals(1, menu.crafting[0]);
        assertEquals(2, serverMenu().getAmount());
        // After 41 server ticks, output slot 10 must hold the two crates and the raw material
        // count must be back to 0.
        HOST.tick(41);

        assertTrue(menu.slots.get(10).getItem().is(crate));
        assertEquals(2, menu.slots.get(10).getItem().getCount());
        assertEquals(0, menu.rawMaterial[0]);
        // The press at 180,121 takes the output onto the server's carried stack. Closing with
        // Escape then leaves the crates in inventory slot 0.
        click(screen, 180, 121, 0);
        assertEquals(2, serverMenu().getCarried().getCount());
        screen.keyPressed(new KeyEvent(256, 0, 0));
        assertNull(Minecraft.getInstance().gui.screen());
        assertSame(HOST.player.inventoryMenu, HOST.player.containerMenu);
        assertTrue(HOST.player.getInventory().getItem(0).is(crate));
        assertEquals(2, HOST.player.getInventory().getItem(0).getCount());
        HOST.leave();
    }

    private static List<Item> items(DecobenchScreenHandler menu) {
        return menu.items.stream().map(ItemStack::getItem).toList();
    }

    @Test
    void tabsWrapAndSearchingNarrowsTheListOnBothSidesAndEscapeClosesEvenWhileTyping() {
        HOST.join();
        DecobenchScreen screen = openBench(new BlockPos(8202, 64, 0), 1);
        DecobenchScreenHandler menu = screen.getMenu();
        // The full list size is saved so the narrower list after the tab press can be compared
        // against it.
        int all = menu.getItemsSize();

        // The press at 52,24 moves to a tab with fewer items, kept as lastTab, and the server's
        // list must follow.
        click(screen, 52, 24, 0);
        assertTrue(menu.getItemsSize() < all);
        assertEquals(items(menu), items(serverMenu()));
        List<Item> lastTab = items(menu);

        // The press at 192,25 turns search on. A frame runs before typing, and every typed
        // character narrows the list on both sides to the crate alone.
        click(screen, 192, 25, 0);
        frame(screen, 0, 0);
        for (char c : "craft_crate_red".toCharArray()) screen.charTyped(new CharacterEvent(c, 0));
        Item crate = ModuleBlocks.DECOBLOCKS.get("craft_crate_red").asItem();
        assertEquals(List.of(crate), items(menu));
        assertEquals(List.of(crate), items(serverMenu()));
        // The tooltip over the first cell gives the item's name, a blank line, its colour values
        // and the materials it needs.
        assertEquals(List.of(new ItemStack(crate).getHoverName().getString(), "", "§cR§2G§9B§r: §c0§r §20§r §90§r", "Materials: 1"),
                frame(screen, 60, 43).stream().map(Component::getString).toList());

        // Turning search off restores the tab's list on both sides. The second press turns it on
        // again, so Escape is tested while typing is active.
        click(screen, 192, 25, 0);
        assertEquals(lastTab, items(menu));
        assertEquals(lastTab, items(serverMenu()));
        click(screen, 192, 25, 0);
        screen.keyPressed(new KeyEvent(256, 0, 0));
        assertNull(Minecraft.getInstance().gui.screen());
        assertSame(HOST.player.inventoryMenu, HOST.player.containerMenu);
        HOST.leave();
    }

    @Test
    void theAmountStepsByFourWithShiftAndStaysWithinOneToSixteen() {
        HOST.join();
        DecobenchScreen screen = openBench(new BlockPos(8204, 64, 0), 1);
        // The press at 57,133 steps the amount down, and at 1 the amount stays at 1.
        click(screen, 57, 133, 0);
        assertEquals(1, serverMenu().getAmount());
        // With shift held, four presses step by 4: 1, 5, 9, 13, then 17 is held to 16.
        for (int i = 0; i < 4; i++) click(screen, 57, 116, 1);
        assertEquals(16, screen.getMenu().getAmount());
        assertEquals(16, serverMenu().getAmount());
        // A shift press on the down control takes 16 to 12.
        click(screen, 57, 133, 1);
        assertEquals(12, serverMenu().getAmount());
        // The frame over 12,60 shows the red, green and blue values, one line each.
        assertEquals(List.of("§cRed§r: §c0§r", "§2Green§r: §20§r", "§9Blue§r: §90§r"),
                frame(screen, 12, 60).stream().map(Component::getString).toList());
        HOST.leave();
    }
}
