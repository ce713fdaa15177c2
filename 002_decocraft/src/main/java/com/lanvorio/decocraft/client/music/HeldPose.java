/*
 * Instruments carried while played (entries whose music has a "held" model), from the carrier list
 * MusicPlayer keeps on the client (instrument position -> musician). instrument gives the one an
 * entity carries, carrier the player carrying the one at a position, and carriedBone the node of
 * the block's model to hide while it is carried, since the held model is drawn on the player.
 * Choice the tree left open: the hidden node is the block model's node named like the held model.
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.music.MusicPlayer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public final class HeldPose {
    private HeldPose() {
    }

    public static @Nullable AnimatedTileEntity instrument(LivingEntity entity) {
        for (Map.Entry<BlockPos, UUID> e : MusicPlayer.CARRIED.entrySet())
            if (e.getValue().equals(entity.getUUID()) && entity.level().getBlockEntity(e.getKey()) instanceof AnimatedTileEntity te
                    && held(te) != null) return te;
        return null;
    }

    public static @Nullable LivingEntity carrier(@Nullable Level level, BlockPos pos) {
        UUID musician = MusicPlayer.CARRIED.get(pos);
        return level == null || musician == null ? null : level.getPlayerByUUID(musician);
    }

    public static @Nullable String carriedBone(AnimatedTileEntity te) {
        JsonContainer.Held held = held(te);
        return held != null && MusicPlayer.CARRIED.containsKey(te.getBlockPos()) ? held.model : null;
    }

    private static JsonContainer.@Nullable Held held(AnimatedTileEntity te) {
        return te.getMeta() != null && te.getMeta().music != null ? te.getMeta().music.held : null;
    }
}
