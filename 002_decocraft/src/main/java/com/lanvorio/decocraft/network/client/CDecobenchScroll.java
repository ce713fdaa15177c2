/*
 * Defines the client-to-server packet that mirrors the Decobench scroll position on the server.
 * When the player's open menu is a DecobenchScreenHandler, the handler passes the decoded float to
 * scroll on the server's thread. Any other menu, or a missing player, drops the packet.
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

public record CDecobenchScroll(float scrollOffset) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CDecobenchScroll> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("decocraft", "decobench_scroll"));

    /**
     * FLOAT sends the raw four-byte value, so the offset arrives exactly as the client computed it
     * and is not clamped here.
     */
    public static final StreamCodec<ByteBuf, CDecobenchScroll> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, CDecobenchScroll::scrollOffset,
            CDecobenchScroll::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CDecobenchScroll message, ServerPlayNetworking.Context context) {
        context.server().execute(() -> {
            ServerPlayer player = context.player();
            if (player == null) return;
            AbstractContainerMenu screenHandler = player.containerMenu;

            // The pattern match both tests the menu and binds it, so scroll is reached only on a
            // Decobench menu.
            if (!(screenHandler instanceof DecobenchScreenHandler decobench)) return;

            decobench.scroll(message.scrollOffset);
        });

    }
}
