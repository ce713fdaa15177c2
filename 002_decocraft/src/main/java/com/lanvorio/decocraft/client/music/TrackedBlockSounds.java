/*
 * Block sounds the server sends (SBlockSound) together with the block and the animation they
 * belong to. Each plays once at the block and stops itself as soon as the block there is no longer
 * that block or, for a sound sent with an animation, the block entity has left that animation (the
 * running one, else the entry's default, as the server reads it). clear stops every tracked sound
 * when the level is left.
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

public final class TrackedBlockSounds {
    private static final List<Tracked> PLAYING = new ArrayList<>();

    private TrackedBlockSounds() {
    }

    public static void play(BlockPos pos, String soundEventId, float volume, float pitch, int blockRawId, String animation) {
        Identifier id = Identifier.tryParse(soundEventId);
        if (id == null) return;
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        // forget the ones that have finished
        PLAYING.removeIf(t -> t.isStopped() || !sounds.isActive(t));
        Tracked sound = new Tracked(SoundEvent.createVariableRangeEvent(id), pos.immutable(), volume, pitch, blockRawId, animation);
        PLAYING.add(sound);
        sounds.play(sound);
    }

    public static void clear() {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        for (Tracked sound : PLAYING) sounds.stop(sound);
        PLAYING.clear();
    }

    private static final class Tracked extends AbstractTickableSoundInstance {
        private final BlockPos pos;
        private final int block;
        private final String animation;

        Tracked(SoundEvent event, BlockPos pos, float volume, float pitch, int block, String animation) {
            super(event, SoundSource.BLOCKS, SoundInstance.createUnseededRandom());
            this.pos = pos;
            this.block = block;
            this.animation = animation;
            this.volume = volume;
            this.pitch = pitch;
            this.x = pos.getX() + 0.5;
            this.y = pos.getY() + 0.5;
            this.z = pos.getZ() + 0.5;
        }

        @Override
        public void tick() {
            if (!still()) stop();
        }

        /** Whether the block, and the animation when one was sent, are still the ones the sound belongs to. */
        boolean still() {
            Level level = Minecraft.getInstance().level;
            if (level == null || BuiltInRegistries.BLOCK.getId(level.getBlockState(pos).getBlock()) != block) return false;
            if (animation.isEmpty() || !(level.getBlockEntity(pos) instanceof AnimatedTileEntity te)) return true;
            String now = te.getAnimationName() != null ? te.getAnimationName()
                    : te.getMeta() != null ? te.getMeta().default_animation : null;
            return animation.equals(now);
        }
    }
}
