/*
 * Keeps a concurrent map from removed block and item ids to their replacements, and answers a
 * lookup only when the id is absent from the registered ids, so a registered id is never
 * redirected.
 */
package com.lanvorio.decocraft.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.Nullable;

/**
 * Maps removed block and item ids to their replacements.
 */
public final class DecoIdAliases {
    private DecoIdAliases() {}

	private static final Map<Identifier, Identifier> REPLACED_BY = new ConcurrentHashMap<>();

	public static void add(Identifier removed, Identifier replacement) {
        // An id aliased to itself is ignored, and the first replacement for an id stays, so a
        // second add for that id changes nothing.
        if (!removed.equals(replacement)) REPLACED_BY.putIfAbsent(removed, replacement);
    }

	/**
	 * The replacement for a block or item id that is not registered, or null.
	 */
	@Nullable
	public static Identifier replacement(ResourceKey<? extends Registry<?>> registry, Identifier id,
			Map<Identifier, ?> registered) {
        if (REPLACED_BY.isEmpty()
                || (!Registries.BLOCK.equals(registry) && !Registries.ITEM.equals(registry))
                || registered.containsKey(id)) return null;
        return REPLACED_BY.get(id);
    }
}
