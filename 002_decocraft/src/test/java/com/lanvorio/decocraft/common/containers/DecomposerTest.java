/*
 * Tests the decomposer, which burns fuel to turn a decoration block back into raw material.
 * openDecomposer places the block and opens its menu for HOST.player standing to the south. put
 * drops a stack into a slot the way a cursor click does, so the menu's own slot rules decide
 * whether the stack is taken. A craft request packet starts the work, and the menu's fuel and
 * crafting arrays expose the state the assertions read.
 */
package com.lanvorio.decocraft.common.containers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.network.client.CDecomposerCraft;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DecomposerTest {
    private static final Host HOST = HostStart.HOST;
    /**
     * These are the menu slot indices of the input, result and fuel slots used below.
     */
    private static final int INPUT = 9, RESULT = 10, FUEL = 11;

    private static DecomposerScreenHandler openDecomposer(BlockPos pos) {
        ServerLevel level = HOST.server.overworld();
        level.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("decomposer").defaultBlockState(), 3);
        ServerPlayer player = HOST.player;
        player.setPos(Vec3.atCenterOf(pos.relative(Direction.SOUTH)));
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return assertInstanceOf(DecomposerScreenHandler.class, player.containerMenu);
    }

    /** Puts the stack down in the menu slot as a click with it on the cursor does. */
    private static void put(DecomposerScreenHandler menu, int slot, ItemStack stack) {
        // Because the stack is carried and then clicked down, a slot that refuses it leaves the
        // stack on the cursor instead of in the slot.
        menu.setCarried(stack);
        menu.clicked(slot, 0, ContainerInput.PICKUP, HOST.player);
    }

    @Test
    void aCrateBurnedWithCoalComesBackAsRawMaterial() {
        HOST.join();
        DecomposerScreenHandler menu = openDecomposer(new BlockPos(3008, 64, 0));
        put(menu, FUEL, new ItemStack(Items.COAL));
        put(menu, INPUT, new ItemStack(ModuleBlocks.DECOBLOCKS.get("craft_crate_red")));

        ServerPlayNetworking.receive(HOST.player, new CDecomposerCraft(1));
        // Over these 51 ticks the crate is used up and raw material appears, and the fuel value,
        // starting from coal's 1600, must read 1600 - 40 * 10 = 1200.
        HOST.tick(11 + 40);

        assertTrue(menu.slots.get(INPUT).getItem().isEmpty());
        assertTrue(menu.slots.get(RESULT).getItem().is(ModuleItems.RAW_MATERIAL));
        assertEquals(1600 - 40 * 10, menu.fuel[0]);
        // The used-up input ends the request on the next tick.
        HOST.tick(1);
        assertEquals(0, menu.crafting[0]);
        HOST.leave();
    }

    @Test
    void fuelOutsideTheStationsListIsRefusedAndWithoutFuelTheRequestWaits() {
        HOST.join();
        DecomposerScreenHandler menu = openDecomposer(new BlockPos(3010, 64, 0));
        // Cobblestone is not on the station's fuel list, so the fuel slot stays empty.
        put(menu, FUEL, new ItemStack(Items.COBBLESTONE));
        assertTrue(menu.slots.get(FUEL).getItem().isEmpty());
        put(menu, INPUT, new ItemStack(ModuleBlocks.DECOBLOCKS.get("craft_crate_red")));

        ServerPlayNetworking.receive(HOST.player, new CDecomposerCraft(1));
        // With no fuel nothing is produced in 60 ticks, yet crafting stays at 1: the request is
        // kept waiting rather than dropped.
        HOST.tick(60);

        assertTrue(menu.slots.get(RESULT).getItem().isEmpty());
        assertEquals(1, menu.crafting[0]);
        HOST.leave();
    }
}
