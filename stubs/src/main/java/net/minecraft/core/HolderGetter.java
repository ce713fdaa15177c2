// Stand-in for Minecraft's HolderGetter: looks registered values up.
package net.minecraft.core;

public interface HolderGetter<T> {
}
