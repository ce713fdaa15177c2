// Stand-in for Minecraft's ClientboundContainerSetSlotPacket: one changed slot of the open menu, sent to the client.
package net.minecraft.network.protocol.game;

import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetSlotPacket(int containerId, int slot, ItemStack itemStack) {
}
