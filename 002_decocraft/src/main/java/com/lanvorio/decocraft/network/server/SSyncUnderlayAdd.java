/*
 * Describes one underlay added at a position, flattened into five record fields so
 * StreamCodec.composite can encode and decode them in declaration order. createPacket copies those
 * fields out of an UnderlayData.
 */
package com.lanvorio.decocraft.network.server;

import com.lanvorio.decocraft.common.underlay.UnderlayData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SSyncUnderlayAdd(
        BlockPos pos,
        String modelId,
        String materialId,
        Direction facing,
        String animation
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<SSyncUnderlayAdd> TYPE = new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("decocraft", "sync_underlay_add"));

    /**
     * composite writes each component through its paired codec and getter in the listed order,
     * then passes the decoded values to the constructor in that same order, so this list must line
     * up with the record's components. Each of the three string slots uses a small inline codec
     * over writeUtf and readUtf.
     */
    public static final StreamCodec<FriendlyByteBuf, SSyncUnderlayAdd> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SSyncUnderlayAdd::pos,
            StreamCodec.of((FriendlyByteBuf buf, String str) -> buf.writeUtf(str), (FriendlyByteBuf buf) -> buf.readUtf()), SSyncUnderlayAdd::modelId,
            StreamCodec.of((FriendlyByteBuf buf, String str) -> buf.writeUtf(str), (FriendlyByteBuf buf) -> buf.readUtf()), SSyncUnderlayAdd::materialId,
            Direction.STREAM_CODEC, SSyncUnderlayAdd::facing,
            StreamCodec.of((FriendlyByteBuf buf, String str) -> buf.writeUtf(str), (FriendlyByteBuf buf) -> buf.readUtf()), SSyncUnderlayAdd::animation,
            SSyncUnderlayAdd::new
    );

    public static SSyncUnderlayAdd createPacket(BlockPos pos, UnderlayData data) {
        return new SSyncUnderlayAdd(
                pos,
                data.getModelId(),
                data.getMaterialId(),
                data.getFacing(),
                data.getAnimation()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
