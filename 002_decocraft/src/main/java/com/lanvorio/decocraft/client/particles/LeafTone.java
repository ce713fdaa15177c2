/*
 * Chooses which particle set a leaf block scatters by matching its own texture's colours against
 * colours sampled from particle textures. particles() turns the tool and entry into a
 * particle-name prefix. tones() then lists that prefix's particle files and fills each tone's
 * colours through readColours. pick() counts the opaque texels of the material texture by their
 * nearest tone. Tones per prefix and the chosen tone per prefix and material are both cached until
 * clear() empties them.
 */
package com.lanvorio.decocraft.client.particles;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvorio.decocraft.common.JsonContainer;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

/**
 * Picks, for a given leaf texture, the leaf colour tone that dominates that texture. The colours
 * used are read from the particle texture a tone maps to, so what is scored is exactly what will
 * be drawn.
 */
@Environment(EnvType.CLIENT)
public final class LeafTone {
    /** Minimum share of a texture a non-green tone must cover to be picked. */
    private static final double MIN_SHARE = 0.1;

    /** Minimum combined share of a texture the green tones must cover to be picked. */
    private static final double GREEN_MIN_SHARE = 0.08;

    /** Largest RGB distance at which a texel still counts as a tone's colour. */
    private static final int MAX_DISTANCE = 48;

    private LeafTone() {}

    /**
     * Holds every particle file sharing one tone name, such as numbered variants, with the union
     * of opaque RGB colours (alpha stripped) that their textures draw.
     */
    private static final class Tone {
        final List<String> particles = new ArrayList<>();
        final Set<Integer> colours = new HashSet<>();
    }

    /**
     * Maps each prefix to its tone names and Tones; filled once per prefix by tones().
     */
    private static final Map<String, Map<String, Tone>> TONES = new ConcurrentHashMap<>();

    /**
     * Keyed by "prefix|material"; Optional.empty records that no tone matched, so that texture is
     * not scored again.
     */
    private static final Map<String, Optional<String>> PICKED = new ConcurrentHashMap<>();

    /**
     * Both caches hold data read through the resource manager, so they must be cleared when
     * resources may have changed; otherwise stale tones and picks keep being returned.
     */
    public static void clear() {
        TONES.clear();
        PICKED.clear();
    }

    /**
     * The particles a leaf block scatters, or an empty list when its colour cannot be recognised.
     */
    public static List<String> particles(JsonContainer.Tool tool, JsonContainer.Entry entry) {
        String prefix = tool.particles;
        // The first non-null tab the entry has switches to structure_particles, even when that
        // field is null; the empty list is then returned below.
        if (tool.structure_tabs != null) {
            for (String tab : tool.structure_tabs) {
                if (tab != null && entry.hasTab(tab)) {
                    prefix = tool.structure_particles;
                    break;
                }
            }
        }
        if (prefix == null || prefix.isBlank() || entry.material == null) {
            return List.of();
        }
        Map<String, Tone> tones = tones(prefix.trim());
        if (tones.isEmpty()) {
            return List.of();
        }
        // The texture height is divided by this count, so only the top slice is scored; it is at
        // least 1, which also guards against dividing by zero.
        int frames = entry.flipbook != null ? Math.max(1, entry.flipbook.images) : 1;
        // The pick is cached per prefix and material, so each texture is scored only once.
        String tone = PICKED
                .computeIfAbsent(prefix + "|" + entry.material,
                        key -> Optional.ofNullable(pick(tones, entry.material, frames)))
                .orElse(null);
        // Callers receive the cached Tone's own particle list, not a copy.
        return tone == null ? List.of() : tones.get(tone).particles;
    }

