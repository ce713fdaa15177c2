/*
 * Defines the client-to-server packet that triggers crafting in the player's open Decobench menu.
 * The handler runs on the server and checks that the current container menu is a
 * DecobenchScreenHandler. It then passes the decoded int to craft, and if any other menu is open
 * the packet does nothing.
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

public record CDecobenchCraft(int craft) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CDecobenchCraft> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("decocraft", "decobench_craft"));

    /**
     * The int is sent as four fixed bytes and reaches craft with no range check in this class.
     */
    public static final StreamCodec<ByteBuf, CDecobenchCraft> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, CDecobenchCraft::craft,
            CDecobenchCraft::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CDecobenchCraft message, ServerPlayNetworking.Context context) {
        context.server().execute(() -> {
            ServerPlayer player = context.player();
            if (player == null) return;
            AbstractContainerMenu screenHandler = player.containerMenu;

            // The menu is read when the packet is handled, so crafting applies to whichever
            // Decobench the player has open at that moment.
            if (!(screenHandler instanceof DecobenchScreenHandler decobench)) return;

            decobench.craft(message.craft);
        });

    }
}
