/*
 * Lets players sleep in deco beds through the platform's sleep events, keeping per-player state by
 * UUID in three concurrent maps. rememberEntry stores where a player stood before lying down. On
 * waking in a deco bed, that position moves to a pending map, and at the next end of the server
 * tick the player is teleported back there with motion and fall distance reset. Players marked
 * through startCosmeticSleep stay asleep by day and cannot reset the time, and clearForPlayer
 * drops all three entries for a player.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.blocks.DecoBedBlock;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.util.EventResult;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

public class DecoSleepEvents {
    /**
     * player UUID -> bed position for players marked as cosmetic sleepers; being in this map is
     * what blocks the time reset.
     */
    private static final Map<UUID, BlockPos> COSMETIC_SLEEPERS     = new ConcurrentHashMap<>();
    /**
     * player UUID -> position before lying down, removed on waking.
     */
    private static final Map<UUID, Vec3>     ENTRY_POSITIONS       = new ConcurrentHashMap<>();
    /**
     * player UUID -> position to teleport back to at the end of the tick.
     */
    private static final Map<UUID, Vec3>     PENDING_WAKE_RETURN   = new ConcurrentHashMap<>();

    public static void rememberEntry(net.minecraft.world.entity.player.Player player) {
        // A later call overwrites the earlier position, so only the latest one is used.
        ENTRY_POSITIONS.put(player.getUUID(), player.position());
    }

    public static void startCosmeticSleep(net.minecraft.world.entity.player.Player player, BlockPos bedPos) {
        COSMETIC_SLEEPERS.put(player.getUUID(), bedPos);
    }

    public static boolean isCosmeticSleeping(net.minecraft.world.entity.player.Player player) {
        return COSMETIC_SLEEPERS.containsKey(player.getUUID());
    }

    public static void stopCosmeticSleep(net.minecraft.world.entity.player.Player player) {
        COSMETIC_SLEEPERS.remove(player.getUUID());
    }

    public static void clearForPlayer(UUID playerId) {
        COSMETIC_SLEEPERS.remove(playerId);
        ENTRY_POSITIONS.remove(playerId);
        PENDING_WAKE_RETURN.remove(playerId);
    }

    public static void register() {
        // Deco beds are always accepted as beds.
        EntitySleepEvents.ALLOW_BED.register((entity, sleepingPos, state, vanillaResult) -> {
            // ALLOW accepts the bed even where the vanilla check would refuse it; PASS leaves
            // other blocks to the vanilla result.
            if (state.getBlock() instanceof DecoBedBlock) return EventResult.ALLOW;
            return EventResult.PASS;
        });

        // A nap is taken by day, so the day must not end it.
        EntitySleepEvents.ALLOW_SLEEP_TIME.register((player, sleepingPos, vanillaResult) ->
                COSMETIC_SLEEPERS.containsKey(player.getUUID()) ? EventResult.ALLOW : EventResult.PASS);

        // Cosmetic sleepers don't count towards skipping the night.
        EntitySleepEvents.ALLOW_RESETTING_TIME.register(player -> {
            if (COSMETIC_SLEEPERS.containsKey(player.getUUID())) return false;
            return true;
        });

        // On waking from a deco bed, queue the return to the remembered entry position.
        EntitySleepEvents.STOP_SLEEPING.register((entity, sleepingPos) -> {
            if (entity instanceof net.minecraft.world.entity.player.Player player) {
                // Hard cleanup of DecoCraft cosmetic sleep state
                COSMETIC_SLEEPERS.remove(player.getUUID());
                // The entry position is removed whether or not the bed is a deco bed, so an old
                // position cannot send the player back after a later sleep in a vanilla bed.
                Vec3 entry = ENTRY_POSITIONS.remove(player.getUUID());
                if (entry != null && entity.level().getBlockState(sleepingPos).getBlock() instanceof DecoBedBlock) {
                    PENDING_WAKE_RETURN.put(player.getUUID(), entry); // tp at the end in the server tick
                }
            }
        });

        // Apply the pending wake-up teleports at the end of the server tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            if (PENDING_WAKE_RETURN.isEmpty()) return;
            var it = PENDING_WAKE_RETURN.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                var p = server.getPlayerList().getPlayer(e.getKey());
                if (p != null) {
                    p.teleportTo(e.getValue().x, e.getValue().y, e.getValue().z);
                    // Zeroing motion and fall distance keeps the player from carrying momentum or
                    // fall damage into the teleported position.
                    p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
                    p.fallDistance = 0;
                }
                // An entry is removed even when its player is no longer online, so a teleport is
                // never kept for a later login.
                it.remove();
            }
        });

        // No objection to sleeping, deco bed or not.
        EntitySleepEvents.ALLOW_SLEEPING.register((player, sleepingPos) -> {
            Level level = player.level();
            BlockState state = level.getBlockState(sleepingPos);
            if (state.getBlock() instanceof DecoBedBlock) return null;
            return null;
        });
        // In a deco bed the player faces opposite the bed's facing.
        EntitySleepEvents.MODIFY_SLEEPING_DIRECTION.register((entity, sleepingPos, sleepingDirection) -> {
            Level level = entity.level();
            BlockState state = level.getBlockState(sleepingPos);
            if (state.getBlock() instanceof DecoBedBlock) {
                // For example, a bed facing north makes the player face south.
                return state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
            }
            return sleepingDirection;
        });
    }
}
