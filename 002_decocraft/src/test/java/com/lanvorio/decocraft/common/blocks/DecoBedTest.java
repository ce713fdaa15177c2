/*
 * Places the "pl_bed" decoration and uses it through the Hands helper to check night sleep,
 * daytime naps, waking, respawning and sitting. Every test starts at night with a fresh player
 * and, afterwards, wakes that player if needed, removes them and sets the overworld back to day.
 * The node positions asserted are block coordinates plus sixteenths of a block, so a move of one
 * pixel is 0.0625.
 */
package com.lanvorio.decocraft.common.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.DecoSleepEvents;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.entities.DecoSleepEntity;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.loader.impl.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Lying down in deco beds: sleep at night, naps by day, waking, respawning beside the bed, sitting on it. Positions x 2150..2199. */
class DecoBedTest {
    private static final Host HOST = HostStart.HOST;
    /**
     * Set at construction from the overworld, which all tests except the nether one use.
     */
    private final ServerLevel level = HOST.server.overworld();
    private ServerPlayer player;

    @BeforeEach
    void join() {
        HOST.join();
        player = HOST.player;
        // 13000 is night, so a plain use below starts real sleep.
        level.setDayTime(13000);
    }

    @AfterEach
    void leave() {
        // Waking before leaving keeps a sleeping state from being carried to the next test.
        if (player.isSleeping()) player.stopSleeping();
        HOST.leave();
        // Day again, so other test classes see the overworld in daytime.
        level.setDayTime(1000);
    }

    @Test
    void atNightThePlayerSleepsOnTheBedsNodeAndWakesWhereTheyStood() {
        BlockPos pos = new BlockPos(2150, 64, 0);
        Hands.place(player, "pl_bed", pos);
        Vec3 stood = player.position();
        assertEquals(InteractionResult.SUCCESS, Hands.use(player, pos));
        assertTrue(player.isSleeping());
        // The node is 9 pixels up and 2 towards the back; the bed faces south, so back is north.
        assertEquals(new Vec3(2150.5, 64.5625, 0.375), player.position());
        // Sleeping sets the player's respawn to the bed block.
        assertEquals(pos, player.getRespawnConfig().respawnData().pos());
        // The sleeper lets the night be skipped.
        assertTrue(EntitySleepEvents.ALLOW_RESETTING_TIME.invoker().allowResettingTime(player));
        HOST.tick(1);
        assertTrue(player.isSleeping(), "the deco bed counts as a bed");
        player.stopSleeping();
        HOST.tick(1);
        // After waking, the player is put back where they stood before lying down.
        assertEquals(stood, player.position());
    }

    @Test
    void byDayTheBedGivesANapThatLetsNoTimePass() {
        BlockPos pos = new BlockPos(2154, 64, 0);
        Hands.place(player, "pl_bed", pos);
        // At 1000 it is day, so the same use gives a cosmetic nap.
        level.setDayTime(1000);
        Hands.use(player, pos);
        assertTrue(player.isSleeping());
        assertTrue(DecoSleepEvents.isCosmeticSleeping(player));
        // A nap may not reset the time, so the day passes normally.
        assertFalse(EntitySleepEvents.ALLOW_RESETTING_TIME.invoker().allowResettingTime(player));
        assertTrue(DecoSleepEntity.isNapping(player));
        HOST.tick(1);
        assertTrue(player.isSleeping(), "the day does not end a nap");
        player.stopSleeping();
        HOST.tick(1);
        assertFalse(DecoSleepEvents.isCosmeticSleeping(player));
        // After waking, the bed's sleep entity is still there but no longer names a sleeper.
        assertNull(level.getEntitiesOfClass(DecoSleepEntity.class, new AABB(pos).inflate(1)).getFirst().getSleepingPlayerUUID());
    }

