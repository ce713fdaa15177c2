// Stand-in for Fabric API's ServerEntityLevelChangeEvents: entities moving between levels.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Unlike Fabric API, this stub lacks the event for other entities changing level.
 */
public final class ServerEntityLevelChangeEvents {
    public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_LEVEL = new Event<>(listeners -> (player, origin, destination) -> {
        for (AfterPlayerChange l : listeners) l.afterChangeLevel(player, origin, destination);
    });

    private ServerEntityLevelChangeEvents() {
    }

    @FunctionalInterface
    public interface AfterPlayerChange {
        void afterChangeLevel(ServerPlayer player, ServerLevel origin, ServerLevel destination);
    }
}
