/*
 * Defines an empty client-to-server packet that asks the server to use an underlay for the sender.
 * After the player checks, the handler passes the sender's ServerLevel and the player to
 * UnderlayUse.use. Nothing else is read from the packet.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.underlay.UnderlayUse;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sent by the client to use an underlay; the server handles the use for the
 * sending player. Spectators are ignored.
 */
public record CUseUnderlay() implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CUseUnderlay> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("decocraft", "use_underlay"));

    /**
     * Decodes without reading any bytes and always yields this one instance.
     */
    public static final StreamCodec<ByteBuf, CUseUnderlay> STREAM_CODEC =
            StreamCodec.unit(new CUseUnderlay());

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CUseUnderlay message, ServerPlayNetworking.Context context) {
        context.server().execute(() -> {
            ServerPlayer player = context.player();
            // These are the same guards as for breaking an underlay. A missing player, a
            // spectator, or a level that is not a server level ends the handling before
            // UnderlayUse is called.
            if (player == null || player.isSpectator() || !(player.level() instanceof ServerLevel level)) return;

            UnderlayUse.use(level, player);
        });
    }
}
