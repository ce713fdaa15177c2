// Stand-in for Minecraft's ServerboundContainerClickPacket: a click the client made on a slot of the open menu.
package net.minecraft.network.protocol.game;

import net.minecraft.world.inventory.ContainerInput;

public record ServerboundContainerClickPacket(int containerId, int slotNum, int buttonNum, ContainerInput containerInput) {
}
