// Stand-in for Minecraft's MutableComponent: a component equal to another of the same contents.
package net.minecraft.network.chat;

import java.util.Objects;

public class MutableComponent implements Component {
    private final ComponentContents contents;

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && contents.equals(other.contents);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(contents);
    }
}
