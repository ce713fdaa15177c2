// Stand-in for Minecraft's Level: a world of blocks, block entities and entities.
package net.minecraft.world.level;

public abstract class Level {
}
