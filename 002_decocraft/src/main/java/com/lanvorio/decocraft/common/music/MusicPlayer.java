/*
 * The instrument state of an animated block whose entry has "music". An action plays music when
 * it names a song or a note:
 * - "song": a list of steps [seconds, note] or [seconds, note, note, ...] (a chord); the action
 *   starts the song, or stops it when one is playing. The song ends by itself one second after its
 *   last step, or when the musician leaves (offline, or more than 8 blocks away).
 * - "note": one note number, or a list of them played together.
 * Notes are MIDI numbers (60 is middle C). The action's "sound" names the instrument's voice; a
 * note sounds as that voice pitched like a note block (1.0 at note 66). A player plays one
 * instrument at a time (playingElsewhere).
 * The server keeps the state (musician, song, start tick, last single note) and saves it with the
 * block, which also sends it to clients; clients sound each note when the game clock reaches it
 * (sink, and onNote for the note particle), press the model's key for the note (the group named
 * key_<note> turns down briefly in pose) and record instruments carried by their musician in
 * CARRIED while they are played (entries with a "held" model).
 * Choices the tree left open: the song and note formats above, the particle name ("note"), the key
 * press (KEY_PRESS degrees about x for KEY_TICKS ticks).
 */
package com.lanvorio.decocraft.common.music;

import com.google.gson.JsonElement;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

public class MusicPlayer {

    /** Sounds one note of a voice at a block, pitched; set by the client. */
    @FunctionalInterface
    public interface NoteSink {
        void play(BlockPos pos, String voice, float pitch);
    }

    public static NoteSink sink;

    /** Sends a note particle from a block; set by the client. */
    public static BiConsumer<BlockPos, String> onNote;

    /** Client: the player carrying each instrument being played, by the instrument's position. */
    public static final Map<BlockPos, UUID> CARRIED = new ConcurrentHashMap<>();

    /** Server: where each player is playing a song. */
    private static final Map<UUID, Spot> PLAYING = new ConcurrentHashMap<>();

    private record Spot(Level level, BlockPos pos) {
    }

    /** Per model: key groups by note (the groups named key_<note>). */
    private static final Map<BBModel, Map<Integer, BBModelParts.ElementBase>> KEYS = new WeakHashMap<>();

    private static final float KEY_PRESS = -4f;
    private static final int KEY_TICKS = 4;
    private static final int REACH = 8;

    private @Nullable UUID musician;
    private @Nullable String voice;
    /** The song: per step, its tick and its notes; empty when none plays. */
    private final List<long[]> song = new ArrayList<>();
    private long startTick = -1;
    private int[] lastNotes = new int[0];
    private long lastNoteTick = -1;

    // Client: how far the song has been heard, and when keys went down.
    private long heardStart = -1;
    private long heardUpTo;
    private long heardNoteTick = -1;
    private final Map<Integer, Long> pressedAt = new HashMap<>();

    public boolean playing() {
        return startTick >= 0;
    }

    public @Nullable UUID musician() {
        return musician;
    }

    /** Client: whether the note's key went down within the last KEY_TICKS ticks. */
    public boolean keyDown(int note, long now) {
        Long at = pressedAt.get(note);
        return at != null && now - at < KEY_TICKS;
    }

    /** Whether the action would start a song. */
    public boolean starts(JsonContainer.Action action) {
        return action != null && action.song != null && !playing();
    }

    /** Server: plays the action; true when the state changed. */
    public boolean act(JsonContainer.Action action, JsonContainer.Music music, Level level, BlockPos pos, Player by) {
        if (action.song != null) {
            if (playing()) {
                stop();
                return true;
            }
            List<long[]> steps = steps(action.song);
            if (steps.isEmpty()) return false;
            song.addAll(steps);
            startTick = level.getGameTime();
            voice = action.sound;
            musician = by == null ? null : by.getUUID();
            if (musician != null) PLAYING.put(musician, new Spot(level, pos));
            return true;
        }
        if (action.note != null) {
            lastNotes = notes(action.note);
            lastNoteTick = level.getGameTime();
            voice = action.sound;
            return lastNotes.length > 0;
        }
        return false;
    }

    /** Server: ends the song when it is over or its musician has gone; true when it did. */
    public boolean serverTick(JsonContainer.Music music, Level level, BlockPos pos) {
        if (!playing()) return false;
        Player p = musician == null ? null : level.getPlayerByUUID(musician);
        long end = startTick + song.get(song.size() - 1)[0] + 20;
        if (level.getGameTime() <= end && p != null && p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= REACH * REACH)
            return false;
        stop();
        return true;
    }

    /** Client: sounds the notes the clock has reached and keeps CARRIED up to date. */
    public void clientTick(JsonContainer.Music music, Level level, BlockPos pos) {
        long now = level.getGameTime();
        if (playing()) {
            // A song joined late starts from now rather than replaying what was missed; the clock moves before this
            // tick, so a song started last tick is heard from its start.
            if (heardStart != startTick) { heardStart = startTick; heardUpTo = now - 1 > startTick ? now - 1 : startTick - 1; }
            for (long[] step : song)
                if (startTick + step[0] > heardUpTo && startTick + step[0] <= now)
                    for (int i = 1; i < step.length; i++) sound(pos, (int) step[i], now);
            heardUpTo = now;
        }
        if (lastNoteTick != heardNoteTick) {
            heardNoteTick = lastNoteTick;
            if (now - lastNoteTick <= 10) for (int note : lastNotes) sound(pos, note, now);
        }
        if (music.held != null && playing() && musician != null) CARRIED.put(pos, musician);
        else CARRIED.remove(pos);
    }

