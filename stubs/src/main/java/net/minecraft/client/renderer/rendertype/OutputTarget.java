// Stand-in for Minecraft's OutputTarget: which render target a render type draws into.
package net.minecraft.client.renderer.rendertype;

public enum OutputTarget {
    MAIN_TARGET, ITEM_ENTITY_TARGET, TRANSLUCENT_TARGET
}
