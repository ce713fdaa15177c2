// Stand-in for Fabric API's PlayerLookup: finds the players that see a place.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerLookup {
    private static final double VIEW_DISTANCE = 10 * 16;

    private PlayerLookup() {
    }

    /** The level's players within view distance (horizontally) of the block. */
    public static Collection<ServerPlayer> tracking(ServerLevel level, BlockPos pos) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (Math.abs(p.getX() - pos.getX()) <= VIEW_DISTANCE && Math.abs(p.getZ() - pos.getZ()) <= VIEW_DISTANCE) out.add(p);
        }
        return out;
    }
}
