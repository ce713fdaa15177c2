// Stand-in for Minecraft's MappedRegistry: a registry kept in insertion-ordered maps, with tag members added by the host.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byLocation = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final List<T> byNumber = new ArrayList<>();
    private final Map<T, Integer> numbers = new IdentityHashMap<>();
    public final Map<TagKey<T>, Set<T>> tags = new HashMap<>();
    private final Identifier defaultId;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Identifier defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public <V extends T> V register(Identifier id, V value) {
        if (byLocation.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        byLocation.put(id, value);
        byValue.put(value, id);
        numbers.put(value, byNumber.size());
        byNumber.add(value);
        return value;
    }

    @Override
    public Identifier getKey(T value) {
        Identifier id = byValue.get(value);
        return id != null || defaultId == null ? id : defaultId;
    }

    /**
     * Unlike getKey and getValue, this ignores defaultId, so an unknown value gives -1. The game's
     * defaulted registry gives the default entry's id instead.
     */
    @Override
    public int getId(T value) {
        return numbers.getOrDefault(value, -1);
    }

    /**
     * An out-of-range id gives null here even when defaultId is set. The game's defaulted registry
     * returns the default value instead.
     */
    public T byId(int id) {
        return id >= 0 && id < byNumber.size() ? byNumber.get(id) : null;
    }

    @Override
    public T getValue(Identifier id) {
        T value = id == null ? null : byLocation.get(id);
        return value != null || defaultId == null ? value : byLocation.get(defaultId);
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byLocation.get(id)).map(v -> new Holder.Reference<>(id, v));
    }

    @Override
    public java.util.Iterator<T> iterator() {
        return java.util.Collections.unmodifiableCollection(byLocation.values()).iterator();
    }

    @Override
    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(id == null ? null : byLocation.get(id));
    }

    @Override
    public boolean containsKey(Identifier id) {
        return byLocation.containsKey(id);
    }

    @Override
    public Set<Identifier> keySet() {
        return byLocation.keySet();
    }

    @Override
    public boolean isInTag(TagKey<T> tag, T value) {
        return tags.getOrDefault(tag, Set.of()).contains(value);
    }

    public void addToTag(TagKey<T> tag, T value) {
        tags.computeIfAbsent(tag, t -> new HashSet<>()).add(value);
    }
}
