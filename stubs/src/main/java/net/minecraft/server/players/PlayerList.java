// Stand-in for Minecraft's PlayerList: the players on a server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.TeleportTransition;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /**
     * Brings a dead player back where its respawn lookup says (telling its client of another level), then tells the respawn listeners; the game makes a new player object
     * in the respawn level (no level change for Fabric's change-level event), this stand-in moves the same one.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepInventory) {
        TeleportTransition to = player.findRespawnPositionAndUseSpawnBlock(!keepInventory);
        if (to.newLevel() != player.level()) {
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundRespawnPacket(to.newLevel().dimension()));
            player.level().removeEntity(player);
            player.setLevel(to.newLevel());
            to.newLevel().addFreshEntity(player);
        }
        player.teleportTo(to.newLevel(), to.position().x, to.position().y, to.position().z, Set.of(), to.yRot(), to.xRot(), true);
        net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, player, false);
        return player;
    }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }
}
