// Stand-in for Minecraft's ServerboundContainerClosePacket: the client closed the open menu.
package net.minecraft.network.protocol.game;

public record ServerboundContainerClosePacket(int containerId) {
}
