/*
 * Declares the mod's play-phase network channels and connects incoming client packets to their
 * handlers. registerServerPackets first registers a payload type and stream codec for each
 * client-to-server packet. It then registers one for each server-to-client packet. Last, it adds a
 * global receiver for each client packet, which forwards to that payload's static handle method.
 * The serverbound types are registered before their receivers, so the three blocks must keep this
 * order. sendToPlayer is the outbound path and pushes a registered clientbound payload to one
 * player's connection.
 */
package com.lanvorio.decocraft.network;

import com.lanvorio.decocraft.network.client.CBreakUnderlay;
import com.lanvorio.decocraft.network.client.CBuildBlueprint;
import com.lanvorio.decocraft.network.client.CDecobenchAmount;
import com.lanvorio.decocraft.network.client.CDecobenchClick;
import com.lanvorio.decocraft.network.client.CDecobenchCraft;
import com.lanvorio.decocraft.network.client.CDecobenchScroll;
import com.lanvorio.decocraft.network.client.CDecobenchSearch;
import com.lanvorio.decocraft.network.client.CDecobenchSelectTab;
import com.lanvorio.decocraft.network.client.CDecomposerCraft;
import com.lanvorio.decocraft.network.client.CUseUnderlay;
import com.lanvorio.decocraft.network.server.SBlockSound;
import com.lanvorio.decocraft.network.server.SModVersions;
import com.lanvorio.decocraft.network.server.SSyncAllUnderlays;
import com.lanvorio.decocraft.network.server.SSyncUnderlayAdd;
import com.lanvorio.decocraft.network.server.SSyncUnderlayRemove;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/*
 Server-side packet registration.
 */
public class DecocraftPacketHandler {
    // Register packets coming from client and destined to server
    public static void registerServerPackets() {
        // Each call binds a channel identifier to the codec that reads and writes that packet, and
        // the TYPE identifier must match on both ends of the connection for the packet to decode.
        // The registry rejects a TYPE that is registered twice, so this method is meant to run
        // once during startup.
        PayloadTypeRegistry.serverboundPlay().register(CDecobenchClick.TYPE, CDecobenchClick.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CDecobenchCraft.TYPE, CDecobenchCraft.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CDecobenchAmount.TYPE, CDecobenchAmount.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CDecobenchScroll.TYPE, CDecobenchScroll.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CDecobenchSearch.TYPE, CDecobenchSearch.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CDecobenchSelectTab.TYPE, CDecobenchSelectTab.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CDecomposerCraft.TYPE, CDecomposerCraft.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CBreakUnderlay.TYPE, CBreakUnderlay.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CUseUnderlay.TYPE, CUseUnderlay.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CBuildBlueprint.TYPE, CBuildBlueprint.STREAM_CODEC);

        // Register packets coming from server and destined to client
        PayloadTypeRegistry.clientboundPlay().register(SSyncUnderlayAdd.TYPE, SSyncUnderlayAdd.STREAM_CODEC);
        // The server-to-client types are registered here as well, so the server has the codecs it
        // needs to encode them in sendToPlayer.
        PayloadTypeRegistry.clientboundPlay().register(SSyncUnderlayRemove.TYPE, SSyncUnderlayRemove.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SSyncAllUnderlays.TYPE, SSyncAllUnderlays.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SBlockSound.TYPE, SBlockSound.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SModVersions.TYPE, SModVersions.STREAM_CODEC);

        // Server-side receivers
        ServerPlayNetworking.registerGlobalReceiver(CDecobenchClick.TYPE, (payload, context) -> CDecobenchClick.handle(payload, context));
        // Global receivers apply to every player's connection. Each lambda only forwards to the
        // payload's own handle, which moves the work onto the server and looks up the sending
        // player and open menu itself.
        ServerPlayNetworking.registerGlobalReceiver(CDecobenchCraft.TYPE, (payload, context) -> CDecobenchCraft.handle(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(CDecobenchAmount.TYPE, (payload, context) -> CDecobenchAmount.handle(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(CDecobenchScroll.TYPE, (payload, context) -> CDecobenchScroll.handle(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(CDecobenchSearch.TYPE, (payload, context) -> CDecobenchSearch.handle(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(CDecobenchSelectTab.TYPE, (payload, context) -> CDecobenchSelectTab.handle(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(CDecomposerCraft.TYPE, (payload, context) -> CDecomposerCraft.handle(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(CBreakUnderlay.TYPE, (payload, context) -> CBreakUnderlay.handle(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(CUseUnderlay.TYPE, (payload, context) -> CUseUnderlay.handle(payload, context));
        ServerPlayNetworking.registerGlobalReceiver(CBuildBlueprint.TYPE, (payload, context) -> CBuildBlueprint.handle(payload, context));
    }

    /**
     * This is a thin wrapper over Fabric's send to one player. The payload has to be one of the
     * clientbound types registered above, because otherwise Fabric has no codec to write it with.
     */
    public static <T extends CustomPacketPayload> void sendToPlayer(T payload, ServerPlayer player) {
        ServerPlayNetworking.send(player, payload);
    }
}
