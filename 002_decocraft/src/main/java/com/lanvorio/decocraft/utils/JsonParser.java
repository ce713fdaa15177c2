/*
 * Reads the catalogue files from the class path. A path is a resource name without a leading
 * slash, e.g. "assets/decocraft/decocraft.json". Several roots (the mod's jar, add-on jars, a
 * folder in development) may hold the same path: the preferred copy is the one the class loader
 * finds first (ClassLoader.getResource), and parseFiles, parseDecocraft, parseGroups, preferredUrl
 * and openPreferred all read that copy; parseDecocraftCopies reads every copy, in the class
 * loader's order. A file that is absent gives null.
 *
 * decocraft.json, the catalogue index, is a plain JSON array of file names relative to
 * assets/decocraft/, e.g. ["decobenches.json", "groups.json", "basic.json"].
 */
package com.lanvorio.decocraft.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32C;

import org.jspecify.annotations.Nullable;

public final class JsonParser {
    private JsonParser() {}

    private static final Gson GSON = new Gson();
    private static final String ROOT = "assets/decocraft/";
    // Gson reads a true or a number into a String field as its text, so "category": true gives "true".
    private static final Type GROUPS = new TypeToken<Map<String, Map<String, String>>>() {}.getType();

    /** One copy of a file and where it was found. */
    public record Copy(URL url, JsonContainer container) {}

    /** The URL of the preferred copy, or null when no root holds the path. */
    public static @Nullable URL preferredUrl(String path) {
        return JsonParser.class.getClassLoader().getResource(path);
    }

    public static @Nullable InputStream openPreferred(String path) throws IOException {
        URL url = preferredUrl(path);
        return url == null ? null : url.openStream();
    }

    /**
     * The preferred copy of a .bbmodel file, or null on any failure. The source hash is taken the way
     * ModuleBlocks takes it: CRC32C of the file's bytes with bit 32 set.
     */
    public static @Nullable BBModel parseModel(String path) {
        try (InputStream in = openPreferred(path)) {
            if (in == null) return null;
            byte[] bytes = in.readAllBytes();
            BBModel model = new BBModelLoader().loadModel(new ByteArrayInputStream(bytes));
            if (model != null) {
                CRC32C crc = new CRC32C();
                crc.update(bytes);
                model.sourceHash = crc.getValue() | (1L << 32);
            }
            return model;
        } catch (Exception e) {
            return null;
        }
    }

    /** The catalogue file names listed in the index file. */
    public static String @Nullable [] parseFiles(String path) throws IOException {
        return read(preferredUrl(path), String[].class);
    }

    public static @Nullable JsonContainer parseDecocraft(String path) throws IOException {
        return read(preferredUrl(path), JsonContainer.class);
    }

    /** Every copy of the path on the class path, each parsed; empty when there is none. */
    public static List<Copy> parseDecocraftCopies(String path) throws IOException {
        List<Copy> copies = new ArrayList<>();
        for (URL url : Collections.list(JsonParser.class.getClassLoader().getResources(path))) {
            copies.add(new Copy(url, read(url, JsonContainer.class)));
        }
        return copies;
    }

    /** Tab key to its properties, each value as text. */
    public static @Nullable Map<String, Map<String, String>> parseGroups(String path) throws IOException {
        return read(preferredUrl(path), GROUPS);
    }

    /** The root that holds the resource: its URL with the path cut off. */
    public static String rootOf(URL url, String path) {
        String s = url.toString();
        return s.endsWith(path) ? s.substring(0, s.length() - path.length()) : s;
    }

    /**
     * The packs whose catalogues ship in the mod itself, i.e. in the root that holds this class,
     * named as ModuleBlocks names them: a file's own pack, else the pack of that root's
     * decobenches.json, else the file name; decobenches.json gives its pack or "decobenches".
     * A file that cannot be read names no pack (its loading has already reported it).
     */
    public static Set<String> bundledPacks() {
        String self = JsonParser.class.getName().replace('.', '/') + ".class";
        String own = rootOf(JsonParser.class.getClassLoader().getResource(self), self);
        Set<String> packs = new HashSet<>();
        JsonContainer benches = ownCopy(own, "decobenches.json", JsonContainer.class);
        String named = benches == null || benches.pack == null || benches.pack.isBlank() ? null : benches.pack.trim();
        if (benches != null) packs.add(named != null ? named : "decobenches");
        String[] files = ownCopy(own, "decocraft.json", String[].class);
        if (files == null) return packs;
        for (String file : files) {
            if (List.of("decobenches.json", "groups.json", "vehicles.json", "presets.json").contains(file)) continue;
            JsonContainer container = ownCopy(own, file, JsonContainer.class);
            if (container == null) continue;
            if (container.pack != null && !container.pack.isBlank()) packs.add(container.pack.trim());
            else packs.add(named != null ? named : file.endsWith(".json") ? file.substring(0, file.length() - 5) : file);
        }
        return packs;
    }

    /** The copy of assets/decocraft/<file> in the given root, parsed, or null. */
    private static <T> @Nullable T ownCopy(String root, String file, Type type) {
        try {
            for (URL url : Collections.list(JsonParser.class.getClassLoader().getResources(ROOT + file))) {
                if (rootOf(url, ROOT + file).equals(root)) return read(url, type);
            }
        } catch (IOException | RuntimeException e) {
            // unreadable: no pack
        }
        return null;
    }

    private static <T> @Nullable T read(@Nullable URL url, Type type) throws IOException {
        if (url == null) return null;
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(in, type);
        }
    }
}
