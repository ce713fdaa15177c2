/*
 * Defines the client-to-server packet that sets the amount on the player's open Decobench menu. On
 * the server, the handler confirms that the player's current container menu is a
 * DecobenchScreenHandler and passes the decoded int to setAmount. In every other case the packet
 * is dropped.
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

public record CDecobenchAmount(int amount) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CDecobenchAmount> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("decocraft", "decobench_amount"));

    /**
     * INT writes a fixed four-byte value, so any int, including a negative one, arrives unchanged.
     */
    public static final StreamCodec<ByteBuf, CDecobenchAmount> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, CDecobenchAmount::amount,
            CDecobenchAmount::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CDecobenchAmount message, ServerPlayNetworking.Context context) {
        context.server().execute(() -> {
            ServerPlayer player = context.player();
            if (player == null) return;
            AbstractContainerMenu screenHandler = player.containerMenu;

            // A packet that arrives after the menu was closed or replaced finds a different menu
            // here and is ignored.
            if (!(screenHandler instanceof DecobenchScreenHandler decobench)) return;

            decobench.setAmount(message.amount);
        });

    }
}
