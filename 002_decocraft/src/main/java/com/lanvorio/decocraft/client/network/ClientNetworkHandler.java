/*
 * Registers the client's receivers for the server payloads and forwards each payload's fields to
 * the matching client-side handler. Every receiver hands its work to the client through
 * context.client().execute instead of acting inside the receiver itself; underlay syncs go to
 * ClientPacketHandler, block sounds to TrackedBlockSounds, and the server's mod list to
 * ModVersionCheck. sendToServer is the outgoing path for any payload type.
 */
package com.lanvorio.decocraft.client.network;

import com.lanvorio.decocraft.client.ModVersionCheck;
import com.lanvorio.decocraft.client.music.TrackedBlockSounds;
import com.lanvorio.decocraft.network.server.SBlockSound;
import com.lanvorio.decocraft.network.server.SModVersions;
import com.lanvorio.decocraft.network.server.SSyncAllUnderlays;
import com.lanvorio.decocraft.network.server.SSyncUnderlayAdd;
import com.lanvorio.decocraft.network.server.SSyncUnderlayRemove;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientNetworkHandler {

    /**
     * Must run before the server sends any of these payloads, or they arrive with no receiver.
     */
    public static void registerClientPackets() {
        ClientPlayNetworking.registerGlobalReceiver(SSyncUnderlayAdd.TYPE, ClientNetworkHandler::handleSyncUnderlayAdd);
        ClientPlayNetworking.registerGlobalReceiver(SSyncUnderlayRemove.TYPE, ClientNetworkHandler::handleSyncUnderlayRemove);
        ClientPlayNetworking.registerGlobalReceiver(SSyncAllUnderlays.TYPE, ClientNetworkHandler::handleSyncAllUnderlays);
        ClientPlayNetworking.registerGlobalReceiver(SBlockSound.TYPE, ClientNetworkHandler::handleBlockSound);
        // The server's mod list is compared on the client with ModVersionCheck.compare.
        ClientPlayNetworking.registerGlobalReceiver(SModVersions.TYPE, (SModVersions payload, ClientPlayNetworking.Context context) -> context.client().execute(() -> ModVersionCheck.compare(payload.mods())));
    }

    private static void handleBlockSound(SBlockSound payload, ClientPlayNetworking.Context context) {
        // All six sound fields, including the block and animation, go to TrackedBlockSounds.play
        // unchanged.
        context.client().execute(
                () -> TrackedBlockSounds.play(payload.pos(), payload.sound(), payload.volume(), payload.pitch(), payload.block(), payload.animation()));
    }

    private static void handleSyncUnderlayAdd(SSyncUnderlayAdd payload, ClientPlayNetworking.Context context) {
        context.client().execute(() -> ClientPacketHandler.handleSyncUnderlayAdd(payload.pos(), payload.modelId(), payload.materialId(), payload.facing(), payload.animation()));
    }

    private static void handleSyncUnderlayRemove(SSyncUnderlayRemove payload, ClientPlayNetworking.Context context) {
        context.client().execute(() -> ClientPacketHandler.handleSyncUnderlayRemove(payload.pos()));
    }

    private static void handleSyncAllUnderlays(SSyncAllUnderlays payload, ClientPlayNetworking.Context context) {
        context.client().execute(() -> ClientPacketHandler.handleSyncAllUnderlays(payload.underlays()));
    }

    /**
     * Thin wrapper so callers send any custom payload without touching the Fabric API directly.
     */
    public static <T extends CustomPacketPayload> void sendToServer(T payload) {
        ClientPlayNetworking.send(payload);
    }
}
