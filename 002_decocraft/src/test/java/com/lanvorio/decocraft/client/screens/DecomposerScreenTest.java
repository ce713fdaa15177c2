/*
 * Drives the decomposer's client screen the way a player would, with clicks at panel-relative
 * points, and checks what the server and the client menu then hold. openDecomposer places the
 * block, stands the shared host player beside it and uses it, so the screen under test is whatever
 * the client then shows. The first test loads fuel and a decoration, presses craft, ticks the
 * server and compares the client's progress bar and fuel with the server handler's values before
 * closing. The second checks that a press on empty panel space is consumed without sending any
 * packet.
 */
package com.lanvorio.decocraft.client.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.common.containers.DecomposerScreenHandler;
import net.fabricmc.loader.impl.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DecomposerScreenTest {
    private static final Host HOST = HostStart.HOST;

    private static DecomposerScreen openDecomposer(BlockPos pos) {
        ServerLevel level = HOST.server.overworld();
        level.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("decomposer").defaultBlockState(), 3);
        // Stands the player one block south of the decomposer, so the use in the next step is made
        // from beside the block.
        HOST.player.setPos(Vec3.atCenterOf(pos.relative(Direction.SOUTH)));
        // Uses the block with an empty hand; the hit is on the top face at the block's centre, and
        // the screen it opens is read back from the client GUI.
        level.getBlockState(pos).useWithoutItem(level, HOST.player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return assertInstanceOf(DecomposerScreen.class, Minecraft.getInstance().gui.screen());
    }

    /** A press and release at a point of the panel (107 x 110, centred); returns whether the press was taken. */
    private static boolean click(DecomposerScreen screen, int x, int y) {
        // x and y are offsets from the panel's top-left corner, which sits centred in the window;
        // for example a 427-wide window puts the corner at (427 - 107) / 2 = 160.
        MouseButtonEvent event = new MouseButtonEvent((screen.width - 107) / 2 + x, (screen.height - 110) / 2 + y, 0, 0);
        boolean taken = screen.mouseClicked(event, false);
        // The release is sent as well, so a press never stays held between steps of a test.
        screen.mouseReleased(event);
        return taken;
    }

    @Test
    void fuelAndADecorationPutInOnTheScreenAndTheCraftButtonDecomposeItAndTheBarsFollowTheServer() {
        HOST.join();
        HOST.player.getInventory().setItem(0, new ItemStack(Items.COAL));
        HOST.player.getInventory().setItem(1, new ItemStack(ModuleBlocks.DECOBLOCKS.get("craft_crate_red")));
        DecomposerScreen screen = openDecomposer(new BlockPos(8210, 64, 0));
        DecomposerScreenHandler menu = assertInstanceOf(DecomposerScreenHandler.class, screen.getMenu());

        // Each pair of clicks picks up a hotbar stack and drops it into a panel slot, first the
        // coal and then the crate; the +8 aims at the middle of a 16-pixel slot.
        click(screen, -26 + 8, 116 + 8);
        click(screen, 10 + 8, 84 + 8);
        click(screen, -8 + 8, 116 + 8);
        click(screen, 28 + 8, 38 + 8);
        // The craft button; the first value of the client menu's crafting array must read 1
        // straight after it.
        click(screen, 80, 90);
        assertEquals(1, menu.crafting[0]);
        // 31 server ticks, after which the server's handler must report progress and the client
        // menu must show the same value.
        HOST.tick(11 + 20);
        int progress = ((DecomposerScreenHandler) HOST.player.containerMenu).crafting[1];
        assertTrue(progress > 0);
        assertEquals(progress, menu.crafting[1]);
        // Draws one frame while progress is partway, so the bar drawing runs with live values.
        screen.extractRenderState(new GuiGraphicsExtractor(), 0, 0, 0);
        HOST.tick(20);

        assertTrue(menu.slots.get(10).getItem().is(ModuleItems.RAW_MATERIAL));
        // Coal's 1600 fuel less 40 * 10 = 400 leaves 1200 after the decomposition.
        assertEquals(1600 - 40 * 10, menu.fuel[0]);
        // Slot 9, the decoration's slot, is used up while slot 10 holds the raw material.
        assertTrue(menu.slots.get(9).getItem().isEmpty());
        // A click at (98, 8), near the panel's top-right corner, closes the screen on the client
        // and returns the server player to their own inventory menu.
        click(screen, 98, 8);
        assertNull(Minecraft.getInstance().gui.screen());
        assertSame(HOST.player.inventoryMenu, HOST.player.containerMenu);
        HOST.leave();
    }

    @Test
    void aPressOnThePanelAwayFromTheSlotsIsSwallowed() {
        HOST.join();
        DecomposerScreen screen = openDecomposer(new BlockPos(8212, 64, 0));
        // Counts the packets the client has already queued, so that only packets sent by the click
        // itself can change the total.
        int sent = Minecraft.getInstance().player.connection.sent.size();
        // (50, 20) lies inside the panel but on no slot; the press must report itself taken.
        assertTrue(click(screen, 50, 20));
        assertEquals(sent, Minecraft.getInstance().player.connection.sent.size());
        HOST.leave();
    }
}
