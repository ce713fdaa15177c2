/*
 * Tests DecoVehicleEntity end to end on a road floor and in a water pool: placing a vehicle item
 * as a block, boarding, driving, steering, stopping, getting off, parking back into a block,
 * floating, repainting with the brush, crashing into a wall, and falling back to a default kind.
 * Keys are sent through the player's connection as ServerboundPlayerInputPacket, the same way the
 * server receives input from a client. join keeps the player in a field so that leave can dismount
 * and remove it after each test. leave also discards every vehicle in a box around both areas, so
 * none carries over into another test.
 */
package com.lanvorio.decocraft.common.entities;

import static com.lanvorio.decocraft.HostStart.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.common.blocks.DecoVehicleBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Vehicles on the road at x 7000..7030 (y 100) and in the pool at x 7060..7080, z -20..5. */
class VehicleTest {
    /**
     * Input's flags are, in order, forward, backward, left, right, jump, shift and sprint, so each
     * constant sets only the keys its name says.
     */
    private static final Input NONE = new Input(false, false, false, false, false, false, false);
    private static final Input FORWARD = new Input(true, false, false, false, false, false, false);
    private static final Input FORWARD_RIGHT = new Input(true, false, false, true, false, false, false);
    private static final Input SPRINT = new Input(true, false, false, false, false, false, true);
    private static final Input SNEAK = new Input(false, false, false, false, false, true, false);

    private final ServerLevel level = HOST.server.overworld();
    private ServerPlayer player;

    private static Block block(String id) {
        return ModuleBlocks.DECOBLOCKS.get(id);
    }

    /** A floor of test road at y 100 under x 7000..7030, z -30..10. */
    private void road() {
        // Lays 31 by 41 road blocks at y 100, and the tests use different x and z spots on this
        // floor.
        for (int x = 7000; x <= 7030; x++)
            for (int z = -30; z <= 10; z++) level.setBlock(new BlockPos(x, 100, z), block("vehicle_road").defaultBlockState(), 3);
    }

    private ServerPlayer join(double x, double y, double z, float yaw, float pitch) {
        HOST.join();
        player = HOST.player;
        player.setPos(x, y, z);
        // Yaw 180 faces north, so a vehicle placed ahead of the player faces back south toward
        // them, which the driving assertions rely on.
        player.setYRot(yaw);
        player.setXRot(pitch);
        return player;
    }

    private void keys(Input input) {
        // The packet goes through handlePlayerInput, just as a client's input packet would be
        // handled.
        player.connection.handlePlayerInput(new ServerboundPlayerInputPacket(input));
    }

    private DecoVehicleEntity spawn(String entry, double x, double y, double z) {
        // The entry id chooses the vehicle's block and kind; spawning this way skips placement, so
        // the vehicle starts out as an entity.
        DecoVehicleEntity vehicle = new DecoVehicleEntity(level, entry);
        vehicle.setPos(x, y, z);
        level.addFreshEntity(vehicle);
        return vehicle;
    }

    @AfterEach
    void leave() {
        // player stays null if a test never joins; otherwise the player is dismounted before
        // leaving, so no vehicle is left holding a departed rider.
        if (player != null) {
            player.stopRiding();
            HOST.leave();
        }
        // The box spans x 6990..7210 and z -60..60, covering both the road and the pool.
        level.getEntitiesOfClass(DecoVehicleEntity.class, new AABB(6990, 0, -60, 7210, 200, 60)).forEach(v -> v.discard());
    }

