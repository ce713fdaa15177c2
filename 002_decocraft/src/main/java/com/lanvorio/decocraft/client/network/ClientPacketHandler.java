/*
 * Applies the server's underlay syncs to the client's UnderlayManager for the current level; all
 * three run on the client thread (ClientNetworkHandler hops there first) and do nothing while no
 * level is loaded. An add replaces whatever lay at the position and tells WorldParticles about the
 * swap, so a brush repaint bursts on every client. The full sync replaces the client's whole set,
 * as the server sends it on join and level change.
 */
package com.lanvorio.decocraft.client.network;

import com.lanvorio.decocraft.client.particles.WorldParticles;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;

import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class ClientPacketHandler {
    private ClientPacketHandler() {}

    public static void handleSyncUnderlayAdd(BlockPos pos, String modelId, String materialId, Direction facing, String animation) {
        UnderlayManager manager = manager();
        if (manager == null) return;
        UnderlayData now = new UnderlayData(modelId, materialId, facing, animation);
        UnderlayData previous = manager.setUnderlay(pos, now);
        WorldParticles.onUnderlayChanged(pos, previous, now);
    }

    public static void handleSyncUnderlayRemove(BlockPos pos) {
        UnderlayManager manager = manager();
        if (manager != null) manager.removeUnderlay(pos);
    }

    public static void handleSyncAllUnderlays(Map<BlockPos, UnderlayData> underlays) {
        UnderlayManager manager = manager();
        if (manager == null) return;
        for (BlockPos pos : List.copyOf(manager.getAllUnderlays().keySet())) manager.removeUnderlay(pos);
        underlays.forEach(manager::setUnderlay);
    }

    private static @Nullable UnderlayManager manager() {
        Minecraft client = Minecraft.getInstance();
        return client.level != null ? UnderlayManager.get(client.level) : null;
    }
}
