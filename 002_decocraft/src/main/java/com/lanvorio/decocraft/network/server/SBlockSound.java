/*
 * Server-to-client payload carrying a sound to play at a block position, plus a block number and
 * an animation name. The codec writes the six fields in a fixed order and reads them back in that
 * same order to rebuild the record.
 */
package com.lanvorio.decocraft.network.server;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SBlockSound(BlockPos pos, String sound, float volume, float pitch, int block, String animation) implements CustomPacketPayload {

    public static final Type<SBlockSound> TYPE = new Type<>(Identifier.fromNamespaceAndPath("decocraft", "block_sound"));
    /**
     * Field order on the wire must match the read order below exactly, because reordering one side
     * shifts every later field. The block value goes out as a VarInt, so small numbers take a
     * single byte.
     */
    public static final StreamCodec<FriendlyByteBuf, SBlockSound> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeBlockPos(payload.pos);
                buf.writeUtf(payload.sound);
                buf.writeFloat(payload.volume);
                buf.writeFloat(payload.pitch);
                buf.writeVarInt(payload.block);
                buf.writeUtf(payload.animation);
            },
            buf -> new SBlockSound(
                    buf.readBlockPos(),
                    buf.readUtf(),
                    buf.readFloat(),
                    buf.readFloat(),
                    buf.readVarInt(),
                    buf.readUtf()
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
