/*
 * Sets up the mod's common and server side when the game loads. The Module classes register
 * content first, then creative tabs, server packets and block sounds. After that it hooks the
 * server's join, level-change, respawn, chunk-load and disconnect events. On join, on level change
 * and on respawn the player gets every underlay of their current level in one packet, and on join
 * also the mod version data if their client accepts that payload. On disconnect, state kept per
 * player UUID by ChainItem and DecoSleepEvents is dropped, so nothing is kept for players who have
 * left.
 */
package com.lanvorio.decocraft;

import com.mojang.logging.LogUtils;
import com.lanvorio.decocraft.common.BlockSounds;
import com.lanvorio.decocraft.common.DecoSleepEvents;
import com.lanvorio.decocraft.common.DecoVersionData;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleEntities;
import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.common.ModuleScreenHandlers;
import com.lanvorio.decocraft.common.ModuleSounds;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.RoofRain;
import com.lanvorio.decocraft.common.groups.GroupSelector;
import com.lanvorio.decocraft.common.items.ChainItem;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.server.SSyncAllUnderlays;
import com.lanvorio.decocraft.server.ServerEvents;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

public class Decocraft implements ModInitializer {
    public static final Logger LOGGER = LogUtils.getLogger();

    public static final boolean GIVE_GUIDEBOOK = false;

    @Override
    public void onInitialize() {
        // Content registries are filled here, before creative tabs, packets and block sounds are
        // set up later in this method.
        ModuleBlocks.initialize();
        ModuleItems.initialize();
        ModuleEntities.initialize();
        ModuleTileEntities.initialize();
        ModuleSounds.initialize();
        ModuleScreenHandlers.initialize();

        GroupSelector.registerCreativeTabs();

        DecocraftPacketHandler.registerServerPackets();

        BlockSounds.register();

        // Runs on the server thread for each joining player; the version data is per level, read
        // from the level the player joins into.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            ServerPlayer player = handler.getPlayer();
            ServerLevel world = player.level();
            DecoVersionData versionData = DecoVersionData.get(world);

            if (versionData.needsUpgradeWarning()) {
                versionData.setVersion("4.0.0");
            }

            if (versionData.needsUpgradeWarning()) {
                boolean hasGuide = false;
                for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                    if (player.getInventory().getItem(i).is(ModuleItems.GUIDE_BOOK)) {
                        hasGuide = true;
                        break;
                    }
                }
            }

            // Underlays go out on every join, so a client always starts from the server's full set
            // for this level.
            syncUnderlays(player, world);

            // canSend is true only when the client has declared it can receive SModVersions, so
            // clients without that receiver are never sent the payload.
            if (net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(player, com.lanvorio.decocraft.network.server.SModVersions.TYPE)) {
                com.lanvorio.decocraft.network.DecocraftPacketHandler.sendToPlayer(
                        com.lanvorio.decocraft.network.server.SModVersions.local(), player);
            }
        });

        // Re-sync underlays when a player changes level, or respawns (maybe into another level).
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((player, from, to) ->
                syncUnderlays(player, to));
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) ->
                syncUnderlays(newPlayer, newPlayer.level()));

        DecoSleepEvents.register();

        ServerEvents.register();

        // The generated flag is true for freshly generated chunks, so RoofRain only sees chunks
        // loaded back from storage.
        ServerChunkEvents.CHUNK_LOAD.register((level, chunk, generated) -> {
            if (!generated) RoofRain.onChunkLoad(level, chunk);
        });

        // Clears per-player entries keyed by UUID; without this, pending chain and sleep state
        // would outlive the connection.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            java.util.UUID id = handler.getPlayer().getUUID();
            ChainItem.clearPendingForPlayer(id);
            DecoSleepEvents.clearForPlayer(id);
        });
    }

    /**
     * Builds an identifier in the decocraft namespace, e.g. getResource("chair") gives
     * decocraft:chair.
     */
    public static Identifier getResource(String name) {
        return Identifier.fromNamespaceAndPath("decocraft", name);
    }

    /**
     * Sends the level's whole underlay map as one packet rather than changes, so the client can
     * replace whatever it held before.
     */
    private static void syncUnderlays(ServerPlayer player, ServerLevel world) {
        java.util.Map<net.minecraft.core.BlockPos, UnderlayData> underlays =
                UnderlayManager.get(world).getAllUnderlays();
        DecocraftPacketHandler.sendToPlayer(SSyncAllUnderlays.createPacket(underlays), player);
    }
}
