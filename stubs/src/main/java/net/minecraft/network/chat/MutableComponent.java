// Stand-in for Minecraft's MutableComponent: a component equal to another of the same contents.
package net.minecraft.network.chat;

import java.util.Objects;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private Style style = Style.EMPTY;

    public MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    public Style getStyle() {
        return style;
    }

    public MutableComponent withStyle(java.util.function.UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    /**
     * Only contents are compared and style is ignored, unlike the game, which also compares style
     * and siblings.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && contents.equals(other.contents);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(contents);
    }
}
