// Stand-in for Minecraft's SoundManager: the sound instances playing (no audio here); tickable ones are ticked and dropped once they stop themselves.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /** What plays now, in the order it started. */
    public final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    /** Stops every sound, as the game does when the level is left. */
    public void stop() {
        playing.clear();
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** One client tick: each tickable sound ticks; stopped ones end. One-shot sounds here never end by themselves. */
    public void tick(boolean paused) {
        for (SoundInstance sound : new ArrayList<>(playing))
            if (sound instanceof AbstractTickableSoundInstance t) {
                t.tick();
                if (t.isStopped()) playing.remove(t);
            }
    }
}
