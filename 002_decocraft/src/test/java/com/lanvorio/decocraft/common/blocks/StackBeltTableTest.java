/*
 * Exercises display-slot blocks through simulated player clicks. A shelf stacks held pieces in
 * numbered display slots and hands back the top one, and it docks a ridden vehicle as a piece. A
 * belt moves item entities lying on it, and a table seats players and deals them into a round.
 * Each test places its block with place and then drives it through click, which reproduces the
 * game's two-step use so that both item and empty-hand behaviour are reached. One host player is
 * joined before and removed after each test, and each test uses its own z row at x 4020.
 */
package com.lanvorio.decocraft.common.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import net.fabricmc.loader.impl.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StackBeltTableTest {
    private static final Host HOST = HostStart.HOST;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void join() {
        HOST.join();
        player = HOST.player;
        // The level is read from the player after joining, so it is the world the host put the
        // player in.
        level = player.level();
    }

    @AfterEach
    void leave() {
        HOST.leave();
    }

    private static Item item(String id) {
        return ModuleBlocks.DECOBLOCKS.get(id).asItem();
    }

    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /**
     * Puts the item in the main hand, uses it on pos and casts whatever block entity is found
     * there; if nothing was placed the result is null.
     */
    private AnimatedTileEntity place(String id, BlockPos pos) {
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item(id)));
        item(id).useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit(pos)));
        return (AnimatedTileEntity) level.getBlockEntity(pos);
    }

    /** A click with what the player holds, as the game makes it: the block's use of the item, then the empty-hand use it asks for. */
    private void click(BlockPos pos) {
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        // useItemOn is asked first, and only its TRY_WITH_EMPTY_HAND answer leads on to
        // useWithoutItem, so a click the block handles with the held item is never also counted as
        // an empty-hand click.
        if (level.getBlockState(pos).useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit(pos)) == InteractionResult.TRY_WITH_EMPTY_HAND)
            level.getBlockState(pos).useWithoutItem(level, player, hit(pos));
    }

    @Test
    void piecesStackInSlotOrderAndAFullStackGivesItsTopBack() {
        BlockPos pos = new BlockPos(4020, 64, 0);
        AnimatedTileEntity shelf = place("use_shelf", pos);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item("use_crate"), 3));
        // With three crates in hand, each of these two clicks lays one piece, filling the slots in
        // order and leaving one crate in hand.
        click(pos);
        click(pos);
        assertEquals(item("use_crate"), shelf.getDisplayItem("display_stack_2").getItem());
        assertEquals(1, player.getItemInHand(InteractionHand.MAIN_HAND).getCount());

        // With both slots filled the stack is full, so this click takes back the top piece in slot
        // 2 instead of adding one: the hand goes from 1 to 2 while slot 1 keeps its crate.
        click(pos);
        assertTrue(shelf.getDisplayItem("display_stack_2").isEmpty());
        assertEquals(item("use_crate"), shelf.getDisplayItem("display_stack_1").getItem());
        assertEquals(2, player.getItemInHand(InteractionHand.MAIN_HAND).getCount());
    }

    @Test
    void aRiddenVehicleDocksIntoAStackThatTakesIt() {
        BlockPos pos = new BlockPos(4020, 64, 4);
        AnimatedTileEntity shelf = place("use_shelf", pos);
        DecoVehicleEntity cart = new DecoVehicleEntity(level, "use_cart");
        level.addFreshEntity(cart);
        // Riding the cart with an empty hand is what lets the click dock the vehicle: the cart
        // entity is removed, it shows as the first piece, and the player is left riding nothing.
        player.startRiding(cart);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        click(pos);
        assertEquals(item("use_cart"), shelf.getDisplayItem("display_stack_1").getItem());
        assertTrue(cart.isRemoved());
        assertEquals(null, player.getVehicle());
    }

    @Test
    void aBeltCarriesWhatLiesOnIt() {
        BlockPos pos = new BlockPos(4020, 64, 8);
        place("use_belt", pos);
        // The item is spawned at the top of the belt's collision shape, so it starts resting on
        // the belt rather than inside or above it.
        double top = pos.getY() + level.getBlockState(pos).getShape(level, pos).max(Direction.Axis.Y);
        ItemEntity crate = new ItemEntity(level, pos.getX() + 0.5, top, pos.getZ() + 0.5, new ItemStack(item("use_crate")));
        level.addFreshEntity(crate);
        HOST.tick(1);
        // Placed facing north: carried towards its front, 4 blocks a second (0.2 a tick).
        assertEquals(pos.getZ() + 0.5 - 0.2, crate.getZ(), 1e-6);
        // X is checked as well, because carrying along z must not shift the item sideways.
        assertEquals(pos.getX() + 0.5, crate.getX(), 1e-6);
    }

    @Test
    void playersSeatedAtATableAreDealtInWhenARoundStarts() {
        BlockPos pos = new BlockPos(4020, 64, 12);
        AnimatedTileEntity table = place("use_table", pos);
        // Standing at the first seat slot's position is what makes the stool the click places go
        // into display_seat_1.
        player.setPos(table.displaySlotPosition("display_seat_1"));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item("use_stool")));
        click(pos);
        assertEquals(item("use_stool"), table.getDisplayItem("display_seat_1").getItem());

        // The single stool was used up, so this click goes the empty-hand way and seats the
        // player, which takes effect after one tick.
        click(pos);
        HOST.tick(1);
        assertInstanceOf(DecoSeatEntity.class, player.getVehicle());
        // A third click while seated starts the round: the table switches to its play animation
        // and reports one player dealt in.
        click(pos);
        assertEquals("play", table.getAnimationName());
        assertEquals(1, table.tableDealt());
        // Getting off here leaves the seat empty before the host removes the player.
        player.stopRiding();
    }
}
