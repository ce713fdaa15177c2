/*
 * Runs at the end of every client tick (the sneak is read at its start) and keeps two static flags
 * that reset whenever the local player is missing or awake, so each nap gets one facing turn and at
 * most one stop request.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.common.entities.DecoSleepEntity;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.InBedChatScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;

/**
 * Client half of napping: turn the napping player to face along the bed (first tick only), close the in-bed
 * chat screen, and on sneak send a STOP_SLEEPING packet to the server.
 */
public final class NapControls {
    /**
     * Keeps STOP_SLEEPING from being resent every tick while sneak stays held; it is cleared only
     * once the player is no longer sleeping.
     */
    private static boolean asked;
    private static boolean faced;    // only on the first tick, after that the player is free to look around

    private NapControls() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(NapControls::tick);
        // The sneak is read as the tick starts: the game then opens the in-bed chat for a sleeper, and opening a
        // screen lets go of every key, so at the tick's end a held sneak reads as up.
        ClientTickEvents.START_CLIENT_TICK.register(NapControls::askToGetUp);
    }

    private static void askToGetUp(final Minecraft mc) {
        LocalPlayer player = mc.player;
        // Only while no screen is open.
        if (!asked && player != null && player.isSleeping() && DecoSleepEntity.isNapping(player)
                && mc.gui.screen() == null && mc.options.keyShift.isDown()) {
            player.connection.send(new ServerboundPlayerCommandPacket(
                    player, ServerboundPlayerCommandPacket.Action.STOP_SLEEPING));
            asked = true;
        }
    }

    private static void tick(final Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null || !player.isSleeping()) {
            asked = false;
            faced = false;
            return;
        }
        if (!DecoSleepEntity.isNapping(player)) return;    // not a nap: left to vanilla
        final Direction facing = DecoSleepEntity.bedFacing(player);
        if (!faced && facing != null) {
            // Body, head and previous-tick rotations all set, so the turn does not interpolate.
            final float yaw = facing.toYRot() - 180.0F;
            player.setYRot(yaw);
            player.setYHeadRot(yaw);
            player.setXRot(0.0F);
            player.yRotO = yaw;
            player.yHeadRotO = yaw;
            player.xRotO = 0.0F;
            faced = true;
        }
        // Checked on every napping tick, so the in-bed chat screen is closed again whenever it
        // reopens.
        if (mc.gui.screen() instanceof InBedChatScreen) mc.gui.setScreen(null);
    }
}
