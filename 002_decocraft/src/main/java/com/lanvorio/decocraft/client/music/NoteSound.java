/*
 * Sounds one note of an instrument: the instrument's voice (a sound name; without a namespace a
 * decocraft sound), pitched, played once at the block.
 * Choices the tree left open: the records category (as note blocks), volume 1.
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.common.blocks.DecocraftBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public final class NoteSound {
    private NoteSound() {
    }

    public static void play(BlockPos pos, String voice, float pitch) {
        SoundEvent event = DecocraftBlock.soundEvent(voice);
        if (event == null) return;
        Minecraft.getInstance().getSoundManager().play(
                new SimpleSoundInstance(event, SoundSource.RECORDS, 1f, pitch, SoundInstance.createUnseededRandom(), pos));
    }
}
