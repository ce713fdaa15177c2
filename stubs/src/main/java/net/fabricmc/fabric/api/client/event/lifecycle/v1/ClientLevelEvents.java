// Stand-in for Fabric API's ClientLevelEvents: the client switching to another level.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class ClientLevelEvents {
    public static final Event<AfterClientLevelChange> AFTER_CLIENT_LEVEL_CHANGE = new Event<>(listeners -> (client, level) -> {
        for (AfterClientLevelChange l : listeners) l.afterLevelChange(client, level);
    });

    private ClientLevelEvents() {}

    @FunctionalInterface
    public interface AfterClientLevelChange {
        void afterLevelChange(Minecraft client, ClientLevel level);
    }
}
