// Stand-in for Minecraft's NbtAccounter: a size limit for NBT reading; this stand-in sets none.
package net.minecraft.nbt;

public final class NbtAccounter {
    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
