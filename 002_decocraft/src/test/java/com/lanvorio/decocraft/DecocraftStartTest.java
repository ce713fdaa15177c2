/*
 * Checks what the server side does around a player's stay, through the shared host. On join the
 * player is sent its level's underlays in one packet and then the mod versions; changing level or
 * respawning sends the new level's underlays. A level saved with an older version stops needing
 * the upgrade warning once someone joins. Removed block and item ids are looked up through aliases
 * while registered ids are left alone, and leaving clears a pending chain start and nap state.
 * Tests that place underlays remove them after leaving.
 */
package com.lanvorio.decocraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.common.DecoIdAliases;
import com.lanvorio.decocraft.common.DecoVersionData;
import com.lanvorio.decocraft.common.ModuleBlocks;

import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.network.server.SModVersions;
import com.lanvorio.decocraft.network.server.SSyncAllUnderlays;
import java.util.List;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.loader.impl.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class DecocraftStartTest {
    private static final Host HOST = HostStart.HOST;

    @Test
    void aJoiningPlayerGetsTheLevelsUnderlaysInOnePacketAndTheVersions() {
        ServerLevel level = HOST.server.overworld();
        BlockPos pos = new BlockPos(3, 64, -7);
        UnderlayManager.get(level).setUnderlay(pos, new UnderlayData("rug", "rug_red", Direction.NORTH));
        HOST.join();
        // The connection records payloads in the order they were sent, so index 0 holds the
        // underlays and index 1 the versions.
        List<Object> sent = HOST.player.connection.sent;
        SSyncAllUnderlays underlays = assertInstanceOf(SSyncAllUnderlays.class, sent.get(0));
        assertEquals("rug_red", underlays.underlays().get(pos).getMaterialId());
        assertInstanceOf(SModVersions.class, sent.get(1));
        HOST.leave();
        // Removed after leaving so later joins in the run are not sent this underlay.
        UnderlayManager.get(level).removeUnderlay(pos);
    }

    @Test
    void changingLevelGivesTheClientTheNewLevelWithItsUnderlaysOnly() {
        HOST.join();
        // The nether's key, built from the "minecraft:dimension" registry and
        // "minecraft:the_nether".
        ServerLevel nether = HOST.server.getLevel(ResourceKey.create(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "dimension")), Identifier.fromNamespaceAndPath("minecraft", "the_nether")));
        BlockPos pos = new BlockPos(0, 70, 0);
        UnderlayManager.get(nether).setUnderlay(pos, new UnderlayData("rug", "rug_blue", Direction.EAST));
        // Captured before the teleport so the manager after the move can be compared by identity.
        UnderlayManager old = UnderlayManager.get(Minecraft.getInstance().level);
        HOST.player.teleportTo(nether, 0, 70, 0, java.util.Set.of(), 0, 0, true);
        assertEquals(nether.dimension(), Minecraft.getInstance().level.dimension());
        assertSame(Minecraft.getInstance().level, Minecraft.getInstance().player.level());
        assertNotSame(old, UnderlayManager.get(Minecraft.getInstance().level), "the old level's client underlays are forgotten");
        // Only the nether underlay is present; none of the overworld's comes along.
        assertEquals(java.util.Set.of(pos), UnderlayManager.get(Minecraft.getInstance().level).getAllUnderlays().keySet());
        HOST.leave();
    }

    @Test
    void respawningInAnotherLevelSendsThatLevelsUnderlays() {
        HOST.join();
        ServerPlayer player = HOST.player;
        BlockPos pos = new BlockPos(5, 64, -9);
        UnderlayManager.get(HOST.server.overworld()).setUnderlay(pos, new UnderlayData("rug", "rug_green", Direction.SOUTH));
        // The player is first moved to the nether, so the respawn lands in another level, which
        // the check expects to be the overworld holding the underlay.
        player.teleportTo(HOST.server.getLevel(ResourceKey.create(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "dimension")),
                Identifier.fromNamespaceAndPath("minecraft", "the_nether"))), 0, 70, 0, java.util.Set.of(), 0, 0, true);
        // Cleared so the packet indexes refer only to what the respawn sent; the underlays are
        // expected second.
        player.connection.sent.clear();
        HOST.server.getPlayerList().respawn(player, false);
        assertTrue(assertInstanceOf(SSyncAllUnderlays.class, player.connection.sent.get(1)).underlays().containsKey(pos));
        HOST.leave();
        UnderlayManager.get(HOST.server.overworld()).removeUnderlay(pos);
    }

    @Test
    void aLevelFromAnOlderVersionIsBroughtUpToDateWhenAPlayerJoins() {
        ServerLevel level = HOST.server.overworld();
        DecoVersionData version = DecoVersionData.get(level);
        // An older saved version makes the level need the upgrade warning until a join brings it
        // up to date.
        version.setVersion("3.10.2");
        assertTrue(version.needsUpgradeWarning());
        HOST.join();
        assertFalse(version.needsUpgradeWarning());
        SModVersions versions = (SModVersions) HOST.player.connection.sent.get(1);
        // The join also reports this mod's version as "4.0.0".
        assertEquals("4.0.0", versions.mods().get("decocraft").version());
        HOST.leave();
    }

    @Test
    void aRemovedIdNamedInReplacesLooksUpItsReplacementButARegisteredIdIsNeverRedirected() {
        Identifier old = Identifier.fromNamespaceAndPath("decocraft", "old_chair");
        Block chair = ModuleBlocks.DECOBLOCKS.get("chair");
        assertSame(chair, BuiltInRegistries.BLOCK.getValue(old));
        assertSame(chair.asItem(), BuiltInRegistries.ITEM.getValue(old));
        // The check also goes through the holder lookup, not just getValue.
        assertSame(chair, BuiltInRegistries.BLOCK.get(old).orElseThrow().value(), "the holder a saved block is read through");
        assertNull(BuiltInRegistries.SOUND_EVENT.getValue(old), "only blocks and items have aliases");
        Identifier lamp = Identifier.fromNamespaceAndPath("decocraft", "lamp");
        DecoIdAliases.add(lamp, Identifier.fromNamespaceAndPath("decocraft", "chair"));
        // Lamp is registered, so the alias added for it is ignored and its own block is returned.
        assertSame(ModuleBlocks.DECOBLOCKS.get("lamp"), BuiltInRegistries.BLOCK.getValue(lamp));
    }

    @Test
    void leavingDropsThePlayersPendingChainStartAndSleepState() {
        ServerLevel level = HOST.server.overworld();
        // The two chairs are four blocks apart, within the eight-block search box used below; the
        // two beds are four blocks apart.
        BlockPos first = new BlockPos(1000, 100, 0), second = new BlockPos(1004, 100, 0), bed = new BlockPos(1010, 100, 0), otherBed = new BlockPos(1014, 100, 0);
        for (BlockPos pos : List.of(first, second)) level.setBlock(pos, block("chair").defaultBlockState(), 3);
        for (BlockPos pos : List.of(bed, otherBed)) level.setBlock(pos, block("kinds_bed").defaultBlockState(), 3);
        HOST.join();
        ServerPlayer player = HOST.player;
        // Four rope chains in the main hand for the clicks that follow.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.getValue(decocraft("kinds_rope_chain")), 4));
        // a chain start, then the player leaves and comes back
        click(player, first);
        HOST.leave();
        HOST.join(player);
        click(player, second);
        AABB around = new AABB(first).inflate(8);
        // No entity yet because leaving dropped the start at the first chair, so the click on the
        // second chair began a new chain.
        assertEquals(0, level.getEntitiesOfClass(ChainConnectionEntity.class, around).size(), "the second anchor starts anew");
        click(player, first);
        // The click on the first chair completes the chain the second chair started, giving one
        // connection.
        assertEquals(1, level.getEntitiesOfClass(ChainConnectionEntity.class, around).size());

        // a nap, a wake-up queued to return to where the player stood, and a second nap that remembers its entry
        player.setPos(1010.5, 100, 4.5);
        level.getBlockState(bed).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(bed), Direction.UP, bed, false));
        player.stopSleeping();
        level.getBlockState(otherBed).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(otherBed), Direction.UP, otherBed, false));
        // While the second nap lasts, the player must not allow the night to be skipped.
        assertFalse(EntitySleepEvents.ALLOW_RESETTING_TIME.invoker().allowResettingTime(player));
        Vec3 napping = player.position();
        assertEquals(new Vec3(1014.5, 100.5625, 1.0), napping, "on the bed's sleeping node");
        HOST.leave();
        // Rejoining with the same player object, so only state cleared on leave differs.
        HOST.join(player);
        // back with the same UUID: no nap, no queued return to where it stood, no remembered entry to return to
        assertTrue(EntitySleepEvents.ALLOW_RESETTING_TIME.invoker().allowResettingTime(player));
        HOST.tick(1);
        player.stopSleeping();
        HOST.tick(1);
        // Waking after the rejoin leaves the player where the nap had put them.
        assertEquals(napping, player.position());
        HOST.leave();
    }

    private static Identifier decocraft(String path) {
        return Identifier.fromNamespaceAndPath("decocraft", path);
    }

    private static Block block(String path) {
        return BuiltInRegistries.BLOCK.getValue(decocraft(path));
    }

    /** The held chain used on the top of the block at pos. */
    private static void click(ServerPlayer player, BlockPos pos) {
        // Aims at the centre of the block's top face: half a block up from its centre, on the UP
        // face.
        player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false)));
    }
}
