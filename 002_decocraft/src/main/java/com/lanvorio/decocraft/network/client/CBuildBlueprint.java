/*
 * Defines the client-to-server packet for building a blueprint. It carries the blueprint string,
 * the hand flag, the anchor position and the rotation count. The handler passes all four unchanged
 * to DecoBlueprintItem.build for the sending player, on the server's thread.
 */
package com.lanvorio.decocraft.network.client;

import com.lanvorio.decocraft.common.items.DecoBlueprintItem;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sent by the client to build a blueprint held in the main or off hand at the
 * given anchor, rotated by the given number of turns.
 */
public record CBuildBlueprint(String blueprint, boolean offhand, BlockPos anchor,
                              int turns) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CBuildBlueprint> TYPE =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("decocraft", "build_blueprint"));

    /**
     * Fields are written in this order and read back in the same order into the canonical
     * constructor, so reordering either list changes the wire format. turns is sent as a
     * variable-length int, so a small count such as 3 takes one byte, and any value from 0 to 127
     * does the same.
     */
    public static final StreamCodec<ByteBuf, CBuildBlueprint> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CBuildBlueprint::blueprint,
            ByteBufCodecs.BOOL, CBuildBlueprint::offhand,
            BlockPos.STREAM_CODEC, CBuildBlueprint::anchor,
            ByteBufCodecs.VAR_INT, CBuildBlueprint::turns,
            CBuildBlueprint::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CBuildBlueprint message, ServerPlayNetworking.Context context) {
        context.server().execute(() -> {
            ServerPlayer player = context.player();
            // Only a missing player stops the packet here, and the four values reach build exactly
            // as decoded.
            if (player == null) return;
            DecoBlueprintItem.build(player, message.offhand(), message.blueprint(),
                    message.anchor(), message.turns());
        });
    }
}
