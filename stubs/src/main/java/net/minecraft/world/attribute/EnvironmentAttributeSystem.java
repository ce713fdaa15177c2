// Stand-in for Minecraft's EnvironmentAttributeSystem: the environment settings of one level; unset ones give their defaults.
package net.minecraft.world.attribute;

import java.util.HashMap;
import java.util.Map;

public class EnvironmentAttributeSystem {
    private final Map<EnvironmentAttribute<?>, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getDimensionValue(EnvironmentAttribute<T> attribute) {
        return (T) values.getOrDefault(attribute, attribute.defaultValue());
    }

    /** Values here are the same at every position. */
    public <T> T getValue(EnvironmentAttribute<T> attribute, net.minecraft.world.phys.Vec3 pos) {
        return getDimensionValue(attribute);
    }

    public <T> T getValue(EnvironmentAttribute<T> attribute, net.minecraft.core.BlockPos pos) {
        return getDimensionValue(attribute);
    }

    public <T> void set(EnvironmentAttribute<T> attribute, T value) {
        values.put(attribute, value);
    }
}
