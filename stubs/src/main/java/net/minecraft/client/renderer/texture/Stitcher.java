// Stand-in for Minecraft's Stitcher: the sprites to pack into an atlas, each with its padding (nothing is packed here).
package net.minecraft.client.renderer.texture;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

public class Stitcher<T extends Stitcher.Entry> {
    private final List<Holder<T>> texturesToBeStitched = new ArrayList<>();
    private final int padding;

    public Stitcher(int maxWidth, int maxHeight, int mipLevel, int padding) {
        this.padding = padding;
    }

    public void registerSprite(T entry) {
        texturesToBeStitched.add(new Holder<>(entry, padding));
    }

    /** A sprite and the padding kept around it in the atlas. */
    public record Holder<T extends Entry>(T entry, int padding) {
    }

    /** A packed area of the atlas; walk hands its sprite, origin and padding to the loader. */
    public static class Region<T extends Entry> {
        private Holder<T> holder;
        private int originX, originY;

        public void walk(SpriteLoader<T> loader) {
            if (holder != null) loader.load(holder.entry(), originX, originY, holder.padding());
        }
    }

    public interface Entry {
        int width();

        int height();

        Identifier name();
    }

    public interface SpriteLoader<T extends Entry> {
        void load(T entry, int x, int y, int padding);
    }
}
