/*
 * Decides which block materials get a second, unlit sprite and which name a model entry should
 * draw with. The decision rests on each entry's emissive flag, its lighting level and whether its
 * light toggles. It also uses a lazily built set of materials that some steady emitting entry
 * uses; unlitMaterials rebuilds that set before scanning every entry.
 */
package com.lanvorio.decocraft.client.pbr;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoLight;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.jspecify.annotations.Nullable;

/**
 * Names the unlit copies of emitter sprites: a material that should not glow is
 * swapped for its suffixed copy.
 */
@Environment(EnvType.CLIENT)
public final class DecoUnlitSprites {

	/**
	 * Appended to a material's name to name its unlit copy.
	 */
	public static final String SUFFIX = "_deco_unlit";

	/**
	 * Materials of emitting lights that don't toggle, built lazily and dropped whenever
	 * {@link #unlitMaterials()} runs.
	 */
	private static volatile @Nullable Set<String> litMaterials;

	private DecoUnlitSprites() {
	}

	public static @Nullable String texture(JsonContainer.@Nullable Entry entry) {
		return texture(entry, false);
	}

	public static @Nullable String texture(JsonContainer.@Nullable Entry entry, boolean standalone) {
		if (entry != null && entry.material != null) {
			// Standalone callers give every non-namespaced material its unlit copy; otherwise
			// isUnlit decides.
			boolean unlit = standalone ? !entry.material.contains(":") : isUnlit(entry);
			return unlit ? entry.material + SUFFIX : entry.material;
		}
		return null;
	}

	/**
	 * Whether the entry's material should be swapped for its unlit copy. Namespaced
	 * materials never are.
	 */
	public static boolean isUnlit(JsonContainer.Entry entry) {
		if (entry.material == null || entry.material.contains(":")) return false;
		// decided by the emission itself when the light says so
		if (entry.emissive != null) return !entry.emissive;
		// A dark entry goes unlit only when its material also serves a steady emitter, e.g. a
		// material shared by an entry with lighting 0 and a non-toggling one with lighting 15.
		return entry.lighting <= 0 && litMaterials().contains(entry.material);
	}

	/**
	 * Every material that needs an unlit copy. Returned fresh each time; the cached lit
	 * materials are rebuilt from the current entries.
	 */
	public static Set<String> unlitMaterials() {
		// Drops the cache so the isUnlit calls below rebuild it from the current entries.
		litMaterials = null;
		Set<String> out = new HashSet<>();
		for (JsonContainer.Entry entry : ModuleBlocks.MAT_TO_ENTRY.values()) {
			// && binds tighter than ||, so toggling entries with non-namespaced materials are
			// added even when isUnlit is false.
			if (isUnlit(entry) || DecoLight.toggles(entry) && !entry.material.contains(":")) {
				out.add(entry.material);
			}
		}
		return out;
	}

	/**
	 * The material an unlit copy is a copy of; other names are returned unchanged.
	 */
	public static String base(String name) {
		// For example stone_deco_unlit gives stone.
		return name.endsWith(SUFFIX) ? name.substring(0, name.length() - SUFFIX.length()) : name;
	}

	private static Set<String> litMaterials() {
		Set<String> lit = litMaterials;
		if (lit == null) {
			lit = new HashSet<>();
			for (JsonContainer.Entry entry : ModuleBlocks.MAT_TO_ENTRY.values()) {
				// Only entries with positive lighting, a material and no toggling count as lit.
				if (entry.lighting <= 0 || entry.material == null || DecoLight.toggles(entry)) continue;
				lit.add(entry.material);
			}
			litMaterials = lit;
		}
		return lit;
	}
}
