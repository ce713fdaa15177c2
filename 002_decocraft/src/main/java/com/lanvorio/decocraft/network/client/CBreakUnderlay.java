/*
 * The packet carries no data. On receipt the handler checks the player and resolves the aimed-at
 * position with UnderlayTargeting. It then hands the level, the player, that level's
 * UnderlayManager and the position to ServerEvents.breakUnderlay.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.common.underlay.UnderlayTargeting;
import com.lanvorio.decocraft.server.ServerEvents;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sent by the client to break an underlay. The server picks the targeted
 * position itself and breaks the underlay there; spectators are ignored.
 */
public record CBreakUnderlay() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CBreakUnderlay> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("decocraft", "break_underlay"));

    /**
     * The unit codec writes zero bytes and decodes every packet to this one instance, which works
     * because a record with no components has only one value.
     */
    public static final StreamCodec<ByteBuf, CBreakUnderlay> STREAM_CODEC =
            StreamCodec.unit(new CBreakUnderlay());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CBreakUnderlay message, ServerPlayNetworking.Context context) {
        // Queues the work on the server, so the level, player and underlay state are touched from
        // the server's thread.
        context.server().execute(() -> {
            ServerPlayer player = context.player();
            // Returns early if the player is missing, is a spectator, or is not in a ServerLevel,
            // because the targeting and manager lookups below need a ServerLevel.
            if (player == null || player.isSpectator() || !(player.level() instanceof ServerLevel level)) return;

            BlockPos target = UnderlayTargeting.pick(level, player);
            // A null pick means nothing is targeted, and then the packet has no effect.
            if (target != null) {
                ServerEvents.breakUnderlay(level, player, UnderlayManager.get(level), target);
            }
        });
    }
}
