/*
 * Sends a whole map of underlays, keyed by block position, in one payload. Encode writes a count
 * followed by one record per entry (position, model id, material id, facing, animation), and
 * decode rebuilds a fresh HashMap from those records. createPacket only wraps the given map, so
 * the map's contents are read when the payload is encoded, not when it is created.
 */
package com.lanvorio.decocraft.network.server;

import com.lanvorio.decocraft.common.underlay.UnderlayData;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record SSyncAllUnderlays(Map<BlockPos, UnderlayData> underlays) implements CustomPacketPayload {

    public static final Type<SSyncAllUnderlays> TYPE = new Type<>(Identifier.fromNamespaceAndPath("decocraft", "sync_all_underlays"));
    public static final StreamCodec<FriendlyByteBuf, SSyncAllUnderlays> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(FriendlyByteBuf buf, SSyncAllUnderlays data) {
            // The count is a fixed four-byte int, unlike the VarInt counts used in the other
            // payloads, and decode must read it with readInt to stay aligned.
            buf.writeInt(data.underlays.size());
            for (Map.Entry<BlockPos, UnderlayData> entry : data.underlays.entrySet()) {
                BlockPos pos = entry.getKey();
                UnderlayData underlay = entry.getValue();
                buf.writeBlockPos(pos);
                buf.writeUtf(underlay.getModelId());
                buf.writeUtf(underlay.getMaterialId());
                buf.writeEnum(underlay.getFacing());
                buf.writeUtf(underlay.getAnimation());
            }
        }

        @Override
        public SSyncAllUnderlays decode(FriendlyByteBuf buf) {
            int size = buf.readInt();
            Map<BlockPos, UnderlayData> underlays = new HashMap<>();
            for (int i = 0; i < size; i++) {
                BlockPos pos = buf.readBlockPos();
                String modelId = buf.readUtf();
                String materialId = buf.readUtf();
                Direction facing = buf.readEnum(Direction.class);
                String animation = buf.readUtf();
                // A zero count yields an empty map, and a repeated position overwrites the earlier
                // entry.
                underlays.put(pos, new UnderlayData(modelId, materialId, facing, animation));
            }
            return new SSyncAllUnderlays(underlays);
        }
    };

    public static SSyncAllUnderlays createPacket(Map<BlockPos, UnderlayData> underlays) {
        return new SSyncAllUnderlays(underlays);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
