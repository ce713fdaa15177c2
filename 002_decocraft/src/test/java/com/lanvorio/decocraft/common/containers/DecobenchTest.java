/*
 * Tests the decobench crafting station through its server-side menu and its client request
 * packets. openBench places a bench and feeds raw material into its container through the top
 * face. It then waits for the material to be taken in and opens the menu for a player standing
 * south of the bench; it reads HOST.player, so callers join first. The crafting test selects a
 * tab, searches, scrolls, picks an item, sets an amount and sends a craft request, then checks the
 * output and the raw material spent. The refusal test checks that coal is not accepted and that a
 * batch larger than the stored raw material is not made.
 */
package com.lanvorio.decocraft.common.containers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.network.client.CDecobenchAmount;
import com.lanvorio.decocraft.network.client.CDecobenchClick;
import com.lanvorio.decocraft.network.client.CDecobenchCraft;
import com.lanvorio.decocraft.network.client.CDecobenchScroll;
import com.lanvorio.decocraft.network.client.CDecobenchSearch;
import com.lanvorio.decocraft.network.client.CDecobenchSelectTab;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.WorldlyContainerHolder;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DecobenchTest {
    private static final Host HOST = HostStart.HOST;

    /** A bench at pos whose hopper side took the given raw material, ticked until it absorbed it, and its menu opened. */
    private static DecobenchScreenHandler openBench(BlockPos pos, int rawMaterial) {
        ServerLevel level = HOST.server.overworld();
        level.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("decobench").defaultBlockState(), 3);
        BlockState state = level.getBlockState(pos);
        // The bench block serves its container through WorldlyContainerHolder, which is the
        // container reached from a block face.
        WorldlyContainer hopper = ((WorldlyContainerHolder) state.getBlock()).getContainer(state, level, pos);
        ItemStack raw = new ItemStack(ModuleItems.RAW_MATERIAL, rawMaterial);
        assertTrue(hopper.canPlaceItemThroughFace(0, raw, Direction.UP));
        hopper.setItem(0, raw);
        // The wait is ten ticks per unit of raw material, so 2 units wait 20 ticks before the menu
        // reads the bench's store.
        HOST.tick(10 * rawMaterial);
        ServerPlayer player = HOST.player;
        player.setPos(Vec3.atCenterOf(pos.relative(Direction.SOUTH)));
        state.useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return assertInstanceOf(DecobenchScreenHandler.class, player.containerMenu);
    }

    @Test
    void pickingSearchingAndCraftingTwoCratesUsesUpTheRawMaterialTheHopperBrought() {
        HOST.join();
        ServerPlayer player = HOST.player;
        DecobenchScreenHandler menu = openBench(new BlockPos(3004, 64, 0), 2);
        Item crate = ModuleBlocks.DECOBLOCKS.get("craft_crate_red").asItem();
        // Both units were absorbed into the bench's raw-material count.
        assertEquals(2, menu.getRawMaterial());

        ServerPlayNetworking.receive(player, new CDecobenchSelectTab("furniture", 0f));
        assertTrue(menu.items.stream().anyMatch(s -> s.is(crate)));
        ServerPlayNetworking.receive(player, new CDecobenchSearch("craft_crate_red"));
        ServerPlayNetworking.receive(player, new CDecobenchScroll(1f));
        // The search leaves a single match, and with one entry the scroll cannot move it out of
        // the first listing cell.
        assertEquals(1, menu.getItemsSize());
        assertTrue(menu.slots.get(DecobenchScreenHandler.CONTAINER_SLOT_ID).getItem().is(crate));
        // An item carried onto an empty cell of the listing stays on the cursor, not in the listing.
        menu.setCarried(new ItemStack(Items.COAL));
        // CONTAINER_SLOT_ID + 1 is the empty cell next to the single match.
        menu.clicked(DecobenchScreenHandler.CONTAINER_SLOT_ID + 1, 0, ContainerInput.PICKUP, player);
        assertTrue(menu.getCarried().is(Items.COAL));
        menu.setCarried(ItemStack.EMPTY);

        // Click picks the crate, the amount packet asks for two, and the craft request starts the
        // work; 40 ticks are allowed for it to finish.
        ServerPlayNetworking.receive(player, new CDecobenchClick(new ItemStack(crate)));
        ServerPlayNetworking.receive(player, new CDecobenchAmount(2));
        ServerPlayNetworking.receive(player, new CDecobenchCraft(1));
        HOST.tick(40);

        // Slot 10 is read as the output; it must hold both crates, with the two units of raw
        // material all spent.
        ItemStack made = menu.slots.get(10).getItem();
        assertTrue(made.is(crate));
        assertEquals(2, made.getCount());
        assertEquals(0, menu.getRawMaterial());
        HOST.leave();
    }

    @Test
    void theBenchRefusesFuelItCannotUseAndABatchItsRawMaterialDoesNotCover() {
        HOST.join();
        ServerPlayer player = HOST.player;
        BlockPos pos = new BlockPos(3006, 64, 0);
        DecobenchScreenHandler menu = openBench(pos, 1);
        BlockState state = HOST.server.overworld().getBlockState(pos);
        // Coal must be refused at the top face, unlike raw material.
        assertFalse(((WorldlyContainerHolder) state.getBlock()).getContainer(state, HOST.server.overworld(), pos)
                .canPlaceItemThroughFace(0, new ItemStack(Items.COAL), Direction.UP));

        // This is the same request as in the first test, but only one unit is stored, so the
        // two-crate batch must not start: there is no output, crafting stays 0 and the unit is
        // kept.
        ServerPlayNetworking.receive(player, new CDecobenchClick(new ItemStack(ModuleBlocks.DECOBLOCKS.get("craft_crate_red"))));
        ServerPlayNetworking.receive(player, new CDecobenchAmount(2));
        ServerPlayNetworking.receive(player, new CDecobenchCraft(1));
        HOST.tick(40);

        assertTrue(menu.slots.get(10).getItem().isEmpty());
        assertEquals(0, menu.getCrafting());
        assertEquals(1, menu.getRawMaterial());
        HOST.leave();
    }
}
