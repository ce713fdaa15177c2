// Stand-in for Minecraft's SoundManager: plays and stops sound instances (no audio here, so nothing is ever active).
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    public void play(SoundInstance sound) {
    }

    public void stop(SoundInstance sound) {
    }

    public boolean isActive(SoundInstance sound) {
        return false;
    }
}
