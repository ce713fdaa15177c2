/*
 * Tests rugs laid as underlays, which are per-cell records held by UnderlayManager rather than
 * blocks. The tests check how they are sent to clients by packets, set waving by a use packet,
 * removed and dropped by a break packet, and saved with the level. rugLayer sets up a stool and a
 * joined player holding two rugs, and lay uses the held item on the stool's top face so that the
 * cell above it is the target. Each test uses its own cell of the overworld and leaves the host at
 * its end.
 */
package com.lanvorio.decocraft.common.underlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.client.render.UnderlayAnimations;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.network.client.CBreakUnderlay;
import com.lanvorio.decocraft.network.client.CUseUnderlay;
import com.lanvorio.decocraft.network.server.SSyncUnderlayAdd;
import com.lanvorio.decocraft.network.server.SSyncUnderlayRemove;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class UnderlayTest {
    private static final Host HOST = HostStart.HOST;

    /** A stool below pos; a player facing west holding two rugs stands on the cell, looking straight down. */
    private static ServerPlayer rugLayer(ServerLevel level, BlockPos pos) {
        // Flag 3 is UPDATE_ALL. The stool is placed before joining so the player arrives with it
        // already present.
        level.setBlock(pos.below(), ModuleBlocks.DECOBLOCKS.get("world_stool").defaultBlockState(), 3);
        HOST.join();
        ServerPlayer player = HOST.player;
        // The player stands in the centre of the cell at its floor height, which is the stool's
        // top.
        player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // Yaw 90 faces west. The laid rug is expected to face EAST, the opposite way.
        player.setYRot(90);
        player.setXRot(90);
        // Two rugs let a test lay one and then check that the count drops to one.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModuleBlocks.DECOBLOCKS.get("world_rug"), 2));
        return player;
    }

    private static InteractionResult lay(ServerPlayer player, BlockPos pos) {
        // The hit is at the centre of the block below, on its UP face, so the cell above it, pos,
        // is where the rug goes.
        return player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false)));
    }

    @Test
    void aLaidRugIsSentUsedAndSavedWithTheLevel() {
        ServerLevel level = HOST.server.overworld();
        BlockPos pos = new BlockPos(6100, 64, 0);
        ServerPlayer player = rugLayer(level, pos);
        // Clearing the outbox makes the first packet checked the one that lay causes.
        player.connection.sent.clear();
        lay(player, pos);
        SSyncUnderlayAdd added = assertInstanceOf(SSyncUnderlayAdd.class, player.connection.sent.getFirst());
        assertEquals(new SSyncUnderlayAdd(pos, "world_rug", "world_rug", Direction.EAST, ""), added);
        // One of the two rugs is used up.
        assertEquals(1, player.getMainHandItem().getCount());
        assertTrue(level.getBlockState(pos).isAir(), "an underlay, not a block");

        // Receiving CUseUnderlay on the server resends an add packet, now carrying the animation
        // "waving".
        ServerPlayNetworking.receive(player, new CUseUnderlay());
        assertEquals("waving", assertInstanceOf(SSyncUnderlayAdd.class, player.connection.sent.getLast()).animation());
        // The client-side manager holding an animated underlay at pos shows that the packets
        // reached the host's client.
        assertTrue(UnderlayAnimations.animated(UnderlayManager.get(Minecraft.getInstance().level).getUnderlay(pos)), "the client plays the rug's waving");

        // After the flush, a fresh ServerLevel for the overworld reads the underlay back from the
        // save rather than from the live level. So the material, facing and animation checked
        // below are the persisted ones.
        HOST.server.saveAllChunks(true, true, true);
        UnderlayData saved = UnderlayManager.get(new ServerLevel(HOST.server, Level.OVERWORLD)).getUnderlay(pos);
        assertEquals("world_rug", saved.getMaterialId());
        assertEquals(Direction.EAST, saved.getFacing());
        assertEquals("waving", saved.getAnimation());
        HOST.leave();
    }

    @Test
    void theAttackGuardKeepsTheBlockAndTheBreakPacketDropsTheRug() {
        ServerLevel level = HOST.server.overworld();
        BlockPos pos = new BlockPos(6100, 64, 5);
        ServerPlayer player = rugLayer(level, pos);
        // Before a rug is laid, the attack callback passes, so hitting the stool goes on as usual.
        assertEquals(InteractionResult.PASS, AttackBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, pos.below(), Direction.UP));
        lay(player, pos);
        // With a rug above, the attack is refused with FAIL, so the stool beneath is kept.
        assertEquals(InteractionResult.FAIL, AttackBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, pos.below(), Direction.UP));

        // The break packet clears the record, sends a remove packet and drops the rug as an item
        // entity in the cell.
        ServerPlayNetworking.receive(player, new CBreakUnderlay());
        assertNull(UnderlayManager.get(level).getUnderlay(pos));
        assertEquals(new SSyncUnderlayRemove(pos), player.connection.sent.getLast());
        // getFirst throws if nothing dropped, which fails the test.
        ItemEntity drop = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos)).getFirst();
        assertEquals(ModuleBlocks.DECOBLOCKS.get("world_rug").asItem(), drop.getItem().getItem());
        HOST.leave();
    }

    @Test
    void aCellWithARugTakesNoSecond() {
        ServerLevel level = HOST.server.overworld();
        BlockPos pos = new BlockPos(6100, 64, 10);
        ServerPlayer player = rugLayer(level, pos);
        lay(player, pos);
        // Turning to yaw 0 means a second accepted lay would change the facing. The FAIL result,
        // the unchanged EAST facing and the count still at one show that the cell kept its first
        // rug.
        player.setYRot(0);
        assertEquals(InteractionResult.FAIL, lay(player, pos));
        assertEquals(Direction.EAST, UnderlayManager.get(level).getUnderlay(pos).getFacing());
        assertEquals(1, player.getMainHandItem().getCount());
        HOST.leave();
    }
}
