package com.lanvorio.decocraft.common.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import net.fabricmc.loader.impl.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Sitting on seat blocks and on the seat nodes of their models, and getting off again. Positions x 2100..2149. */
class SeatTest {
    private static final Host HOST = HostStart.HOST;
    private final ServerLevel level = HOST.server.overworld();
    private ServerPlayer player;

    @BeforeEach
    void join() {
        HOST.join();
        player = HOST.player;
    }

    @AfterEach
    void leave() {
        HOST.leave();
    }

    @Test
    void aClickSeatsThePlayerOnTheNextTickAndSneakingPutsThemBackWhereTheyStood() {
        BlockPos pos = new BlockPos(2100, 64, 0);
        Hands.place(player, "pl_stool", pos);
        Vec3 stood = player.position();
        assertEquals(InteractionResult.SUCCESS, Hands.use(player, pos));
        HOST.tick(1);
        DecoSeatEntity seat = assertInstanceOf(DecoSeatEntity.class, player.getVehicle());
        // A model without sitting nodes has one seat half a block up in the middle.
        assertEquals(new Vec3(2100.5, 64.5, 0.5), seat.position());
        player.setShiftKeyDown(true);
        HOST.tick(1);
        assertNull(player.getVehicle());
        assertEquals(stood, player.position());
        HOST.tick(40);
        assertTrue(seat.isRemoved());
    }

    @Test
    void theNearestFreeSittingNodeOfTheModelTakesThePlayer() {
        BlockPos pos = new BlockPos(2104, 64, 0);
        Hands.place(player, "pl_bench", pos);
        // Facing south the model is not turned: its nodes sit a quarter block either side of the middle.
        player.setPos(2105.5, 64, 3.5);
        Hands.use(player, pos);
        HOST.tick(1);
        Vec3 first = player.getVehicle().position();
        assertEquals(new Vec3(2104.75, 64.5, 0.5), first);
        // That node is now taken, so the next click, even from its side, goes to the other one.
        Hands.use(player, pos);
        HOST.tick(1);
        assertEquals(new Vec3(2104.25, 64.5, 0.5), player.getVehicle().position());
    }

    @Test
    void withTheBoardingSpotBlockedTheRiderGetsOffBesideTheSeatOnAFloor() {
        BlockPos pos = new BlockPos(2110, 64, 0);
        Hands.place(player, "pl_stool", pos);
        Hands.use(player, pos);
        HOST.tick(1);
        // A lamp where the player stood, and one under the cell east of the seat as a floor.
        BlockState lamp = ModuleBlocks.DECOBLOCKS.get("pl_light").defaultBlockState();
        level.setBlock(new BlockPos(2110, 64, 3), lamp, 3);
        level.setBlock(new BlockPos(2111, 63, 0), lamp, 3);
        player.setShiftKeyDown(true);
        HOST.tick(1);
        assertEquals(new Vec3(2111.5, 64, 0.5), player.position());
    }

    @Test
    void breakingTheSeatBlockLetsTheRiderOff() {
        BlockPos pos = new BlockPos(2114, 64, 0);
        Hands.place(player, "pl_stool", pos);
        Hands.use(player, pos);
        HOST.tick(1);
        DecoSeatEntity seat = (DecoSeatEntity) player.getVehicle();
        level.destroyBlock(pos, false);
        HOST.tick(1);
        assertTrue(seat.isRemoved());
        assertFalse(player.isPassenger());
    }
}
