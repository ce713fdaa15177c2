// Stand-in for Minecraft's RegistryAccess: the registries, looked up by key.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess INSTANCE = new RegistryAccess();

    private RegistryAccess() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        // Only built-in registries are searched, unlike the game's access, which also holds
        // registries loaded from data packs.
        for (Registry<?> r : BuiltInRegistries.all()) {
            if (r.key().equals(key)) return (HolderLookup.RegistryLookup<T>) r;
        }
        throw new IllegalStateException("Missing registry: " + key);
    }
}
