// Stand-in for Minecraft's JukeboxSongPlayer: plays one song at a block and counts its ticks; the sound itself is not played here.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxSongPlayer {
    private final Runnable onSongChanged;
    private final BlockPos pos;
    private Holder<JukeboxSong> song;
    private long ticksSinceSongStarted;

    public JukeboxSongPlayer(Runnable onSongChanged, BlockPos pos) {
        this.onSongChanged = onSongChanged;
        this.pos = pos;
    }

    public boolean isPlaying() {
        return song != null && ticksSinceSongStarted <= song.value().lengthInTicks();
    }

    public Holder<JukeboxSong> getSong() {
        return song;
    }

    public long getTicksSinceSongStarted() {
        return ticksSinceSongStarted;
    }

    public void setSongWithoutPlaying(Holder<JukeboxSong> song, long ticks) {
        this.song = song;
        this.ticksSinceSongStarted = ticks;
    }

    public void play(LevelAccessor level, Holder<JukeboxSong> song) {
        this.song = song;
        this.ticksSinceSongStarted = 0L;
        onSongChanged.run();
    }

    public void stop(LevelAccessor level, BlockState state) {
        if (song != null) {
            song = null;
            ticksSinceSongStarted = 0L;
            onSongChanged.run();
        }
    }

    /**
     * Minecraft's player also sends game events and note particles at intervals while a song
     * plays; this stub only counts ticks.
     */
    public void tick(LevelAccessor level, BlockState state) {
        if (song == null) return;
        if (ticksSinceSongStarted >= song.value().lengthInTicks()) {
            stop(level, state);
        } else {
            ticksSinceSongStarted++;
        }
    }
}