    /** Turns down the keys of the notes just played. */
    public void pose(BBModel model, JsonContainer.Music music, Level level, Function<UUID, float[]> rotationOf) {
        if (level == null || model == null || pressedAt.isEmpty()) return;
        long now = level.getGameTime();
        pressedAt.values().removeIf(t -> now - t >= KEY_TICKS);
        for (Integer note : pressedAt.keySet()) {
            BBModelParts.ElementBase key = keys(model).get(note);
            if (key != null && key.uuid != null) rotationOf.apply(key.uuid)[0] += KEY_PRESS;
        }
    }

    public void load(ValueInput in) {
        musician = in.getString("music_musician").map(UUID::fromString).orElse(null);
        startTick = in.getLong("music_start").orElse(-1L);
        voice = in.getString("music_voice").orElse(null);
        song.clear();
        for (String step : in.getStringOr("music_song", "").split(";")) {
            if (step.isEmpty()) continue;
            String[] parts = step.split(",");
            long[] s = new long[parts.length];
            for (int i = 0; i < parts.length; i++) s[i] = Long.parseLong(parts[i]);
            song.add(s);
        }
        if (song.isEmpty()) startTick = -1;
        lastNoteTick = in.getLong("music_note_tick").orElse(-1L);
        String last = in.getStringOr("music_note", "");
        lastNotes = last.isEmpty() ? new int[0] : Arrays.stream(last.split(",")).mapToInt(Integer::parseInt).toArray();
    }

    public void save(ValueOutput out) {
        if (musician != null) out.putString("music_musician", musician.toString());
        if (voice != null) out.putString("music_voice", voice);
        if (playing()) {
            out.putLong("music_start", startTick);
            List<String> steps = new ArrayList<>();
            for (long[] s : song) steps.add(String.join(",", Arrays.stream(s).mapToObj(Long::toString).toList()));
            out.putString("music_song", String.join(";", steps));
        }
        if (lastNoteTick >= 0) {
            out.putLong("music_note_tick", lastNoteTick);
            out.putString("music_note", String.join(",", Arrays.stream(lastNotes).mapToObj(Integer::toString).toList()));
        }
    }

    /** The block where the player already plays another instrument, or null. */
    public static @Nullable Object playingElsewhere(Level level, BlockPos pos, JsonContainer.Music music, Player player) {
        Spot spot = PLAYING.get(player.getUUID());
        if (spot == null || spot.level() == level && spot.pos().equals(pos)) return null;
        if (spot.level().getBlockEntity(spot.pos()) instanceof AnimatedTileEntity te && te.music() != null
                && te.music().playing() && player.getUUID().equals(te.music().musician)) return spot.pos();
        PLAYING.remove(player.getUUID(), spot);
        return null;
    }

    /** The model position (pixels) of the key for a note, or null when the model has none. */
    public static float @Nullable [] keyPos(BBModel model, int note) {
        BBModelParts.ElementBase key = model == null ? null : keys(model).get(note);
        return key == null ? null : new float[]{key.origin.x, key.origin.y, key.origin.z};
    }

    /** The notes the model has keys for. */
    public static java.util.Set<Integer> keyNotes(BBModel model) {
        return model == null ? java.util.Set.of() : keys(model).keySet();
    }

    private void stop() {
        if (musician != null) PLAYING.remove(musician);
        startTick = -1;
        song.clear();
    }

    private void sound(BlockPos pos, int note, long now) {
        pressedAt.put(note, now);
        if (sink != null && voice != null) sink.play(pos, voice, (float) Math.pow(2, (note - 66) / 12.0));
        if (onNote != null) onNote.accept(pos, "note");
    }

    private static Map<Integer, BBModelParts.ElementBase> keys(BBModel model) {
        synchronized (KEYS) {
            return KEYS.computeIfAbsent(model, m -> {
                Map<Integer, BBModelParts.ElementBase> keys = new HashMap<>();
                for (BBModelParts.ElementBase g : m.outlinerFlatList)
                    if (g.name != null && g.name.startsWith("key_"))
                        try { keys.put(Integer.parseInt(g.name.substring(4)), g); } catch (NumberFormatException e) { }
                return keys;
            });
        }
    }

    /** Song steps as [tick, note, note...], in time order. */
    private static List<long[]> steps(JsonElement song) {
        List<long[]> steps = new ArrayList<>();
        if (!song.isJsonArray()) return steps;
        for (JsonElement step : song.getAsJsonArray()) {
            if (!step.isJsonArray() || step.getAsJsonArray().size() < 2) continue;
            var a = step.getAsJsonArray();
            long[] s = new long[a.size()];
            s[0] = Math.round(a.get(0).getAsDouble() * 20);
            for (int i = 1; i < s.length; i++) s[i] = a.get(i).getAsInt();
            steps.add(s);
        }
        steps.sort((x, y) -> Long.compare(x[0], y[0]));
        return steps;
    }

    private static int[] notes(JsonElement note) {
        if (note.isJsonArray()) {
            int[] out = new int[note.getAsJsonArray().size()];
            for (int i = 0; i < out.length; i++) out[i] = note.getAsJsonArray().get(i).getAsInt();
            return out;
        }
        return note.isJsonPrimitive() ? new int[]{note.getAsInt()} : new int[0];
    }
}
