/*
 * Tells clients to drop the underlay at one position; the only field is the position, encoded with
 * BlockPos's own stream codec.
 */
package com.lanvorio.decocraft.network.server;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SSyncUnderlayRemove(BlockPos pos) implements CustomPacketPayload {

    public static final Type<SSyncUnderlayRemove> TYPE = new Type<>(Identifier.fromNamespaceAndPath("decocraft", "sync_underlay_remove"));
    public static final StreamCodec<FriendlyByteBuf, SSyncUnderlayRemove> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            SSyncUnderlayRemove::pos,
            SSyncUnderlayRemove::new
    );

    /**
     * Equivalent to calling the constructor directly; breakUnderlay in ServerEvents uses the
     * constructor instead.
     */
    public static SSyncUnderlayRemove createPacket(BlockPos pos) {
        return new SSyncUnderlayRemove(pos);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
