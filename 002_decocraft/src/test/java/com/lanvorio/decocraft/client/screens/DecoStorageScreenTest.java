/*
 * Opens a red crate through the block's use action and checks the screen the client shows: the
 * first fill draws the panel at its centred size, and a stack moved with two clicks ends up in the
 * crate's block entity on the server. The screen's size, the fills and the slot positions are all
 * worked out from the centred panel origin.
 */
package com.lanvorio.decocraft.client.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.containers.DecoStorageScreenHandler;
import com.lanvorio.decocraft.common.tileentities.DecoStorageTileEntity;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.loader.impl.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DecoStorageScreenTest {
    private static final Host HOST = HostStart.HOST;

    @Test
    void theCratesGridTakesWhatIsPutInAtItsSquaresAndTheCrateKeepsIt() {
        ServerLevel level = HOST.server.overworld();
        // The crate is placed far from the other tests' positions so they do not share blocks.
        BlockPos pos = new BlockPos(8220, 64, 0);
        HOST.join();
        HOST.player.getInventory().setItem(0, new ItemStack(Items.COAL, 5));
        level.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("craft_crate_red").defaultBlockState(), 3);
        // The player stands one block south of the crate so the use happens within reach.
        HOST.player.setPos(Vec3.atCenterOf(pos.relative(Direction.SOUTH)));
        // Using the block on the server opens the menu, and the client then shows the storage
        // screen, which the next line expects.
        level.getBlockState(pos).useWithoutItem(level, HOST.player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        DecoStorageScreen screen = assertInstanceOf(DecoStorageScreen.class, Minecraft.getInstance().gui.screen());
        DecoStorageScreenHandler menu = screen.getMenu();
        // The panel is 176 wide and 184 - 2 * 18 = 148 high, which is 184 less two slot rows of
        // 18.
        int left = (screen.width - 176) / 2, top = (screen.height - (184 - 2 * 18)) / 2;
        List<List<Integer>> fills = new ArrayList<>();
        // The extractor records the corners of every fill call, so the first fill drawn can be
        // compared with the panel bounds.
        screen.extractRenderState(new GuiGraphicsExtractor() {
            @Override
            public void fill(int x0, int y0, int x1, int y1, int argb) {
                fills.add(List.of(x0, y0, x1, y1));
            }
        }, 0, 0, 0);
        assertEquals(List.of(left, top, left + 176, top + 184 - 2 * 18), fills.getFirst(), "the frame draws the panel");

        // Index 5 * 2 + 27 = 37 is the slot after 10 crate slots and 27 inventory slots. The
        // assertion checks it holds the hotbar's coal.
        Slot hotbar = menu.slots.get(5 * 2 + 27);
        assertTrue(hotbar.getItem().is(Items.COAL));
        for (Slot slot : new Slot[] {hotbar, menu.slots.get(7)}) {
            // Adding 8 to a slot's position lands the press in the middle of its 16-pixel square.
            MouseButtonEvent event = new MouseButtonEvent(left + slot.x + 8, top + slot.y + 8, 0, 0);
            // The first press picks the coal up from the hotbar, and the second puts it down in
            // crate slot 7.
            screen.mouseClicked(event, false);
            screen.mouseReleased(event);
        }
        // Key 256 is GLFW's Escape, which closes the screen.
        screen.keyPressed(new KeyEvent(256, 0, 0));

        assertNull(Minecraft.getInstance().gui.screen());
        // The crate must still be the same block and must hold all 5 coal in slot 7 after the
        // screen closes.
        assertSame(ModuleBlocks.DECOBLOCKS.get("craft_crate_red"), level.getBlockState(pos).getBlock());
        assertEquals(5, ((DecoStorageTileEntity) level.getBlockEntity(pos)).getItem(7).getCount());
        HOST.leave();
    }
}
