/*
 * A tick listener and an attack-block listener share one guard flag. The tick clears the flag once
 * attack is released and then advances UnderlayBreaking. The attack listener cancels the block
 * attack while the flag is set or whenever an underlay is targeted. requestUse and requestBreak
 * send packets built with no arguments.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.common.underlay.UnderlayTargeting;
import com.lanvorio.decocraft.network.client.CBreakUnderlay;
import com.lanvorio.decocraft.network.client.CUseUnderlay;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;

/**
 * Underlay click interception. Breaking goes through {@link UnderlayBreaking}: {@link AttackBlockCallback}
 * starts it on the targeted underlay instead of the block, and {@link ClientTickEvents} ticks it. Use is a
 * one-shot packet per request.
 */
@Environment(EnvType.CLIENT)
public final class UnderlayClicks {
    /**
     * Set by {@link #requestBreak()}, cleared when the attack key is released. While set, a held attack key
     * does not start breaking another underlay.
     */
    private static boolean holdingAfterBreak;

    private UnderlayClicks() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The flag is cleared before UnderlayBreaking.tick, so breaking sees the released key
            // on that same tick.
            if (holdingAfterBreak && !client.options.keyAttack.isDown()) {
                holdingAfterBreak = false;
            }
            UnderlayBreaking.tick(client);
        });

        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) -> {
            // Server-side calls and spectators pass through unchanged to normal block handling.
            if (!level.isClientSide() || player.isSpectator()) return InteractionResult.PASS;
            // While the guard holds, the attack neither starts another underlay break nor reaches
            // the block behind it.
            if (holdingAfterBreak && Minecraft.getInstance().options.keyAttack.isDown()) {
                return InteractionResult.FAIL;
            }
            final BlockPos underlay = UnderlayTargeting.pick(level, player);
            // A null pick means no underlay is targeted, so the block attack goes ahead as normal.
            if (underlay == null) return InteractionResult.PASS;
            UnderlayBreaking.start(underlay);
            // Consume the attack so the block itself is not broken.
            return InteractionResult.FAIL;
        });
    }

    /** Ask the server to use the targeted underlay. */
    public static void requestUse() {
        ClientPlayNetworking.send(new CUseUnderlay());
    }

    /**
     * Ask the server to break the targeted underlay. Also arms
     * {@linkplain #holdingAfterBreak the held-attack guard}.
     */
    public static void requestBreak() {
        ClientPlayNetworking.send(new CBreakUnderlay());
        // The guard is armed only after the packet has been sent, and it stays armed until attack
        // is released.
        holdingAfterBreak = true;
    }
}
