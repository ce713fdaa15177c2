// Stand-in for Minecraft's ServerboundPlayerCommandPacket: a player action sent to the server.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;

public record ServerboundPlayerCommandPacket(int id, Action action) {
    public ServerboundPlayerCommandPacket(Entity entity, Action action) {
        this(entity.getId(), action);
    }

    public enum Action {
        STOP_SLEEPING, START_SPRINTING, STOP_SPRINTING
    }
}
