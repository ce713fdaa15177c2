/*
 * A looping sound at a block that plays for as long as its block still wants it. The sound manager
 * ticks it while it plays; each tick it asks its check, and once the answer is no (the block was
 * broken or changed, its animation moved on, the level was left) it stops itself. Shared by the
 * ambient, state and dance-track sounds.
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.common.blocks.DecocraftBlock;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

import org.jspecify.annotations.Nullable;

final class BlockLoop extends AbstractTickableSoundInstance {
    /** The sound name the block asked for. */
    final String sound;
    private final BooleanSupplier wanted;

    private BlockLoop(SoundEvent event, String sound, SoundSource source, BlockPos pos, float volume, BooleanSupplier wanted) {
        super(event, source, SoundInstance.createUnseededRandom());
        this.sound = sound;
        this.wanted = wanted;
        this.looping = true;
        this.volume = volume;
        this.x = pos.getX() + 0.5;
        this.y = pos.getY() + 0.5;
        this.z = pos.getZ() + 0.5;
    }

    /** Starts the named sound looping at the block; null when the name is no sound. */
    static @Nullable BlockLoop start(BlockPos pos, String sound, SoundSource source, float volume, BooleanSupplier wanted) {
        SoundEvent event = DecocraftBlock.soundEvent(sound);
        if (event == null) return null;
        BlockLoop loop = new BlockLoop(event, sound, source, pos, volume, wanted);
        Minecraft.getInstance().getSoundManager().play(loop);
        return loop;
    }

    @Override
    public void tick() {
        if (!wanted.getAsBoolean()) stop();
    }
}
