/*
 * Compares the server's modules of this mod (sent as SModVersions on join) with the ones installed
 * here, ModVersions.local(). Every module the server has and the client lacks, every module the
 * client has and the server lacks, and every module whose version differs gives one chat line to
 * the local player; matching lists say nothing. The tree shows no lang key for these lines, so
 * they are literal English like the client commands' feedback.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.common.ModVersions;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

@Environment(EnvType.CLIENT)
public final class ModVersionCheck {
    private ModVersionCheck() {}

    /** Runs on the client thread with the server's module map, keyed by mod id. */
    public static void compare(Map<String, ModVersions.Mod> serverMods) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return;
        Map<String, ModVersions.Mod> local = ModVersions.local();
        serverMods.forEach((id, server) -> {
            ModVersions.Mod mine = local.get(id);
            if (mine == null) {
                warn(player, "Server has " + server.name() + " " + server.version() + ", which is not installed here");
            } else if (!mine.version().equals(server.version())) {
                warn(player, server.name() + " is " + mine.version() + " here but " + server.version() + " on the server");
            }
        });
        local.forEach((id, mine) -> {
            if (!serverMods.containsKey(id)) {
                warn(player, mine.name() + " " + mine.version() + " is installed here but not on the server");
            }
        });
    }

    private static void warn(Player player, String text) {
        player.sendSystemMessage(Component.literal(text));
    }
}
