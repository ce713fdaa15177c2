/*
 * Scans every mod the Fabric loader knows and keeps the ones whose id passes isDecocraft. Each one
 * is keyed by id with its display name and friendly version string. A fresh sorted map is built on
 * every call.
 */
package com.lanvorio.decocraft.common;

import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * Reads the installed Decocraft modules and their versions.
 */
public final class ModVersions {
    private ModVersions() {}

    /** One installed Decocraft module: its name and its version string. */
    public record Mod(String name, String version) {}

    /** Every Decocraft module in this install, by mod id, sorted alphabetically. */
    public static Map<String, Mod> local() {
        Map<String, Mod> out = new TreeMap<>();
        for (ModContainer container : FabricLoader.getInstance().getAllMods()) {
            ModMetadata meta = container.getMetadata();
            String id = meta.getId();
            if (!isDecocraft(id)) continue;
            // The friendly string is the version as written in the mod's metadata, not a parsed
            // form.
            out.put(id, new Mod(meta.getName(), meta.getVersion().getFriendlyString()));
        }
        return out;
    }

    /**
     * A Decocraft module's id is decocraft or decocraft_<slug>, matched by
     * prefix.
     */
    public static boolean isDecocraft(String id) {
        // "decocraft_pets" matches, but "decocraftplus" does not, because the underscore is
        // required.
        return id.equals("decocraft") || id.startsWith("decocraft_");
    }
}
