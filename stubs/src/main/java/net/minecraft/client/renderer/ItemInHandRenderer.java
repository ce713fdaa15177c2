// Stand-in for Minecraft's ItemInHandRenderer: draws held items in first person (a mixin target here).
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