    @Test
    void sneakingOutOfANapWakesThePlayerWhereTheyStood() {
        BlockPos pos = new BlockPos(2174, 64, 0);
        Hands.place(player, "pl_bed", pos);
        level.setDayTime(1000);
        Vec3 stood = player.position();
        Hands.use(player, pos);
        // The client sees the nap as the server made it.
        Minecraft mc = Minecraft.getInstance();
        // Builds the client's side of the nap by hand: a sleep entity holding the client player,
        // and the client player lying at the bed.
        DecoSleepEntity nap = new DecoSleepEntity(mc.level, pos);
        nap.setSleepingPlayer(mc.player, 0);
        mc.level.addFreshEntity(nap);
        mc.player.startSleeping(pos);
        mc.options.keyShift.setDown(true);
        // One client tick with sneak held is what asks to leave the nap; the following server tick
        // wakes the player.
        HOST.clientTick(1);
        mc.options.keyShift.setDown(false);
        HOST.tick(1);
        assertFalse(player.isSleeping());
        assertEquals(stood, player.position());
        mc.player.stopSleeping();    // as the server tells its client
        HOST.clientTick(1);
    }

    @Test
    void aSleeperWakesWhenTheBedIsBroken() {
        BlockPos pos = new BlockPos(2158, 64, 0);
        Hands.place(player, "pl_bed", pos);
        Hands.use(player, pos);
        level.destroyBlock(pos, false);
        HOST.tick(1);
        // Breaking the bed wakes the sleeper by the next server tick.
        assertFalse(player.isSleeping());
    }

    @Test
    void theBedsRespawnIsBesideItAndTheWorldSpawnOnceItIsGone() {
        BlockPos pos = new BlockPos(2162, 64, 0);
        Hands.place(player, "pl_bed", pos);
        Hands.use(player, pos);
        player.stopSleeping();
        HOST.server.getPlayerList().respawn(player, false);
        // The respawn is one block west of the bed at x 2162, that is x 2161.5.
        assertEquals(new Vec3(2161.5, 64, 0.5), player.position());
        level.destroyBlock(pos, false);
        HOST.server.getPlayerList().respawn(player, false);
        // With the bed gone, the respawn falls back to the world spawn at (0.5, 0, 0.5).
        assertEquals(new Vec3(0.5, 0, 0.5), player.position());
    }

    @Test
    void sneakingOnTheBedSitsOnItsSittingNode() {
        BlockPos pos = new BlockPos(2166, 64, 0);
        Hands.place(player, "pl_bed", pos);
        // Sneak is held only during the use, which then seats the player instead of laying them
        // down.
        player.setShiftKeyDown(true);
        assertEquals(InteractionResult.SUCCESS, Hands.use(player, pos));
        player.setShiftKeyDown(false);
        HOST.tick(1);
        DecoSeatEntity seat = assertInstanceOf(DecoSeatEntity.class, player.getVehicle());
        // The sitting node is 9 pixels up (64.5625) and 5 towards the south-facing front (0.5 +
        // 0.3125 = 0.8125).
        assertEquals(new Vec3(2166.5, 64.5625, 0.8125), seat.position());
        assertFalse(player.isSleeping());
    }

    @Test
    void whereBedsExplodeTheBedBlowsUpInsteadOfSleeping() {
        ServerLevel nether = HOST.server.getLevel(ResourceKey.create(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "dimension")), Identifier.fromNamespaceAndPath("minecraft", "the_nether")));
        // Sets the nether's bed rule so that beds there explode rather than let the player sleep.
        nether.environmentAttributes().set(EnvironmentAttributes.BED_RULE, new BedRule(false, true));
        BlockPos pos = new BlockPos(2170, 64, 0);
        nether.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("pl_bed").defaultBlockState(), 3);
        assertEquals(InteractionResult.SUCCESS, nether.getBlockState(pos).useWithoutItem(nether, player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
        // The use still reports SUCCESS, but the bed is now air and the player is not sleeping.
        assertTrue(nether.getBlockState(pos).isAir());
        assertFalse(player.isSleeping());
    }
}
