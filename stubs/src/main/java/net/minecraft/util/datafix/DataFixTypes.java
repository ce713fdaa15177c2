// Stand-in for Minecraft's DataFixTypes: the kinds of saved data the game upgrades (none used here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
