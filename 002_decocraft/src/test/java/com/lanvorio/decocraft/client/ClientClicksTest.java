/*
 * Drives the client through Minecraft.tick with key mappings pressed and released, so blueprint
 * placement, underlay use and breaking, and sleeping controls go through the game's own input
 * handling. Each test joins the shared host, arranges the server player and the client player by
 * hand, and sets MC.hitResult itself to fix what is aimed at. Assertions then read BlueprintClicks
 * and UnderlayBreaking state, the client's sent packets and overlay message, and the server level.
 * Every test ends with HOST.leave, and the tests use separate x positions so blocks left by one do
 * not fall inside another.
 */
package com.lanvorio.decocraft.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.entities.DecoSleepEntity;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.network.client.CBuildBlueprint;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.loader.impl.Host;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Right and left clicks on the client as the game's key handling makes them, and nap controls. Positions x 8420..8469. */
class ClientClicksTest {
    /**
     * Reading HostStart.HOST starts the host before the client instance is used.
     */
    private static final Host HOST = HostStart.HOST;
    private static final Minecraft MC = Minecraft.getInstance();

    /** A press of the key handled in one client tick, then let go in the next. */
    private static void click(KeyMapping key) {
        // The tick with the key down registers the press; the tick with it up ends it, so the next
        // call is a fresh press rather than a continued hold, which the blueprint code treats
        // differently.
        key.setDown(true);
        MC.tick();
        key.setDown(false);
        MC.tick();
    }

