/*
 * Collects block sound requests during a tick and, once the server tick ends, sends each one as a
 * packet to the players tracking that block who are within hearing range. play only appends to a
 * static list. register must run once so that flush runs at every tick end and the list is emptied
 * when the server stops, which keeps a level from one server out of the next. Each packet also
 * carries the block's registry id and its animation, both read when the packet is sent rather than
 * when the sound is queued.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.network.server.SBlockSound;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;

/**
 * Queues block sounds and sends them, with the block and its current animation, to nearby players at the end of the server tick.
 */
public final class BlockSounds {

    private BlockSounds() {}

    /**
     * One queued sound. The position is stored immutable, so a mutable position that the caller
     * reuses cannot move it before flush.
     */
    private record Pending(ServerLevel level, BlockPos pos, SoundEvent event, float volume, float pitch) {}

    private static final List<Pending> PENDING = new ArrayList<>();

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> flush());
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> PENDING.clear());
    }

    /** Queues a positional sound; it is sent at the end of the server tick. */
    public static void play(ServerLevel level, BlockPos pos, SoundEvent event, float volume, float pitch) {
        PENDING.add(new Pending(level, pos.immutable(), event, volume, pitch));
    }

    private static void flush() {
        if (PENDING.isEmpty()) return;

        for (Pending p : PENDING) {
            Block block = p.level.getBlockState(p.pos).getBlock();
            // the running animation, else the deco's default animation, else none
            String animation = "";
            if (p.level.getBlockEntity(p.pos) instanceof AnimatedTileEntity te) {
                animation = te.getAnimationName() != null ? te.getAnimationName() :
                        (te.getMeta() != null && te.getMeta().default_animation != null ? te.getMeta().default_animation : "");
            }
            final SBlockSound packet = new SBlockSound(p.pos, p.event.location().toString(), p.volume, p.pitch,
                    BuiltInRegistries.BLOCK.getId(block), animation);

            // only tracking players within the sound's range of the block center
            final double range = p.event.getRange(p.volume);
            for (ServerPlayer player : PlayerLookup.tracking(p.level, p.pos)) {
                // Squared distances are compared so no square root is needed. If getRange gives
                // 16, a player 15.9 blocks from the block's center gets the packet and one exactly
                // 16 blocks away does not.
                if (player.distanceToSqr(p.pos.getX() + 0.5, p.pos.getY() + 0.5, p.pos.getZ() + 0.5) < range * range) {
                    ServerPlayNetworking.send(player, packet);
                }
            }
        }
        // The list is cleared only after every entry is sent. Adding to it from inside the loop
        // above would break the iteration.
        PENDING.clear();
    }
}
