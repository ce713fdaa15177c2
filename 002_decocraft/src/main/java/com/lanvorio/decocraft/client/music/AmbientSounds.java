/*
 * Ambient block sounds (an entry's script.ambient_sound). A block's display ticks say which sound it
 * wants; the first want starts it looping at the block and later wants of the same sound leave it
 * playing (one the sound manager dropped, as it drops all on leaving the level, starts again).
 * The loop stops itself once the block there no longer has that ambient sound (broken,
 * replaced, another level) or the player is beyond display-tick range; the next want starts it
 * again. Display ticks reach a block only now and then, so the block itself, not the want, keeps
 * the loop going.
 * Choices the tree left open: a loop rather than one-shot plays, the ambient category, volume 1,
 * the 32-block range (vanilla's display-tick reach).
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.common.blocks.DecocraftBlock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

public final class AmbientSounds {
    private static final double RANGE = 32;

    private static final Map<BlockPos, BlockLoop> PLAYING = new HashMap<>();

    private AmbientSounds() {
    }

    public static void want(BlockPos pos, String sound) {
        BlockLoop playing = PLAYING.get(pos);
        if (playing != null && !playing.isStopped() && Minecraft.getInstance().getSoundManager().isActive(playing) && playing.sound.equals(sound)) return;
        PLAYING.values().removeIf(BlockLoop::isStopped);
        // display ticks hand in a reused mutable position
        BlockPos at = pos.immutable();
        BlockLoop loop = BlockLoop.start(at, sound, SoundSource.AMBIENT, 1f, () -> wants(at, sound));
        if (loop != null) PLAYING.put(at, loop);
    }

    private static boolean wants(BlockPos pos, String sound) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || mc.player.distanceToSqr(Vec3.atCenterOf(pos)) > RANGE * RANGE) return false;
        return mc.level.getBlockState(pos).getBlock() instanceof DecocraftBlock block && block.meta != null
                && block.meta.script != null && sound.equals(block.meta.script.ambient_sound);
    }
}
