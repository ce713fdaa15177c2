// Stand-in for Minecraft's ClientboundRespawnPacket: tells the client its player is now in another level (here only which one).
package net.minecraft.network.protocol.game;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record ClientboundRespawnPacket(ResourceKey<Level> dimension) {
}