    @Test
    void aPlacedCartIsBoardedDrivenSteeredLeftAndParksAsABlockAgain() {
        road();
        join(7010.5, 101, 5.5, 180F, 30F);
        BlockPos at = new BlockPos(7010, 101, 3);
        ItemStack cart = new ItemStack(block("vehicle_cart"));
        player.setItemInHand(InteractionHand.MAIN_HAND, cart);
        // The hit is on the top face of the road block under at, so the cart is placed one block
        // up, in at.
        cart.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(7010.5, 101, 3.5), Direction.UP, at.below(), false)));
        BlockState placed = level.getBlockState(at);
        assertInstanceOf(DecoVehicleBlock.class, placed.getBlock());

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // An empty-hand use answers CONSUME, removes the block and seats the player as the driver
        // of the new entity.
        assertEquals(InteractionResult.CONSUME, placed.useWithoutItem(level, player, new BlockHitResult(new Vec3(7010.5, 101.3, 3.5), Direction.UP, at, false)));
        DecoVehicleEntity vehicle = assertInstanceOf(DecoVehicleEntity.class, player.getVehicle());
        assertTrue(level.getBlockState(at).isAir(), "the block became the vehicle");
        assertSame(player, vehicle.getControllingPassenger());

        // Forward: it speeds up by the kind's acceleration to its top speed, along its heading (south: its block
        // faced the player who placed it, and the cart keeps the way its model was drawn).
        keys(FORWARD);
        HOST.tick(10);
        // After 10 ticks the speed is 0.4 and the cart has gone 3.4 blocks south of z 3.5, with no
        // drift in x.
        assertEquals(0.4F, vehicle.state.speed, 1.0E-4F);
        assertEquals(3.4D, vehicle.getZ() - 3.5D, 1.0E-3D);
        assertEquals(7010.5D, vehicle.getX(), 1.0E-6D);
        assertTrue(vehicle.onGround());
        assertEquals(vehicle.seatWorld(0).y, player.getY(), 1.0E-6D, "the rider sits at the seat node");

        // Right: the wheels turn toward the kind's angle and the heading follows.
        float yaw = vehicle.getYRot();
        keys(FORWARD_RIGHT);
        HOST.tick(2);
        // Two ticks of right input bring the steer angle to 20, and the yaw grows, which is a
        // right turn.
        assertEquals(20F, vehicle.state.steer, 1.0E-4F);
        assertTrue(vehicle.getYRot() > yaw, "turned right");

        // Off the keys it coasts to a stop; sneaking gets the player off beside it.
        keys(NONE);
        HOST.tick(10);
        // With no keys, 10 ticks bring the speed back to exactly 0.
        assertEquals(0F, vehicle.state.speed);
        keys(SNEAK);
        HOST.tick(1);
        assertNull(player.getVehicle());
        assertFalse(vehicle.isVehicle());
        // A squared distance above 0.25 means the rider was put down more than half a block from
        // the cart.
        assertTrue(player.distanceToSqr(vehicle) > 0.25D, "set down beside the cart");

        // Left alone past park_delay it glides onto a block and becomes the block again.
        BlockPos park = vehicle.blockPosition();
        // After twenty more ticks without a rider the entity is removed and a vehicle block stands
        // at its last block position.
        HOST.tick(20);
        assertTrue(vehicle.isRemoved());
        assertInstanceOf(DecoVehicleBlock.class, level.getBlockState(park).getBlock());
    }

    @Test
    void aBoatPlacedOnOpenWaterFloatsAtItsWaterlineAndSwims() {
        // Two layers of water at y 99 and 100 give open water for the boat to be placed on.
        for (int x = 7060; x <= 7080; x++)
            for (int z = -20; z <= 20; z++)
                for (int y = 99; y <= 100; y++) level.setBlock(new BlockPos(x, y, z), Blocks.WATER.defaultBlockState(), 3);
        join(7070.5, 101, 3.5, 180F, 45F);
        ItemStack boat = new ItemStack(block("vehicle_boat"));
        player.setItemInHand(InteractionHand.MAIN_HAND, boat);
        // use has no block target here: the player at z 3.5, facing north and looking 45 degrees
        // down, puts the boat onto the water surface at z 1.
        boat.getItem().use(level, player, InteractionHand.MAIN_HAND);
        BlockPos at = new BlockPos(7070, 101, 1);
        BlockState placed = level.getBlockState(at);
        assertInstanceOf(DecoVehicleBlock.class, placed.getBlock(), "placed on the surface");

        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        placed.useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
        DecoVehicleEntity vehicle = assertInstanceOf(DecoVehicleEntity.class, player.getVehicle());
        keys(FORWARD);
        HOST.tick(30);
        assertTrue(vehicle.state.inWater);
        // Thirty ticks forward on water settle at a speed of 0.3, below the cart's 0.4.
        assertEquals(0.3F, vehicle.state.speed, 1.0E-4F);
        assertTrue(vehicle.getZ() > 5D, "swam south, the way it faced its placer");
        // A water source's surface is 8/9 of a block above its base, so the waterline is about
        // 100.889, and less a 0.1 draft that gives about 100.789.
        assertEquals(100D + 8D / 9D - 0.1D, vehicle.getY(), 0.01D, "floats at the waterline less its draft");
    }

    @Test
    void aWaterOnlyBoatOnDryLandCannotBeBoarded() {
        road();
        join(7020.5, 101, 0.5, 0F, 0F);
        DecoVehicleEntity boat = spawn("vehicle_boat", 7020.5, 101, 2.5);
        // On dry road a water-only boat answers PASS and takes no rider.
        assertEquals(InteractionResult.PASS, boat.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO));
        assertNull(player.getVehicle());
    }

    @Test
    void theBrushRepaintsAnEmptyVehicleIntoItsLinkedVehicleOnly() {
        road();
        join(7025.5, 101, 0.5, 0F, 0F);
        DecoVehicleEntity cart = spawn("vehicle_cart", 7025.5, 101, 2.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModuleItems.DECOBRUSH));

        // The brush turns an empty cart into vehicle_cart_red and swaps its block to match.
        assertEquals(InteractionResult.SUCCESS, cart.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO));
        assertEquals("vehicle_cart_red", cart.entryId());
        assertSame(block("vehicle_cart_red"), cart.block());
        // The red cart's link is the road, not a vehicle: refused.
        assertEquals(InteractionResult.PASS, cart.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO));
        assertEquals("vehicle_cart_red", cart.entryId());

        // Never under a rider.
        DecoVehicleEntity ridden = spawn("vehicle_cart", 7022.5, 101, 2.5);
        // board seats the player directly, so the brush is refused on the ridden cart and its
        // entry stays unchanged.
        ridden.board(player, 0);
        assertEquals(InteractionResult.PASS, ridden.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO));
        assertEquals("vehicle_cart", ridden.entryId());
    }

    @Test
    void hittingAWallFasterThanTheCrashSpeedWrecksTheCartHurtsTheRiderAndDropsTheCart() {
        road();
        // A two-high wall of road at x 7004 runs across the whole floor, 8.5 blocks west of the
        // cart's start.
        for (int z = -30; z <= 10; z++)
            for (int y = 101; y <= 102; y++) level.setBlock(new BlockPos(7004, y, z), block("vehicle_road").defaultBlockState(), 3);
        join(7012.5, 101, -20.5, 90F, 0F);
        DecoVehicleEntity cart = spawn("vehicle_cart", 7012.5, 101, -20.5);
        cart.setYRot(90F); // heading -x, toward the wall
        cart.board(player, 0);
        // Twenty sprinting ticks drive the cart into the wall, and the crash removes the cart,
        // leaves the rider below the full health of 20 and drops the plain cart item.
        keys(SPRINT);
        HOST.tick(20);
        assertTrue(cart.isRemoved());
        assertTrue(player.getHealth() < 20F);
        // The search box around the wall and the start catches the drop, and getFirst throws if
        // nothing was dropped.
        ItemEntity drop = level.getEntitiesOfClass(ItemEntity.class, new AABB(7000, 95, -25, 7013, 105, -15)).getFirst();
        assertSame(block("vehicle_cart").asItem(), drop.getItem().getItem());
    }

    @Test
    void aVehicleNamingNoKindDrivesAsTheDefaultKind() {
        road();
        join(7016.5, 101, -10.5, 180F, 0F);
        // use_cart is a vehicle entry with no kind of its own, yet it still boards on interact and
        // gains speed under the forward key.
        DecoVehicleEntity cart = spawn("use_cart", 7016.5, 101, -8.5);
        cart.interact(player, InteractionHand.MAIN_HAND, Vec3.ZERO);
        assertSame(cart, player.getVehicle());
        keys(FORWARD);
        HOST.tick(10);
        assertTrue(cart.state.speed > 0F);
    }
}
