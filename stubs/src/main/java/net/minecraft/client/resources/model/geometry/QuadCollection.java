// Stand-in for Minecraft's QuadCollection: baked quads, unculled and culled by face.
package net.minecraft.client.resources.model.geometry;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Direction;

public class QuadCollection {
    public static final QuadCollection EMPTY = new QuadCollection(List.of(), Map.of());

    private final List<BakedQuad> unculled;
    private final Map<Direction, List<BakedQuad>> culled;

    private QuadCollection(List<BakedQuad> unculled, Map<Direction, List<BakedQuad>> culled) {
        this.unculled = unculled;
        this.culled = culled;
    }

    /** Null asks for the unculled quads. */
    public List<BakedQuad> getQuads(Direction direction) {
        return direction == null ? unculled : culled.getOrDefault(direction, List.of());
    }

    public List<BakedQuad> getAll() {
        List<BakedQuad> all = new ArrayList<>(unculled);
        culled.values().forEach(all::addAll);
        return all;
    }

    public static class Builder {
        private final List<BakedQuad> unculled = new ArrayList<>();
        private final Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);

        public Builder addUnculledFace(BakedQuad quad) {
            unculled.add(quad);
            return this;
        }

        public Builder addCulledFace(Direction direction, BakedQuad quad) {
            culled.computeIfAbsent(direction, d -> new ArrayList<>()).add(quad);
            return this;
        }

        public QuadCollection build() { return new QuadCollection(List.copyOf(unculled), Map.copyOf(culled)); }
    }
}
