// Stand-in for Minecraft's AbstractSoundInstance: a sound event with its volume, pitch, place and looping.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x, y, z;
    protected boolean looping;
    protected final net.minecraft.resources.Identifier location;

    /**
     * The source and random are ignored in this stub; the game's class keeps both, and getSource
     * returns the kept source.
     */
    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this.location = event.location();
    }

    public net.minecraft.resources.Identifier getLocation() { return location; }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public boolean isLooping() { return looping; }
}
