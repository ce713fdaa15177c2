// Stand-in for Minecraft's DataFixTypes: the data-fixing schema of a saved file; the mod's own data passes none.
package net.minecraft.util.datafix;

public enum DataFixTypes {
}
