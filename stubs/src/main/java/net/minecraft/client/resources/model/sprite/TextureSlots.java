// Stand-in for Minecraft's TextureSlots: named texture slots of a model.
package net.minecraft.client.resources.model.sprite;

import java.util.HashMap;
import java.util.Map;

public record TextureSlots(Map<String, Material> resolved) {
    public Material getMaterial(String name) { return resolved.get(name); }

    public record Data(Map<String, Material> values) {
        public static final Data EMPTY = new Data(Map.of());

        public static class Builder {
            private final Map<String, Material> values = new HashMap<>();

            public Builder addTexture(String name, Material material) {
                values.put(name, material);
                return this;
            }

            public Data build() { return new Data(Map.copyOf(values)); }
        }
    }
}
