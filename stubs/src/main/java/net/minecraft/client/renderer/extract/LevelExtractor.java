// Stand-in for Minecraft's LevelExtractor: extracts the level's render state each frame (a mixin target here).
package net.minecraft.client.renderer.extract;

public class LevelExtractor {
}
