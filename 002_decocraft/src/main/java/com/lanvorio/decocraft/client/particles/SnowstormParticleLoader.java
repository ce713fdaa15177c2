/*
 * Loads particle definitions by bare name from the client resources, at
 * decocraft:particles/<name>.particle.json (the place LeafTone and BrushPaintColour read the same
 * files from). Each name is read once and kept, a miss included, until clearCache on a resource
 * reload. A name that is no identifier, a missing file or a file that does not read as an effect
 * with components gives null, so an unknown particle plays nothing; a file that fails to read is
 * logged once.
 */
package com.lanvorio.decocraft.client.particles;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.lanvorio.decocraft.Decocraft;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

/**
 * Reads Snowstorm particle definitions from resource packs.
 */
public final class SnowstormParticleLoader {

    private SnowstormParticleLoader() {
    }

    /** Molang values are numbers, booleans or expression texts; anything else is left out. */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(SnowstormParticle.Molang.class, (JsonDeserializer<SnowstormParticle.Molang>) (json, type, context) -> {
                if (!(json instanceof JsonPrimitive p)) return null;
                return SnowstormParticle.Molang.of(p.isNumber() ? p.getAsDouble() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString());
            })
            .create();

    private static final Map<String, Optional<SnowstormParticle>> CACHE = new ConcurrentHashMap<>();

    /** The definition named {@code name}, or null when there is none. */
    public static @Nullable SnowstormParticle loadParticle(ResourceManager resourceManager, String name) {
        return CACHE.computeIfAbsent(name, n -> Optional.ofNullable(read(resourceManager, n))).orElse(null);
    }

    public static void clearCache() {
        CACHE.clear();
    }

    private static @Nullable SnowstormParticle read(ResourceManager resourceManager, String name) {
        Identifier id = Identifier.tryParse("decocraft:particles/" + name + ".particle.json");
        Optional<Resource> resource = id == null ? Optional.empty() : resourceManager.getResource(id);
        if (resource.isEmpty()) return null;
        try (Reader in = new InputStreamReader(resource.get().open(), StandardCharsets.UTF_8)) {
            SnowstormParticle particle = GSON.fromJson(in, SnowstormParticle.class);
            if (particle == null || particle.particleEffect == null || particle.particleEffect.components == null) return null;
            particle.compile();
            return particle;
        } catch (Exception e) {
            Decocraft.LOGGER.warn("Decocraft: particle {} could not be read: {}", id, e.toString());
            return null;
        }
    }
}
