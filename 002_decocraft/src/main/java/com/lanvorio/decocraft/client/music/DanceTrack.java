/*
 * The music track of a dance floor, keyed by the speaker block's position so it can be stopped
 * later. start plays the entry's track (a sound name; without a namespace it is a decocraft sound)
 * looping at the block, replacing one already playing there; stop ends it. The track also stops
 * itself once the block there has no running dance (broken, level left, the stop never came).
 * Choices the tree left open: looping for the dance's whole length, the records category.
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

public final class DanceTrack {
    private static final Map<BlockPos, BlockLoop> PLAYING = new HashMap<>();

    private DanceTrack() {
    }

    public static void start(BlockPos pos, String file, float volume) {
        stop(pos);
        BlockPos at = pos.immutable();
        BlockLoop loop = BlockLoop.start(at, file, SoundSource.RECORDS, volume, () -> dancing(at));
        if (loop != null) PLAYING.put(at, loop);
    }

    public static void stop(BlockPos pos) {
        BlockLoop playing = PLAYING.remove(pos);
        if (playing != null) Minecraft.getInstance().getSoundManager().stop(playing);
    }

    private static boolean dancing(BlockPos pos) {
        Level level = Minecraft.getInstance().level;
        return level != null && level.getBlockEntity(pos) instanceof AnimatedTileEntity te && !te.isRemoved()
                && te.dance() != null && te.dance().playing();
    }
}
