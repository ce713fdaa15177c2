/*
 * A block's constant state sound: entries with state_sounds name a looping sound per animation. The
 * block entity asks every client tick with the sound its current animation wants (null for none).
 * The same sound leaves the loop playing (one the sound manager dropped, as it drops all on leaving
 * the level, starts again); another one stops it and starts the new one. A loop also
 * stops itself once the block entity there no longer wants its sound (animation moved on, block
 * gone, level left), so a broken block falls silent though nobody asks any more.
 * Choices the tree left open: the blocks category, volume 1.
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public final class StateSounds {
    private static final Map<BlockPos, BlockLoop> PLAYING = new HashMap<>();

    private StateSounds() {
    }

    public static void want(BlockPos pos, @Nullable String sound) {
        BlockLoop playing = PLAYING.get(pos);
        if (playing != null && !playing.isStopped() && Minecraft.getInstance().getSoundManager().isActive(playing) && playing.sound.equals(sound)) return;
        if (playing != null) {
            Minecraft.getInstance().getSoundManager().stop(playing);
            PLAYING.remove(pos);
        }
        if (sound == null || sound.isEmpty()) return;
        BlockPos at = pos.immutable();
        BlockLoop loop = BlockLoop.start(at, sound, SoundSource.BLOCKS, 1f, () -> wants(at, sound));
        if (loop != null) PLAYING.put(at, loop);
    }

    private static boolean wants(BlockPos pos, String sound) {
        Level level = Minecraft.getInstance().level;
        return level != null && level.getBlockEntity(pos) instanceof AnimatedTileEntity te && !te.isRemoved()
                && sound.equals(te.stateSound());
    }
}