    /** Both sides of a joined player at pos holding two hut blueprints, aiming at the air cell anchor. */
    private static LocalPlayer blueprintHolder(BlockPos pos, BlockPos anchor) {
        // Joins first so HOST.player and MC.player exist before they are set up.
        HOST.join();
        ItemStack huts = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("decocraft", "world_hut")), 2);
        HOST.player.setPos(Vec3.atBottomCenterOf(pos));
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, huts);
        LocalPlayer player = MC.player;
        player.setPos(Vec3.atBottomCenterOf(pos));
        // Each side gets its own stack, copied, because the lock is decided on the client while
        // the build happens on the server.
        player.setItemInHand(InteractionHand.MAIN_HAND, huts.copy());
        // Sets the aimed block directly instead of leaving it to the game's ray pick, hitting the
        // top face of anchor.
        MC.hitResult = new BlockHitResult(Vec3.atCenterOf(anchor), Direction.UP, anchor, false);
        return player;
    }

    @Test
    void aBlueprintIsLockedTurnedAndBuiltByRightClicks() {
        BlockPos anchor = new BlockPos(8420, 64, 0);
        LocalPlayer player = blueprintHolder(anchor.offset(4, 0, 0), anchor);
        // Ten ticks of a held key, then a release, before the lock is read.
        MC.options.keyUse.setDown(true);
        for (int i = 0; i < 10; i++) MC.tick();
        MC.options.keyUse.setDown(false);
        MC.tick();
        assertEquals(new BlueprintClicks.Lock("world_hut", false, anchor, 2), BlueprintClicks.lock(), "a held key locks once, turned as the player faces (south)");
        assertEquals("Right-click to build, sneak + right-click to turn, switch items to cancel", player.lastOverlayMessage.getString());

        // A sneaking click with a lock turns it one step, 2 to 3, without building.
        player.setShiftKeyDown(true);
        click(MC.options.keyUse);
        player.setShiftKeyDown(false);
        assertEquals(3, BlueprintClicks.lock().turns());

        // A plain click with a lock sends CBuildBlueprint carrying the current turns, 3; the
        // host's server handles it, so the stool already stands at anchor in the server's
        // overworld.
        click(MC.options.keyUse);
        assertEquals(new CBuildBlueprint("world_hut", false, anchor, 3), player.connection.sent.getLast());
        assertEquals(ModuleBlocks.DECOBLOCKS.get("world_stool"), HOST.server.overworld().getBlockState(anchor).getBlock());
        assertNull(BlueprintClicks.lock());
        assertTrue(player.swinging);
        HOST.leave();
        // Clears the cells the hut filled, anchor and the one north of it.
        HOST.server.overworld().setBlock(anchor, Blocks.AIR.defaultBlockState(), 3);
        HOST.server.overworld().setBlock(anchor.offset(0, 0, -1), Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void aBlockedBlueprintSaysWhySneakingCancelsItAndSwitchingItemsReleasesIt() {
        BlockPos anchor = new BlockPos(8420, 64, 20);
        LocalPlayer player = blueprintHolder(anchor.offset(4, 0, 0), anchor);
        // Sneaking before any lock exists: the click goes to the item's normal use and creates no
        // lock.
        player.setShiftKeyDown(true);
        click(MC.options.keyUse);
        assertNull(BlueprintClicks.lock(), "with no lock a sneaking click is the item's own use");
        player.setShiftKeyDown(false);

        // A plain click now locks the blueprint at anchor.
        click(MC.options.keyUse);
        // A stool one block west of anchor, placed only in the client level, lies in the
        // blueprint's way; the tick after it lets the client notice it.
        MC.level.setBlock(anchor.offset(-1, 0, 0), ModuleBlocks.DECOBLOCKS.get("world_stool").defaultBlockState(), 3);
        MC.tick();
        // Cleared so the emptiness check below sees only packets from the blocked click.
        player.connection.sent.clear();
        click(MC.options.keyUse);
        assertEquals("1 block is in the way: sneak + right-click to cancel", player.lastOverlayMessage.getString());
        assertTrue(player.connection.sent.isEmpty(), "nothing is asked of the server");
        // While the lock exists, a sneaking click cancels it.
        player.setShiftKeyDown(true);
        click(MC.options.keyUse);
        player.setShiftKeyDown(false);
        assertEquals("Cancelled", player.lastOverlayMessage.getString());
        assertNull(BlueprintClicks.lock());

        // Locks again, then an empty main hand and one tick release the lock without any click.
        click(MC.options.keyUse);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        MC.tick();
        assertNull(BlueprintClicks.lock());
        HOST.leave();
    }

    @Test
    void anAimedUnderlayIsUsedByARightClickAndBrokenByHoldingTheLeftOne() {
        ServerLevel level = HOST.server.overworld();
        BlockPos pos = new BlockPos(8440, 64, 0);
        // Placed in the server's manager before the join; the client's manager, fetched below, is
        // separate and is what the use and break assertions watch.
        UnderlayManager.get(level).setUnderlay(pos, new UnderlayData("world_rug", "world_rug", Direction.EAST));
        HOST.join();
        ServerPlayer server = HOST.player;
        LocalPlayer player = MC.player;
        // Both players stand on pos and look straight down, pitch 90.
        for (var p : java.util.List.of(server, player)) {
            p.setPos(Vec3.atBottomCenterOf(pos));
            p.setXRot(90);
        }
        // The stool below gives the aim a solid block, so the hit lands on its top face while the
        // underlay lies at pos above it.
        MC.level.setBlock(pos.below(), ModuleBlocks.DECOBLOCKS.get("world_stool").defaultBlockState(), 3);
        MC.hitResult = new BlockHitResult(Vec3.atCenterOf(pos.below()), Direction.UP, pos.below(), false);
        UnderlayManager client = UnderlayManager.get(MC.level);

        // A right click on the aimed block uses the underlay lying on it, which the client shows
        // as the waving animation.
        click(MC.options.keyUse);
        assertEquals("waving", client.getUnderlay(pos).getAnimation());

        // let go before it breaks: the progress is lost
        MC.options.keyAttack.setDown(true);
        // One tick held is enough to pick pos as the breaking target.
        MC.tick();
        assertEquals(pos, UnderlayBreaking.target());
        MC.options.keyAttack.setDown(false);
        MC.tick();
        // -1 means no breaking progress is kept.
        assertEquals(-1, UnderlayBreaking.stage());

        MC.options.keyAttack.setDown(true);
        // The cap of 200 ticks ends the loop if the break never finishes, instead of hanging the
        // test.
        int ticks = 0;
        while (client.getUnderlay(pos) != null && ticks++ < 200) MC.tick();
        assertTrue(ticks > 1, "mined over several ticks");
        // The server's copy is gone too, so the break reached the server.
        assertNull(UnderlayManager.get(level).getUnderlay(pos));
        // the held key does not go on to the block behind, until it is let go
        assertEquals(InteractionResult.FAIL, AttackBlockCallback.EVENT.invoker().interact(player, MC.level, InteractionHand.MAIN_HAND, pos.below(), Direction.UP));
        MC.options.keyAttack.setDown(false);
        MC.tick();
        // Once the key is released, the callback passes, so the stool below can be attacked
        // normally.
        assertEquals(InteractionResult.PASS, AttackBlockCallback.EVENT.invoker().interact(player, MC.level, InteractionHand.MAIN_HAND, pos.below(), Direction.UP));
        HOST.leave();
    }

    @Test
    void aNapperIsTurnedAlongTheBedKeptOutOfTheBedChatAndAsksOnceToGetUpBySneaking() {
        BlockPos bed = new BlockPos(8460, 64, 0);
        HOST.join();
        LocalPlayer player = MC.player;
        // The bed faces east, and the nap entity holding the player is added before startSleeping.
        MC.level.setBlock(bed, ModuleBlocks.DECOBLOCKS.get("kinds_bed").defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST), 3);
        DecoSleepEntity nap = new DecoSleepEntity(MC.level, bed);
        nap.setSleepingPlayer(player, 0);
        MC.level.addFreshEntity(nap);
        player.startSleeping(bed);
        // A yaw of 10 lets the next tick show the correction to the bed's direction, east's yaw
        // minus 180.
        player.setYRot(10);
        MC.tick();
        assertEquals(Direction.EAST.toYRot() - 180, player.getYRot());
        // No screen opens, although vanilla sleeping in a bed opens the in-bed chat screen.
        assertNull(MC.gui.screen());

        // Yaw reset to 10 and shift held for two ticks: the first tick asks to get up, and after
        // that the yaw is no longer corrected.
        player.setYRot(10);
        MC.options.keyShift.setDown(true);
        MC.tick();
        MC.tick();
        MC.options.keyShift.setDown(false);
        assertEquals(10, player.getYRot(), "turned on the first tick only");
        // Exactly one STOP_SLEEPING command is sent, though shift stayed down for two ticks.
        assertEquals(1, player.connection.sent.stream().filter(p -> p instanceof ServerboundPlayerCommandPacket c
                && c.action() == ServerboundPlayerCommandPacket.Action.STOP_SLEEPING).count());
        // Client-side cleanup: the player wakes and the nap entity is removed before leaving.
        player.stopSleeping();
        nap.discard();
        HOST.leave();
    }
}
