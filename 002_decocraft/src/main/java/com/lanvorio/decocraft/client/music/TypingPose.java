/*
 * Whether a player is typing: sitting on a seat whose seat pose is "typing" (a desk chair at a
 * keyboard). Such a player's arms are drawn like an instrument player's, without the legs.
 * Choice the tree left open: the pose name "typing".
 */
package com.lanvorio.decocraft.client.music;

import net.minecraft.world.entity.player.Player;

public final class TypingPose {
    private TypingPose() {
    }

    public static boolean typing(Player player) {
        return "typing".equals(SeatPose.pose(player));
    }
}
