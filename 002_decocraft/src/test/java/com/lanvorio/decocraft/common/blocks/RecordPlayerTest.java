/*
 * Drives the record player block through the states a player or a hopper can cause. Putting a disc
 * in starts it playing, a crouching use hands the disc back, and a plain use pauses or resumes the
 * song. The container slot gives up and takes discs, and breaking the block drops the disc. The
 * playing helper sets the block, stands the player one block south and uses the cat disc on it,
 * then returns the block entity. Its song player and animation name are what the tests read. Each
 * test joins and leaves on its own and uses its own x position.
 */
package com.lanvorio.decocraft.common.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.tileentities.RecordPlayerTileEntity;
import net.fabricmc.loader.impl.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RecordPlayerTest {
    private static final Host HOST = HostStart.HOST;

    /**
     * A click on the top face at the block's centre.
     */
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /** A record player at pos with the cat disc put in from the player's hand. */
    private static RecordPlayerTileEntity playing(ServerLevel level, BlockPos pos) {
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("craft_record_player").defaultBlockState(), 3);
        ServerPlayer player = HOST.player;
        player.setPos(Vec3.atCenterOf(pos.relative(Direction.SOUTH)));
        ItemStack disc = new ItemStack(Items.MUSIC_DISC_CAT);
        player.setItemInHand(InteractionHand.MAIN_HAND, disc);
        // useItemOn is called on the block state directly, with the same stack that is in the
        // hand. That is why the hand is empty once the disc has gone in.
        level.getBlockState(pos).useItemOn(disc, level, player, InteractionHand.MAIN_HAND, hit(pos));
        // The cast relies on this block's entity being a RecordPlayerTileEntity.
        return (RecordPlayerTileEntity) level.getBlockEntity(pos);
    }

    @Test
    void aDiscPutInPlaysWithThePlayingAnimationAndCrouchUseGivesItBack() {
        ServerLevel level = HOST.server.overworld();
        BlockPos pos = new BlockPos(3012, 64, 0);
        HOST.join();
        ServerPlayer player = HOST.player;
        RecordPlayerTileEntity recordPlayer = playing(level, pos);
        assertTrue(player.getMainHandItem().isEmpty());
        assertTrue(level.getBlockState(pos).getValue(BlockStateProperties.HAS_RECORD));
        assertEquals("playing", recordPlayer.getAnimationName());
        HOST.tick(20);
        // Twenty server ticks after the disc goes in, the song counter reads exactly 20, so it
        // advances once per tick from the start.
        assertEquals(20, recordPlayer.getSongPlayer().getTicksSinceSongStarted());

        // Shift is held only around this one use, so that the crouching branch runs.
        player.setShiftKeyDown(true);
        level.getBlockState(pos).useWithoutItem(level, player, hit(pos));
        player.setShiftKeyDown(false);
        assertTrue(player.getMainHandItem().is(Items.MUSIC_DISC_CAT));
        assertFalse(level.getBlockState(pos).getValue(BlockStateProperties.HAS_RECORD));
        // Ejecting the disc must also stop the song and put the animation back to idle.
        assertFalse(recordPlayer.getSongPlayer().isPlaying());
        assertEquals("idle", recordPlayer.getAnimationName());
        HOST.leave();
    }

    @Test
    void aPlainUseStopsTheSongWithTheAnimationAndTheNextStartsItAgain() {
        ServerLevel level = HOST.server.overworld();
        BlockPos pos = new BlockPos(3014, 64, 0);
        HOST.join();
        RecordPlayerTileEntity recordPlayer = playing(level, pos);

        // A plain use without crouching pauses the song but keeps the disc. The second use right
        // after it resumes, so the action toggles.
        level.getBlockState(pos).useWithoutItem(level, HOST.player, hit(pos));
        assertEquals("idle", recordPlayer.getAnimationName());
        assertFalse(recordPlayer.getSongPlayer().isPlaying());
        level.getBlockState(pos).useWithoutItem(level, HOST.player, hit(pos));
        assertEquals("playing", recordPlayer.getAnimationName());
        assertTrue(recordPlayer.getSongPlayer().isPlaying());
        HOST.leave();
    }

    @Test
    void aDiscTakenOutOrPutInThroughTheSlotAsAHopperDoesIsTheOneItHolds() {
        ServerLevel level = HOST.server.overworld();
        BlockPos pos = new BlockPos(3030, 64, 0);
        HOST.join();
        RecordPlayerTileEntity recordPlayer = playing(level, pos);

        // Slot 0 is the disc slot. Removing one item from it returns the cat disc and leaves the
        // player empty, as a hopper pulling from it would.
        assertTrue(recordPlayer.removeItem(0, 1).is(Items.MUSIC_DISC_CAT));
        assertFalse(recordPlayer.hasDisc());
        recordPlayer.setItem(0, new ItemStack(Items.MUSIC_DISC_FAR));
        // The texture name follows the disc set through the slot.
        assertEquals("disc_far", recordPlayer.getDiscTextureName());
        // ejectDisc returns the far disc that the slot inserted.
        assertTrue(recordPlayer.ejectDisc().is(Items.MUSIC_DISC_FAR));
        HOST.leave();
    }

    @Test
    void breakingARecordPlayerDropsItsDisc() {
        ServerLevel level = HOST.server.overworld();
        BlockPos pos = new BlockPos(3016, 64, 0);
        HOST.join();
        playing(level, pos);

        // playerWillDestroy runs first, as in a player's break, and destroyBlock is told to drop
        // nothing. A cat disc entity found afterwards therefore comes from the record player's own
        // handling.
        level.getBlockState(pos).getBlock().playerWillDestroy(level, pos, level.getBlockState(pos), HOST.player);
        level.destroyBlock(pos, false);
        assertTrue(level.getAllEntities().stream().anyMatch(e -> e instanceof ItemEntity item && item.getItem().is(Items.MUSIC_DISC_CAT)));
        HOST.leave();
    }
}
