// Stand-in for Minecraft's TeleportTransition: where an entity is sent: level, position and facing.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(ServerLevel newLevel, Vec3 position, float yRot, float xRot) {
}
