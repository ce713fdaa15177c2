/*
 * The dance state of an animated block whose entry has "dance" (a dance floor with speakers). A
 * click starts a dance for the clicking player, who is then the dancer; a click by the dancer, or
 * by anyone once the dancer has gone, stops it. The server ends the dance when its length is over,
 * when the dancer is offline, or when the dancer steps more than 1.5 blocks off the pad's centre.
 * State (dancer, start tick) is saved with the block, which also sends it to clients.
 * Clients play the entry's track while the dance runs (sink, keyed by the block's position), and
 * on every beat (bpm) each speaker, a model locator whose name starts with "speaker", sends the
 * entry's particle (onSpeaker); in pose, groups whose names start with "speaker" pulse in size on
 * the beat, timed with the frame (framePartial).
 * Model points are in model pixels from the block's bottom centre, in the block's own frame,
 * turned with the block's facing as seats are (DecoSeating.yaw). The pad's centre is the locator
 * "dance_pad".
 * Choices the tree left open: the locator and group names above, the pulse (PULSE larger, fading
 * over a quarter beat), the 1.5-block leave distance.
 */
package com.lanvorio.decocraft.common.music;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.blocks.DecoSeating;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class DancePlayer {

    /** Plays and stops a block's music track; set by the client. */
    public interface TrackSink {
        void start(BlockPos pos, String file, float volume);

        void stop(BlockPos pos);
    }

    /** Sends a particle from a speaker of a block; set by the client. */
    @FunctionalInterface
    public interface SpeakerCue {
        void play(BlockPos pos, String speaker, Vec3 at, String particle);
    }

    public static TrackSink sink;

    public static SpeakerCue onSpeaker;

    /** Partial tick of the frame being drawn; written by the renderer. */
    public static float framePartial;

    private static final float PULSE = 0.08f;
    private static final double LEAVE = 1.5;

    private @Nullable UUID dancer;
    private long startTick = -1;

    // Client: whether the track is on, and the last beat sent.
    private boolean trackOn;
    private long lastBeat = -1;

    public boolean playing() {
        return startTick >= 0;
    }

    public @Nullable UUID dancer() {
        return dancer;
    }

    /** Server: starts or stops the dance; false when the click is refused (someone else dances). */
    public boolean click(JsonContainer.Dance dance, Level level, Player by) {
        if (playing()) {
            if (dancer != null && !by.getUUID().equals(dancer) && level.getPlayerByUUID(dancer) != null) return false;
            startTick = -1;
            dancer = null;
            return true;
        }
        dancer = by.getUUID();
        startTick = level.getGameTime();
        return true;
    }

    /** Server: ends the dance when it is over or the dancer has left; true when it did. */
    public boolean serverTick(JsonContainer.Dance dance, Level level, BlockPos pos, @Nullable Vec3 floor) {
        if (!playing()) return false;
        Player p = dancer == null ? null : level.getPlayerByUUID(dancer);
        boolean over = dance.length > 0 && level.getGameTime() - startTick >= dance.length * 20;
        boolean left = p == null || floor != null && p.distanceToSqr(floor) > LEAVE * LEAVE;
        if (!over && !left) return false;
        startTick = -1;
        dancer = null;
        return true;
    }

    /** Client: runs the track and the speakers' beat particles. */
    public void clientTick(JsonContainer.Dance dance, Level level, BlockPos pos, BBModel model, float scale) {
        if (playing() != trackOn && sink != null && dance.track != null) {
            if (playing()) sink.start(pos, dance.track, dance.volume);
            else sink.stop(pos);
        }
        trackOn = playing();
        if (!playing() || onSpeaker == null || dance.particle == null || model == null) return;
        long beat = (long) Math.floor(beats(dance, level.getGameTime(), 0));
        if (beat == lastBeat) return;
        lastBeat = beat;
        Direction facing = facing(level.getBlockState(pos));
        for (Map.Entry<String, BBModelParts.Locator> e : model.locators.entrySet())
            if (e.getKey().startsWith("speaker") && e.getValue().position != null) {
                var p = e.getValue().position;
                onSpeaker.play(pos, e.getKey(), world(pos, facing, scale, p.x, p.y, p.z), dance.particle);
            }
    }

    /** Pulses the speaker groups on the beat. */
    public void pose(BBModel model, JsonContainer.Dance dance, Level level, Map<UUID, Map<BBModelParts.Channel, float[]>> pose) {
        if (!playing() || level == null || model == null) return;
        double phase = beats(dance, level.getGameTime(), framePartial) % 1;
        float grow = 1 + PULSE * (float) Math.max(0, 1 - phase * 4);
        for (BBModelParts.ElementBase g : model.outlinerFlatList) {
            if (g.name == null || !g.name.startsWith("speaker") || g.uuid == null) continue;
            float[] s = pose.computeIfAbsent(g.uuid, k -> new EnumMap<>(BBModelParts.Channel.class))
                    .computeIfAbsent(BBModelParts.Channel.SCALE, k -> new float[]{1, 1, 1});
            s[0] *= grow;
            s[1] *= grow;
            s[2] *= grow;
        }
    }

    public void load(ValueInput in) {
        dancer = in.getString("dance_dancer").map(UUID::fromString).orElse(null);
        startTick = in.getLong("dance_start").orElse(-1L);
    }

    public void save(ValueOutput out) {
        if (!playing()) return;
        if (dancer != null) out.putString("dance_dancer", dancer.toString());
        out.putLong("dance_start", startTick);
    }

    /** The pad's centre in model pixels, or null when the model has no "dance_pad" locator. */
    public static float @Nullable [] padCentre(BBModel model) {
        BBModelParts.Locator pad = model == null ? null : model.locators.get("dance_pad");
        return pad == null || pad.position == null ? null : new float[]{pad.position.x, pad.position.y, pad.position.z};
    }

    /** A model point (pixels from the bottom centre, block frame) in the world. */
    public static Vec3 world(BlockPos pos, Direction facing, float scale, float x, float y, float z) {
        double s = scale / 16.0;
        return Vec3.atBottomCenterOf(pos).add(DecoSeating.rotate(new Vec3(x * s, y * s, z * s), DecoSeating.yaw(facing, 0)));
    }

    private double beats(JsonContainer.Dance dance, long now, float partial) {
        return (now - startTick + partial) * Math.max(1f, dance.bpm) / 1200.0;
    }

    private static Direction facing(BlockState state) {
        return state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
    }
}
