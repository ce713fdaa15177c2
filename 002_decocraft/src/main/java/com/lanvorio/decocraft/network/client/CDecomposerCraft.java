/*
 * Defines the client-to-server packet that triggers crafting in a Decomposer. Unlike the Decobench
 * packets, it requires a DecomposerScreenHandler as the player's open menu. It then passes the
 * decoded int to that menu's craft on the server, and any other menu drops the packet.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.containers.DecomposerScreenHandler;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;

public record CDecomposerCraft(int craft) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CDecomposerCraft> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("decocraft", "decomposer_craft"));

    /**
     * The craft value is sent as four fixed bytes, so any int arrives unchanged.
     */
    public static final StreamCodec<ByteBuf, CDecomposerCraft> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, CDecomposerCraft::craft,
            CDecomposerCraft::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CDecomposerCraft message, ServerPlayNetworking.Context context) {
        context.server().execute(() -> {
            ServerPlayer player = context.player();
            if (player == null) return;
            AbstractContainerMenu screenHandler = player.containerMenu;

            // A Decobench menu fails this test, so a decomposer craft request never reaches a
            // Decobench.
            if (!(screenHandler instanceof DecomposerScreenHandler decomposer)) return;

            decomposer.craft(message.craft);
        });

    }
}
