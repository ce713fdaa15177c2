// Stand-in for Minecraft's ClientboundContainerSetDataPacket: one changed value (data slot) of the open menu, sent to the client.
package net.minecraft.network.protocol.game;

public record ClientboundContainerSetDataPacket(int containerId, int id, int value) {
}
