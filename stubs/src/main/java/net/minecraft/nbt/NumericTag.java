// Stand-in for Minecraft's NumericTag: a number NBT value (byte, short, int, long, float or double, kept as its boxed number).
package net.minecraft.nbt;

public record NumericTag(Number value) implements Tag {
    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
