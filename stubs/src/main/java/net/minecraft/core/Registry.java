// Stand-in for Minecraft's Registry: a registry: ids mapped to values both ways, with tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T>, Iterable<T> {

    ResourceKey<? extends Registry<T>> key();

    <V extends T> V register(Identifier id, V value);

    Identifier getKey(T value);

    int getId(T value);

    T getValue(Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    Optional<T> getOptional(Identifier id);

    boolean containsKey(Identifier id);

    Set<Identifier> keySet();

    boolean isInTag(TagKey<T> tag, T value);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        return registry.register(id, value);
    }

    @SuppressWarnings("unchecked")
    static <T> T register(Registry<? super T> registry, ResourceKey<T> key, T value) {
        // The game casts to WritableRegistry and registers the whole key with built-in info; this
        // stub passes only the key's identifier.
        return ((Registry<T>) registry).register(key.identifier(), value);
    }
}
