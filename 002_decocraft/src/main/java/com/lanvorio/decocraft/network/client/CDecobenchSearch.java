/*
 * Defines the client-to-server packet that carries the Decobench search text. The handler runs on
 * the server and looks for a DecobenchScreenHandler as the player's open menu. If it finds one it
 * passes the text to search, and with any other menu the text is discarded.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecobenchScreenHandler;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

public record CDecobenchSearch(String searchText) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CDecobenchSearch> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("decocraft", "decobench_search"));

    /**
     * STRING_UTF8 writes the text's byte length before the text and limits it to the codec's
     * default maximum, so an empty search is sent as just a zero length.
     */
    public static final StreamCodec<ByteBuf, CDecobenchSearch> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CDecobenchSearch::searchText,
            CDecobenchSearch::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CDecobenchSearch message, ServerPlayNetworking.Context context) {
        context.server().execute(() -> {
            ServerPlayer player = context.player();
            if (player == null) return;
            AbstractContainerMenu screenHandler = player.containerMenu;

            // Search text that arrives after the player has left the Decobench menu is ignored.
            if (!(screenHandler instanceof DecobenchScreenHandler decobench)) return;

            decobench.search(message.searchText);
        });

    }
}
