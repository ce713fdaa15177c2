// Stand-in for Minecraft's DataFixTypes: which data fixer upgrades a kind of saved data.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}
