/*
 * Checks how the client hears and poses music blocks. It covers single notes and songs on an
 * instrument, a looping dance track, a block state's looping sound, and a typing seat's arm pose.
 * beside places a named Decocraft block in both the server overworld and the client level. It then
 * joins the host, puts both players 1.5 blocks east of the block's corner at its z centre, and
 * empties the client's playing sounds. use fires the block's useWithoutItem on the server. clear
 * leaves the host and sets the server block back to air. Tests then tick the client and inspect
 * SoundManager.playing and the pose helpers. Each test uses its own x, so its blocks do not
 * overlap another test's.
 */
package com.lanvorio.decocraft.client.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import java.util.List;
import net.fabricmc.loader.impl.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** Instruments, dances and seat poses as the client hears and poses them. Positions x 8480..8499. */
class MusicTest {
    private static final Host HOST = HostStart.HOST;
    private static final Minecraft MC = Minecraft.getInstance();

    /** The block on both sides, and a joined player next to it. */
    private static ServerPlayer beside(BlockPos pos, String block) {
        // Looks the block up by its registry name in ModuleBlocks.DECOBLOCKS.
        BlockState state = ModuleBlocks.DECOBLOCKS.get(block).defaultBlockState();
        // Flag 3 makes the change notify neighbours and go to clients.
        HOST.server.overworld().setBlock(pos, state, 3);
        // The block is placed on the server before joining.
        HOST.join();
        HOST.player.setPos(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5);
        // The client player is put on the server player's spot.
        MC.player.setPos(HOST.player.position());
        // The client level gets the block directly too, so the client sees it without waiting for
        // a chunk update.
        MC.level.setBlock(pos, state, 3);
        // Only sounds started after this call count in the assertions.
        MC.getSoundManager().playing.clear();
        // Returned so the caller can sneak or use the block as this player.
        return HOST.player;
    }

    private static void use(ServerPlayer player, BlockPos pos) {
        ServerLevel level = HOST.server.overworld();
        // A hit on the top face at the block's centre, not from inside the block.
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private static void clear(BlockPos pos) {
        // Leaves the host first, then clears the block on the server only.
        HOST.leave();
        HOST.server.overworld().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void anInstrumentSoundsItsNotesOnTheClientAndItsMusicianPlaysWhileTheSongRuns() {
        BlockPos pos = new BlockPos(8480, 64, 0);
        ServerPlayer player = beside(pos, "music_keys");
        // A sneaking use plays single notes instead of starting a song; sneaking is turned off
        // again straight after.
        player.setShiftKeyDown(true);
        use(player, pos);
        player.setShiftKeyDown(false);
        // The notes reach SoundManager.playing only after this client tick.
        MC.tick();
        List<SoundInstance> playing = MC.getSoundManager().playing;
        assertEquals(List.of("decocraft:music_keys", "decocraft:music_keys"), playing.stream().map(s -> ((AbstractSoundInstance) s).getLocation().toString()).toList());
        // Note 60 sits 6 semitones below the voice's own note, so its pitch is 2^(-6/12) ≈ 0.7071.
        assertEquals((float) Math.pow(2, -6 / 12.0), ((AbstractSoundInstance) playing.get(0)).getPitch(), 1e-6, "60 is half an octave below the voice's own pitch");
        // The second sound is twice that, one octave up, at ≈ 1.4142.
        assertEquals(2f * (float) Math.pow(2, -6 / 12.0), ((AbstractSoundInstance) playing.get(1)).getPitch(), 1e-6);
        // Another tick starts no new sound, so the two notes play once.
        MC.tick();
        assertEquals(2, playing.size(), "a note sounds once");
        assertFalse(InstrumentPose.playing(MC.player), "single notes are no song");

        // A plain use starts a song on the same block.
        use(player, pos);
        assertTrue(InstrumentPose.playing(MC.player));
        assertEquals(InstrumentPose.STANDING, InstrumentPose.role(MC.player));
        // A second plain use stops the song.
        use(player, pos);
        assertFalse(InstrumentPose.playing(MC.player), "a second click stops the song");
        clear(pos);
    }

    @Test
    void aSongHeardFromItsStartSoundsItsFirstStep() {
        BlockPos pos = new BlockPos(8485, 64, 0);
        ServerPlayer player = beside(pos, "music_keys");
        // A song heard from its start sounds its first step on the first tick, and only that one
        // step.
        use(player, pos);
        MC.tick();
        assertEquals(1, MC.getSoundManager().playing.size(), "note 60 at 0 s");
        // Stops the song before clearing, so nothing keeps playing.
        use(player, pos);
        clear(pos);
    }

    @Test
    void aDanceStartsAndStopsItsTrackAndItsDancerDances() {
        BlockPos pos = new BlockPos(8490, 64, 0);
        ServerPlayer player = beside(pos, "kinds_speaker");
        use(player, pos);
        MC.tick();
        // The first playing sound is the dance track started by using the speaker.
        AbstractSoundInstance track = (AbstractSoundInstance) MC.getSoundManager().playing.getFirst();
        assertEquals("decocraft:kinds_beat", track.getLocation().toString());
        assertTrue(track.isLooping());
        // Dancing is checked at partial tick 0.
        assertTrue(DancePose.dancing(MC.player, 0f));

        use(player, pos);
        // After the second use and a tick, the track is gone and the dancer stops.
        MC.tick();
        assertTrue(MC.getSoundManager().playing.isEmpty());
        assertFalse(DancePose.dancing(MC.player, 0f));
        clear(pos);
    }

    @Test
    void aStateSoundLoopsAgainAfterThePlayerLeavesAndComesBack() {
        BlockPos pos = new BlockPos(8475, 64, 0);
        // A cast reaches the lamp's meta; its state_sounds is set to map state "off" to sound
        // "tick" for this test only.
        var meta = ((com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock) ModuleBlocks.DECOBLOCKS.get("lamp")).meta;
        meta.state_sounds = java.util.Map.of("off", "tick");
        // The finally block restores meta and clears the block even if an assertion fails.
        try {
            // Two visits show that the loop starts again after leaving and rejoining, not just on
            // the first join.
            for (int visit = 0; visit < 2; visit++) {
                beside(pos, "lamp");
                MC.tick();
                AbstractSoundInstance loop = (AbstractSoundInstance) MC.getSoundManager().playing.getFirst();
                assertEquals("decocraft:tick", loop.getLocation().toString(), "visit " + visit);
                assertTrue(loop.isLooping());
                // Leaving inside the loop lets the next beside rejoin.
                HOST.leave();
            }
        } finally {
            meta.state_sounds = null;
            HOST.server.overworld().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    @Test
    void aPlayerOnATypingSeatTypesAndItsPoseOwnsTheArms() {
        BlockPos pos = new BlockPos(8495, 64, 0);
        beside(pos, "music_desk_chair");
        // Before the player sits, the seat pose does not own the arms.
        assertFalse(SeatPose.posesArms(MC.player));
        // A seat entity at the chair with no offset, added to the client level only.
        DecoSeatEntity seat = new DecoSeatEntity(MC.level, pos, Vec3.ZERO);
        MC.level.addFreshEntity(seat);
        // Riding a seat on the desk chair makes the player type, and the seat pose then owns the
        // arms.
        MC.player.startRiding(seat);
        assertTrue(TypingPose.typing(MC.player));
        assertTrue(SeatPose.posesArms(MC.player));
        // Gets down and removes the seat before clearing the block.
        MC.player.stopRiding();
        seat.discard();
        clear(pos);
    }
}
