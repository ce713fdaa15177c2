/*
 * The vehicle kinds of vehicles.json: one object mapping each kind's name to its rules. A vehicle
 * entry names its kind in "vehicle"; a name the file does not know, or none, gets the default
 * kind (chosen here, so a vehicle still drives without a kinds file).
 */
package com.lanvorio.decocraft.common.vehicles;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.utils.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class VehicleKinds {
    private static final Map<String, VehicleKind> KINDS = new HashMap<>();
    private static final VehicleKind DEFAULT = new VehicleKind();

    private VehicleKinds() {
    }

    /** Reads the preferred copy of the file; its kinds replace loaded ones of the same name. */
    public static void load(String resourcePath) {
        try (InputStream in = JsonParser.openPreferred(resourcePath)) {
            if (in == null) return;
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                Map<String, VehicleKind> read = new Gson().fromJson(reader, new TypeToken<Map<String, VehicleKind>>() {}.getType());
                if (read != null) KINDS.putAll(read);
            }
        } catch (Exception e) {
            Decocraft.LOGGER.error("Could not read vehicle kinds from {}", resourcePath, e);
        }
    }

    public static VehicleKind get(@Nullable String name) {
        VehicleKind kind = name == null ? null : KINDS.get(name);
        return kind != null ? kind : DEFAULT;
    }
}
