// Stand-in for Minecraft's ListTag: a list of NBT values (arrays are read into lists too).
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : this) copy.add(t.copy());
        return copy;
    }

    public java.util.Optional<CompoundTag> getCompound(int i) {
        return i < size() && get(i) instanceof CompoundTag c ? java.util.Optional.of(c) : java.util.Optional.empty();
    }

    public java.util.Optional<Integer> getInt(int i) {
        return i < size() && get(i) instanceof NumericTag n ? java.util.Optional.of(n.value().intValue()) : java.util.Optional.empty();
    }
}
