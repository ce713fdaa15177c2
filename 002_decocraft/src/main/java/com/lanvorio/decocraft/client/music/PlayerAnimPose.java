/*
 * Whether a player is posed by a block's animation: the actor of a block nearby whose current
 * animation has a player pose (player_poses.poses). The actor comes to clients with the block.
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import net.minecraft.world.entity.player.Player;

public final class PlayerAnimPose {
    private PlayerAnimPose() {
    }

    public static boolean posing(Player player) {
        for (AnimatedTileEntity te : Nearby.around(player)) {
            JsonContainer.PlayerPoses poses = te.getMeta().player_poses;
            if (poses != null && poses.poses != null && te.getAnimationName() != null
                    && poses.poses.containsKey(te.getAnimationName()) && player.getUUID().equals(te.actor())) return true;
        }
        return false;
    }
}
