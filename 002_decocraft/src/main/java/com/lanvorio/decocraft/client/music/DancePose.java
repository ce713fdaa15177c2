/*
 * Whether a player is dancing: the dancer of a running dance on a floor nearby. The dance state
 * (dancer, start) comes to clients with the block, so this holds for any player, the local one and
 * others alike. The partial tick is not needed: the answer only changes from tick to tick.
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import net.minecraft.world.entity.player.Player;

public final class DancePose {
    private DancePose() {
    }

    public static boolean dancing(Player player, float partialTicks) {
        for (AnimatedTileEntity te : Nearby.around(player))
            if (te.dance() != null && te.dance().playing() && player.getUUID().equals(te.dance().dancer())) return true;
        return false;
    }
}