    /** The tone whose particles cover the most of {@code material}'s own texture. */
    private static @Nullable String pick(Map<String, Tone> tones, String material, int frames) {
        BufferedImage image = image(
                Identifier.fromNamespaceAndPath("decocraft", "textures/block/" + material + ".png"));
        if (image == null) {
            return null;
        }
        Map<String, Integer> count = new LinkedHashMap<>();
        int opaque = 0;
        // Only the first frame is scored.
        int height = Math.max(1, image.getHeight() / frames);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                // Texels with alpha below 128 are neither counted as opaque nor matched.
                if (argb >>> 24 < 128) {
                    continue;
                }
                opaque++;
                String nearest = nearest(tones, argb);
                // Opaque texels far from every tone still count in opaque, which lowers every
                // tone's share.
                if (nearest != null) {
                    count.merge(nearest, 1, Integer::sum);
                }
            }
        }
        if (opaque == 0) {
            return null;
        }
        String green = null;
        String other = null;
        int greens = 0;
        int greenBest = 0;
        int otherBest = 0;
        // Tone names starting with "green" are pooled. On ties the first entry in insertion order
        // wins, since only a strictly greater count replaces it.
        for (Map.Entry<String, Integer> e : count.entrySet()) {
            if (e.getKey().startsWith("green")) {
                greens += e.getValue();
                if (e.getValue() > greenBest) {
                    greenBest = e.getValue();
                    green = e.getKey();
                }
            } else if (e.getValue() > otherBest) {
                otherBest = e.getValue();
                other = e.getKey();
            }
        }
        // Green tones are judged by their combined share; the strongest of them is returned.
        if (green != null && greens >= GREEN_MIN_SHARE * opaque) {
            return green;
        }
        // Example: with greens only 15 of 256, red at 40 meets the 25.6 threshold and is returned.
        if (other != null && otherBest >= MIN_SHARE * opaque) {
            return other;
        }
        // Otherwise fall back to the strongest green tone, if any.
        return green;
    }

    /** Nearest tone to a colour, by rgb distance; null when no tone is near enough. */
    private static @Nullable String nearest(Map<String, Tone> tones, int argb) {
        // Alpha is ignored; only the RGB channels are compared.
        int r = argb >> 16 & 0xFF;
        int g = argb >> 8 & 0xFF;
        int b = argb & 0xFF;
        String best = null;
        // Starting one past 48 squared (2304) means only colours within distance 48 can win. The
        // strict comparison keeps the first tone seen on ties.
        int bestDistance = MAX_DISTANCE * MAX_DISTANCE + 1;
        for (Map.Entry<String, Tone> e : tones.entrySet()) {
            for (int c : e.getValue().colours) {
                int dr = r - (c >> 16 & 0xFF);
                int dg = g - (c >> 8 & 0xFF);
                int db = b - (c & 0xFF);
                int d = dr * dr + dg * dg + db * db;
                if (d < bestDistance) {
                    bestDistance = d;
                    best = e.getKey();
                }
            }
        }
        return best;
    }

    /** Discovers the tones of a tab from the particles the pack actually ships and the colours they draw. */
    private static Map<String, Tone> tones(String prefix) {
        return TONES.computeIfAbsent(prefix, p -> {
            Map<String, Tone> found = new LinkedHashMap<>();
            ResourceManager resources = Minecraft.getInstance().getResourceManager();
            // Only files named "<prefix>_<tone>" or "<prefix>_<tone>_<n>" with the .particle.json
            // suffix under particles/ in the decocraft namespace qualify.
            String start = "particles/" + p + "_";
            Map<Identifier, Resource> files = resources.listResources("particles",
                    id -> id.getNamespace().equals("decocraft")
                            && id.getPath().startsWith(start)
                            && id.getPath().endsWith(".particle.json"));
            for (Map.Entry<Identifier, Resource> file : files.entrySet()) {
                String name = file.getKey().getPath().substring(
                        "particles/".length(),
                        file.getKey().getPath().length() - ".particle.json".length());
                // Example: prefix "leaf" and particles/leaf_red_2.particle.json give name
                // "leaf_red_2" and tone "red". A file "leaf_red" joins the same Tone.
                String tone = name.substring(p.length() + 1).replaceFirst("_\\d+$", "");
                // A name such as "leaf__3" reduces to an empty tone and is skipped.
                if (tone.isEmpty()) {
                    continue;
                }
                Tone t = found.computeIfAbsent(tone, k -> new Tone());
                t.particles.add(name);
                // The particle is listed even if reading its colours fails; only the tone's colour
                // set decides whether it survives.
                readColours(resources, file.getValue(), t.colours);
            }
            // A tone without any read colours can never be matched; drop it.
            found.values().removeIf(t -> t.colours.isEmpty());
            return found;
        });
    }

    /** The opaque colours a particle definition's texture draws, out of each of its animation frames. */
    private static void readColours(ResourceManager resources, Resource file, Set<Integer> into) {
        // Missing keys, wrong JSON types, bad JSON and unreadable images all end up in the empty
        // catch. Colours added before the failure stay in the set.
        try (InputStream in = file.open()) {
            JsonObject effect = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject("particle_effect");
            String texture = effect.getAsJsonObject("description").getAsJsonObject("basic_render_parameters")
                    .get("texture").getAsString();
            Identifier tex = Identifier.parse(texture);
            BufferedImage sheet = image(
                    Identifier.fromNamespaceAndPath(tex.getNamespace(), "textures/" + tex.getPath() + ".png"));
            if (sheet == null) {
                return;
            }
            JsonObject uv = effect.getAsJsonObject("components")
                    .getAsJsonObject("minecraft:particle_appearance_billboard").getAsJsonObject("uv");
            // These factors convert declared UV units to real pixels. Example: a 32-pixel-wide
            // sheet declared 16 wide gives sx 2.
            double sx = sheet.getWidth() / uv.get("texture_width").getAsDouble();
            double sy = sheet.getHeight() / uv.get("texture_height").getAsDouble();
            JsonObject flip = uv.getAsJsonObject("flipbook");
            JsonArray base = flip.getAsJsonArray("base_UV");
            JsonArray size = flip.getAsJsonArray("size_UV");
            JsonArray step = flip.getAsJsonArray("step_UV");
            // Without max_frame only the base frame is sampled.
            int frames = flip.has("max_frame") ? Math.max(1, flip.get("max_frame").getAsInt()) : 1;
            for (int f = 0; f < frames; f++) {
                // Frame f starts at base + step*f in UV units, scaled and truncated. Example: base
                // (0,0), step (0,8), size (8,8) and scale 2 put frame 1 at x 0 to 15, y 16 to 31.
                int u = (int) ((base.get(0).getAsDouble() + step.get(0).getAsDouble() * f) * sx);
                int v = (int) ((base.get(1).getAsDouble() + step.get(1).getAsDouble() * f) * sy);
                int w = (int) (size.get(0).getAsDouble() * sx);
                int h = (int) (size.get(1).getAsDouble() * sy);
                // Both loops are clamped to the sheet, so out-of-range UVs never reach getRGB.
                for (int y = Math.max(0, v); y < Math.min(sheet.getHeight(), v + h); y++) {
                    for (int x = Math.max(0, u); x < Math.min(sheet.getWidth(), u + w); x++) {
                        int argb = sheet.getRGB(x, y);
                        if (argb >>> 24 >= 128) {
                            into.add(argb & 0xFFFFFF);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns null when the resource is absent, cannot be read, or is in a format ImageIO cannot
     * decode.
     */
    private static @Nullable BufferedImage image(Identifier id) {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(id);
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStream in = resource.get().open()) {
            return ImageIO.read(in);
        } catch (Exception e) {
            return null;
        }
    }
}
