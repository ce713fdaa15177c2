/*
 * Checks crate storage through its server-side menu. Using a crate swaps the block for an open
 * variant, opens a storage menu and sends opening data with the grid size and colour; closing the
 * menu swaps the block back and keeps the contents. filledCrate repeats that open, shift-click and
 * close sequence so the breaking test starts from a crate holding coal. It reads HOST.player, so
 * the host must have joined first. Each test joins and leaves on its own and uses its own x
 * position.
 */
package com.lanvorio.decocraft.common.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleScreenHandlers;
import com.lanvorio.decocraft.common.containers.DecoStorageScreenHandler;
import com.lanvorio.decocraft.common.tileentities.DecoStorageTileEntity;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.fabricmc.loader.impl.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class StorageTest {
    private static final Host HOST = HostStart.HOST;

    /** A crate with coal in it: used, filled by shift-click from the hotbar and closed again. */
    private static BlockPos filledCrate(ServerLevel level, BlockPos pos) {
        level.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("craft_crate_red").defaultBlockState(), 3);
        ServerPlayer player = HOST.player;
        // The player stands one block south, so the use comes from beside the crate, as in the
        // direct test below.
        player.setPos(Vec3.atCenterOf(pos.relative(Direction.SOUTH)));
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        player.getInventory().setItem(0, new ItemStack(Items.COAL, 5));
        // The index 5 * 2 + 27 = 37 skips the crate's ten-slot grid and the 27 main-inventory
        // slots to land on hotbar slot 0, where the coal was put; QUICK_MOVE then shift-moves it
        // into the crate.
        player.containerMenu.clicked(5 * 2 + 27, 0, ContainerInput.QUICK_MOVE, player);
        player.closeContainer();
        return pos;
    }

    @Test
    void usingACrateOpensItsGridInTheOpenVariantAndClosingSwapsBackKeepingTheContents() {
        ServerLevel level = HOST.server.overworld();
        BlockPos pos = new BlockPos(3000, 64, 0);
        HOST.join();
        ServerPlayer player = HOST.player;
        level.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("craft_crate_red").defaultBlockState(), 3);
        player.setPos(Vec3.atCenterOf(pos.relative(Direction.SOUTH)));

        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        assertSame(ModuleBlocks.DECOBLOCKS.get("craft_crate_red_open"), level.getBlockState(pos).getBlock());
        DecoStorageScreenHandler menu = assertInstanceOf(DecoStorageScreenHandler.class, player.containerMenu);
        // The last packet sent to the player must be the menu opening, and its data carries the
        // grid's 5 and 2 together with the colour.
        ExtendedMenuType.Opening opening = assertInstanceOf(ExtendedMenuType.Opening.class, player.connection.sent.getLast());
        assertEquals(new ModuleScreenHandlers.StorageData(5, 2, "red"), opening.data());

        player.getInventory().setItem(0, new ItemStack(Items.COAL, 5));
        menu.clicked(5 * 2 + 27, 0, ContainerInput.QUICK_MOVE, player);
        // Closing the menu is what swaps the open block back to the closed one.
        player.closeContainer();

        assertSame(ModuleBlocks.DECOBLOCKS.get("craft_crate_red"), level.getBlockState(pos).getBlock());
        DecoStorageTileEntity crate = (DecoStorageTileEntity) level.getBlockEntity(pos);
        // All five coal from the shift-click ended up in the crate's first slot and survived the
        // swap back to the closed block.
        assertEquals(5, crate.getItem(0).getCount());
        HOST.leave();
    }

    @Test
    void breakingACrateDropsItsContentsAndANewCrateThereStartsEmpty() {
        ServerLevel level = HOST.server.overworld();
        HOST.join();
        BlockPos pos = filledCrate(level, new BlockPos(3002, 64, 0));

        // Replacing the block with air counts as breaking for the drop check: an item entity with
        // coal must appear within the crate's own block cell.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        assertTrue(level.getAllEntities().stream().anyMatch(e -> e instanceof ItemEntity item
                && item.getItem().is(Items.COAL) && item.blockPosition().equals(pos)));
        level.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("craft_crate_red").defaultBlockState(), 3);
        // A crate placed again at the same spot gets an empty block entity, so no contents carry
        // over from the broken one.
        assertTrue(((DecoStorageTileEntity) level.getBlockEntity(pos)).isEmpty());
        HOST.leave();
    }
}
