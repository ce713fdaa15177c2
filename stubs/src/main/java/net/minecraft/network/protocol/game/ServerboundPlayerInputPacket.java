// Stand-in for Minecraft's ServerboundPlayerInputPacket: the movement keys a client holds, sent when they change.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.player.Input;

public record ServerboundPlayerInputPacket(Input input) {
}
