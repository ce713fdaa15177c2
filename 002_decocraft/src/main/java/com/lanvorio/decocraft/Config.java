/*
 * Holds the client's rendering, mirror and vehicle-camera settings as mutable static fields,
 * filled from a JSON file in the Fabric config directory. load calls loadFile, which writes a
 * default file from the current field values when none exists; otherwise it applies each key it
 * finds, clamping or flooring it, and leaves missing keys at their field defaults. After the file
 * is read, load forces PBR and the terrain prepass off when Sodium or Iris is loaded. setPbrValue
 * changes PBR values at runtime using its own key names and ranges. persistMirrorReflection writes
 * only the mirror toggle back into the file and marks it chosen, so later loads apply it.
 */
package com.lanvorio.decocraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Client options, loaded from and defaulted into {@code decocraft-client.json}.
 */
public class Config {

    /**
     * Neither loadFile nor writeDefaultConfig touches this field or the next two, so they keep
     * these initial values unless assigned elsewhere.
     */
    public static boolean logDirtBlock = true;

    public static int magicNumber = 42;

    public static String magicNumberIntroduction = "The magic number is... ";

    /** True when another renderer owns the frame. */
    public static boolean renderingLocked() {
        // Returns the constant fixed when the class is initialized, so the answer never changes
        // during a session.
        return FOREIGN_RENDERER;
    }

    /** Another renderer stack (Sodium and/or Iris) owns the frame. */
    public static final boolean FOREIGN_RENDERER =
            FabricLoader.getInstance().isModLoaded("sodium")
            || FabricLoader.getInstance().isModLoaded("iris");

    /** Whether Iris is loaded. */
    public static boolean irisInstalled() {
        // Unlike FOREIGN_RENDERER, this asks the loader again on every call instead of using a
        // cached value.
        return FabricLoader.getInstance().isModLoaded("iris");
    }

    /** True when running on macOS. */
    public static final boolean MACOS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("mac");

    /** True when running on macOS without the Vulkan backend. */
    public static boolean macOpenGl() {
        // Reads vulkanBackend at call time, so the result depends on whether the flag has already
        // been set. A call made before that reports OpenGL on macOS.
        return MACOS && !vulkanBackend;
    }

    /** Whether the Vulkan graphics backend is active; set from outside this class. */
    public static volatile boolean vulkanBackend = false;

    /**
     * User toggle for mirror reflections. The file value is only applied once
     * the choice has been persisted as chosen.
     */
    public static boolean mirrorReflectionEnabled = true;

    /** Mirror reflections stay off while another renderer owns the frame. */
    public static boolean mirrorReflections() {
        // Example: with the toggle true but Sodium loaded, this returns false. The toggle keeps
        // its value, and persistMirrorReflection still writes that value.
        return mirrorReflectionEnabled && !FOREIGN_RENDERER;
    }

    /** Both are forced off when another renderer is loaded. */
    public static boolean pbrEnabled = true;
    /**
     * load sets this and pbrEnabled to false after the file is read, so a file value of true
     * cannot turn either back on while another renderer is loaded.
     */
    public static boolean terrainDepthPrepass = true;

    /** 0 colored light, 1 fully desaturated. */
    public static float emissiveLightDesaturation = 0.0f;

    /** PBR tuning values, also settable at runtime through {@link #setPbrValue}. */
    public static float pbrStrength    = 1.0f;
    public static float pbrNormalScale = 1.0f;
    public static float pbrSpecularScale = 1.0f;
    public static float pbrDeriveStrength = 0.0f;
    public static float pbrDerivedEmissive = 0.0f;
    public static float pbrDirectionality = 0.55f;
    public static float pbrExposure    = 1.0f;
    public static boolean pbrAutoExposure = false;
    public static float pbrSunIntensity = 1.0f;
    public static float pbrEmissiveBoost = 1.25f;

    public static float pbrEmissiveCap = 1.0f;
    public static float pbrGlowReflect = 3.0f;

    public static float pbrReflectSpread = 0.0f;

    public static float pbrReflectElements = 24.0f;
    public static float pbrBloomStrength = 0.5f;

    public static float pbrBloomRadius = 1.0f;

    public static float pbrBloomOnEmitter = 0.3f;

    public static float pbrBloomHdr = 3.0f;

    public static float pbrBloomScatter = 0.65f;

    public static float pbrBloomKeepSmall = 0.15f;

    public static float pbrSelfReflection = 1.0f;

    /** Toggle stored as 0 or 1. */
    public static float pbrScreenReflections = 0.0f;

    public static float pbrBloomStyle = 1.0f;
    public static float pbrTexelSnap = 1.0f;

    public static float pbrReflections = 1.0f;

    public static float pbrLampSpecular = 1.0f;

    public static float pbrGlowBounce = 1.0f;

    public static float pbrGlowFill = 0.0f;

    public static float pbrLightTexels = 32.0f;

    public static float pbrRelief      = 1.0f;

        /**
         * Set through the "sky_ambient" key and clamped to 0..2, both at runtime and on load.
         */
        public static float pbrSkyAmbient  = 0.3f;

    public static float pbrBedrockLighting = 1.0f;

    /** Sets a PBR value by key, clamped to its range; false for an unknown key. */
    public static boolean setPbrValue(String key, float v) {
        // Each case writes one field and the default branch returns false before the trailing
        // true, so callers can tell an unknown key apart. These keys lack the "pbr_" prefix that
        // the file uses for most of them, and PBR_KEYS lists the same keys, so the two must change
        // together. Example: ("exposure", 0) stores 0.05 and ("light_texels", 100) stores 64.
        switch (key) {
            case "strength"            -> pbrStrength     = clamp(v, 0, 1);
            case "normal_scale"        -> pbrNormalScale  = clamp(v, 0, 4);
            case "specular_scale"      -> pbrSpecularScale = clamp(v, 0, 4);
            case "derive_strength"     -> pbrDeriveStrength = clamp(v, 0, 2);
            case "derived_emissive"    -> pbrDerivedEmissive = clamp(v, 0, 1);
            case "directionality"      -> pbrDirectionality = clamp(v, 0, 1);
            case "exposure"            -> pbrExposure     = clamp(v, 0.05f, 10f);
            // Cuts at 0.5: a value of 0.6 turns it on, and 0.5 turns it off.
            case "auto_exposure"       -> pbrAutoExposure = v > 0.5f;
            case "sun_intensity"       -> pbrSunIntensity = clamp(v, 0, 20);
            case "emissive_boost"      -> pbrEmissiveBoost = clamp(v, 0, 20);
            case "emissive_cap"        -> pbrEmissiveCap  = clamp(v, 0, 4);
            case "glow_reflect"        -> pbrGlowReflect  = clamp(v, 0, 20);
            case "reflect_spread"      -> pbrReflectSpread = clamp(v, 0, 45);
            case "reflect_elements"    -> pbrReflectElements = clamp(v, 0, 8192);
            // Only floored at zero here, with no upper bound.
            case "bloom_strength"      -> pbrBloomStrength = Math.max(0.0f, v);
            case "bloom_radius"        -> pbrBloomRadius  = clamp(v, 1, 24);
            case "bloom_on_emitter"    -> pbrBloomOnEmitter = clamp(v, 0, 1);
            case "bloom_hdr"           -> pbrBloomHdr     = clamp(v, 0, 32);
            case "bloom_scatter"       -> pbrBloomScatter = clamp(v, 0, 1);
            case "bloom_keep_small"    -> pbrBloomKeepSmall = clamp(v, 0, 1);
            case "self_reflection"     -> pbrSelfReflection = clamp(v, 0, 1);
            // Stored as exactly 1.0 or 0.0, never a value in between.
            case "screen_reflections"  -> pbrScreenReflections = v > 0.5f ? 1.0f : 0.0f;
            case "bloom_style"         -> pbrBloomStyle   = clamp(v, 0, 1);
            case "reflections"         -> pbrReflections  = clamp(v, 0, 4);
            case "lamp_specular"       -> pbrLampSpecular = clamp(v, 0, 10);
            case "glow_bounce"         -> pbrGlowBounce   = clamp(v, 0, 10);
            case "glow_fill"           -> pbrGlowFill     = clamp(v, 0, 1);
            case "light_texels"        -> pbrLightTexels  = clamp(v, 16, 64);
            case "bedrock_lighting"    -> pbrBedrockLighting = clamp(v, 0, 1);
            case "sky_ambient"         -> pbrSkyAmbient  = clamp(v, 0, 2);
            case "relief"              -> pbrRelief       = clamp(v, 0, 4);
            case "texel_snap"          -> pbrTexelSnap    = clamp(v, 0, 1);
            // pbrAmbient and pbrSkyColorStrength are declared further down. That is legal because
            // these assignments run inside a method, after static initialization.
            case "ambient"             -> pbrAmbient      = clamp(v, 0, 5);
            case "sky_color_strength"  -> pbrSkyColorStrength = clamp(v, 0, 1);
            // The file uses this same key without a prefix, and loadFile clamps it to the same
            // 0..1.
            case "emissive_light_desaturation" -> emissiveLightDesaturation = clamp(v, 0, 1);
            // An unknown key leaves every field unchanged.
            default -> { return false; }
        }
        return true;
    }

    private static float clamp(float v, float lo, float hi) {
        // Applies the upper bound first, then the lower. Example: clamp(-2, 16, 64) gives min(64,
        // -2) = -2, then max(16, -2) = 16.
        return Math.max(lo, Math.min(hi, v));
    }

    /** Keys accepted by {@link #setPbrValue}. */
    public static final String[] PBR_KEYS = {
            "strength", "normal_scale", "specular_scale", "derive_strength",
            "derived_emissive", "directionality", "exposure", "auto_exposure",
            "sun_intensity", "emissive_boost", "emissive_cap",
            "glow_reflect", "reflect_spread", "reflect_elements", "bloom_strength", "bloom_radius",
            "bloom_on_emitter", "bloom_hdr", "bloom_scatter", "bloom_keep_small",
            "self_reflection", "screen_reflections",
            "bloom_style", "texel_snap", "reflections", "lamp_specular", "glow_bounce",
            "glow_fill", "light_texels", "bedrock_lighting", "sky_ambient", "relief", "ambient",
            "sky_color_strength", "emissive_light_desaturation",
    };
    /**
     * Clamped to 0..5, both in setPbrValue and on load.
     */
    public static float pbrAmbient = 0.02f;

    /**
     * Clamped to 0..1 on both paths.
     */
    public static float pbrSkyColorStrength = 0.5f;

    /** Mirror render resolution in pixels, clamped to 16..1024 on load. */
    public static int mirrorResolutionPx = 128;

    /**
     * Clamped to 0..128 on load, so 0 is accepted.
     */
    public static int mirrorPixelsPerBlock = 64;

    /**
     * Clamped to 0..4 blocks on load.
     */
    public static float mirrorSnapBlocks = 0.03125f;

    /**
     * Clamped to 0..1 on load.
     */
    public static float vehicleCameraRoll = 0.25f;

    public static boolean vehicleCameraFollowTorso = true;

    /**
     * Clamped to 0..1 on load.
     */
    public static float vehicleFirstPersonFade = 0.6f;

    /**
     * Clamped to 0.05..1 on load, so a file value of 0 becomes 0.05.
     */
    public static float vehicleFadeRadius = 0.45f;

    /**
     * Clamped to 16..5000 ms on load.
     */
    public static int mirrorUpdateIntervalMs = 50;

    /**
     * Clamped to 4..32 on load; 205 is clamped to 0..1.
     */
    public static int mirrorRenderDistanceBlocks = 12;
    public static int mirrorRecursionDepth = 1;

    /**
     * Clamped to 0..1000 ms on load.
     */
    public static int mirrorMinCaptureIntervalMs = 16;

    /**
     * The file is read first and the overrides are applied after it, so a "pbr": true in the file
     * cannot re-enable PBR alongside Sodium or Iris; swapping the order would let the file win.
     * Mirror reflections are not forced off here: mirrorReflections() gates them at read time
     * instead.
     */
    public static void load() {
        loadFile();
        if (FOREIGN_RENDERER) {
            pbrEnabled = false;
            terrainDepthPrepass = false;
            Decocraft.LOGGER.info("[Config] Sodium or Iris installed: PBR shading, post processing, texture pages and mirror reflections are off");
        }
        // Only logs; this call changes no field.
        if (macOpenGl()) {
            Decocraft.LOGGER.info("[Config] macOS on OpenGL: texture pages are off (Apple's OpenGL drew their models black); choose Vulkan in Video Settings, Graphics API, to have them");
        }
    }

    /**
     * On first run the defaults are written and the method returns without parsing, so every field
     * keeps its initial value.
     */
    private static void loadFile() {
        // persistMirrorReflection builds the same path, so a change to the file name must be made
        // in both places.
        Path configFile = FabricLoader.getInstance().getConfigDir().resolve("decocraft-client.json");
        if (!Files.exists(configFile)) {
            writeDefaultConfig(configFile);
            return;
        }
        try {
            String content = Files.readString(configFile);
            // Malformed JSON, or a top level that is not an object, throws a RuntimeException that
            // the catch below handles.
            JsonObject json = JsonParser.parseString(content).getAsJsonObject();
            // writeDefaultConfig never writes terrain_prepass, so only a hand-edited file sets it.
            if (json.has("terrain_prepass"))
                terrainDepthPrepass = json.get("terrain_prepass").getAsBoolean();
            // "pbr" takes precedence; "colored_lighting" is consulted only when "pbr" is absent.
            if (json.has("pbr"))
                pbrEnabled = json.get("pbr").getAsBoolean();
            else if (json.has("colored_lighting"))
                pbrEnabled = json.get("colored_lighting").getAsBoolean();
            if (json.has("emissive_light_desaturation")) {
                float v = json.get("emissive_light_desaturation").getAsFloat();
                emissiveLightDesaturation = Math.max(0.0f, Math.min(1.0f, v));
            }
            if (json.has("pbr_strength"))
                pbrStrength = clamp(json.get("pbr_strength").getAsFloat(), 0, 1);
            // Load only floors this key, and several others below, at 0, while setPbrValue also
            // caps them. For example, a file value of 8 for normal scale survives loading, but a
            // runtime set of 8 becomes 4.
            if (json.has("pbr_normal_scale"))
                pbrNormalScale = Math.max(0.0f, json.get("pbr_normal_scale").getAsFloat());
            if (json.has("pbr_specular_scale"))
                pbrSpecularScale = Math.max(0.0f, json.get("pbr_specular_scale").getAsFloat());
            if (json.has("pbr_derive_strength"))
                pbrDeriveStrength = Math.max(0.0f, json.get("pbr_derive_strength").getAsFloat());
            if (json.has("pbr_derived_emissive"))
                pbrDerivedEmissive = clamp(json.get("pbr_derived_emissive").getAsFloat(), 0, 1);
            if (json.has("pbr_directionality"))
                pbrDirectionality = clamp(json.get("pbr_directionality").getAsFloat(), 0, 1);
            // On load the floor is 0, whereas setPbrValue keeps exposure at or above 0.05.
            if (json.has("pbr_exposure"))
                pbrExposure = Math.max(0.0f, json.get("pbr_exposure").getAsFloat());
            if (json.has("pbr_auto_exposure"))
                pbrAutoExposure = json.get("pbr_auto_exposure").getAsBoolean();
            if (json.has("pbr_sun_intensity"))
                pbrSunIntensity = Math.max(0.0f, json.get("pbr_sun_intensity").getAsFloat());
            if (json.has("pbr_emissive_boost"))
                pbrEmissiveBoost = Math.max(0.0f, json.get("pbr_emissive_boost").getAsFloat());
            if (json.has("pbr_emissive_cap"))
                pbrEmissiveCap = clamp(json.get("pbr_emissive_cap").getAsFloat(), 0, 4);
            if (json.has("pbr_glow_reflect"))
                pbrGlowReflect = clamp(json.get("pbr_glow_reflect").getAsFloat(), 0, 20);
            if (json.has("pbr_reflect_spread"))
                pbrReflectSpread = clamp(json.get("pbr_reflect_spread").getAsFloat(), 0, 45);
            if (json.has("pbr_reflect_elements"))
                pbrReflectElements = clamp(json.get("pbr_reflect_elements").getAsFloat(), 0, 8192);
            if (json.has("pbr_bloom_strength"))
                pbrBloomStrength = Math.max(0.0f, json.get("pbr_bloom_strength").getAsFloat());
            if (json.has("pbr_bloom_radius"))
                pbrBloomRadius = clamp(json.get("pbr_bloom_radius").getAsFloat(), 1, 24);
            if (json.has("pbr_bloom_on_emitter"))
                pbrBloomOnEmitter = clamp(json.get("pbr_bloom_on_emitter").getAsFloat(), 0, 1);
            if (json.has("pbr_bloom_hdr"))
                pbrBloomHdr = clamp(json.get("pbr_bloom_hdr").getAsFloat(), 0, 32);
            if (json.has("pbr_bloom_scatter"))
                pbrBloomScatter = clamp(json.get("pbr_bloom_scatter").getAsFloat(), 0, 1);
            if (json.has("pbr_bloom_keep_small"))
                pbrBloomKeepSmall = clamp(json.get("pbr_bloom_keep_small").getAsFloat(), 0, 1);
            if (json.has("pbr_bloom_style"))
                pbrBloomStyle = clamp(json.get("pbr_bloom_style").getAsFloat(), 0, 1);
            if (json.has("pbr_texel_snap"))
                pbrTexelSnap = clamp(json.get("pbr_texel_snap").getAsFloat(), 0, 1);
            if (json.has("pbr_reflections"))
                pbrReflections = clamp(json.get("pbr_reflections").getAsFloat(), 0, 4);
            if (json.has("pbr_lamp_specular"))
                pbrLampSpecular = clamp(json.get("pbr_lamp_specular").getAsFloat(), 0, 10);
            if (json.has("pbr_glow_bounce"))
                pbrGlowBounce = clamp(json.get("pbr_glow_bounce").getAsFloat(), 0, 10);
            if (json.has("pbr_glow_fill"))
                pbrGlowFill = clamp(json.get("pbr_glow_fill").getAsFloat(), 0, 1);
            if (json.has("pbr_light_texels"))
                pbrLightTexels = clamp(json.get("pbr_light_texels").getAsFloat(), 16, 64);
            if (json.has("pbr_bedrock_lighting"))
                pbrBedrockLighting = clamp(json.get("pbr_bedrock_lighting").getAsFloat(), 0, 1);
            if (json.has("pbr_sky_ambient"))
                pbrSkyAmbient = clamp(json.get("pbr_sky_ambient").getAsFloat(), 0, 2);
            if (json.has("pbr_relief"))
                pbrRelief = clamp(json.get("pbr_relief").getAsFloat(), 0, 4);
            if (json.has("pbr_ambient"))
                pbrAmbient = clamp(json.get("pbr_ambient").getAsFloat(), 0, 5);
            if (json.has("pbr_sky_color_strength"))
                pbrSkyColorStrength = clamp(json.get("pbr_sky_color_strength").getAsFloat(), 0, 1);
            // Both keys must be present, and only the presence of mirror_reflection_chosen is
            // checked, not its value. A default file has no chosen key, so its mirror_reflection
            // is ignored until persistMirrorReflection adds one.
            if (json.has("mirror_reflection") && json.has("mirror_reflection_chosen"))
                mirrorReflectionEnabled = json.get("mirror_reflection").getAsBoolean();
            if (json.has("mirror_resolution_px")) {
                int v = json.get("mirror_resolution_px").getAsInt();
                // Example: 2000 becomes 1024, and 8 becomes 16.
                mirrorResolutionPx = Math.max(16, Math.min(1024, v));
            }
            if (json.has("mirror_snap_blocks")) {
                float v = json.get("mirror_snap_blocks").getAsFloat();
                mirrorSnapBlocks = Math.max(0.0f, Math.min(4.0f, v));
            }
            if (json.has("vehicle_camera_roll")) {
                float v = json.get("vehicle_camera_roll").getAsFloat();
                vehicleCameraRoll = Math.max(0.0f, Math.min(1.0f, v));
            }
            if (json.has("vehicle_camera_follow_torso"))
                vehicleCameraFollowTorso = json.get("vehicle_camera_follow_torso").getAsBoolean();
            if (json.has("vehicle_first_person_fade")) {
                float v = json.get("vehicle_first_person_fade").getAsFloat();
                vehicleFirstPersonFade = Math.max(0.0f, Math.min(1.0f, v));
            }
            if (json.has("vehicle_fade_radius")) {
                float v = json.get("vehicle_fade_radius").getAsFloat();
                vehicleFadeRadius = Math.max(0.05f, Math.min(1.0f, v));
            }
            if (json.has("mirror_pixels_per_block")) {
                int v = json.get("mirror_pixels_per_block").getAsInt();
                mirrorPixelsPerBlock = Math.max(0, Math.min(128, v));
            }
            if (json.has("mirror_update_interval_ms")) {
                int v = json.get("mirror_update_interval_ms").getAsInt();
                mirrorUpdateIntervalMs = Math.max(16, Math.min(5000, v));
            }
            if (json.has("mirror_render_distance_blocks")) {
                int v = json.get("mirror_render_distance_blocks").getAsInt();
                mirrorRenderDistanceBlocks = Math.max(4, Math.min(32, v));
            }
            if (json.has("mirror_recursion_depth")) {
                int v = json.get("mirror_recursion_depth").getAsInt();
                // Any depth of 1 or more becomes 1, and a negative depth becomes 0.
                mirrorRecursionDepth = Math.max(0, Math.min(1, v));
            }
            if (json.has("mirror_min_capture_interval_ms")) {
                int v = json.get("mirror_min_capture_interval_ms").getAsInt();
                mirrorMinCaptureIntervalMs = Math.max(0, Math.min(1000, v)); 
            }
        } catch (IOException | RuntimeException e) {
            // When an exception is thrown partway through, the keys applied before it stay applied
            // and later keys keep their previous values. The method then returns normally.
            Decocraft.LOGGER.warn("[Config] Failed to read {}: {}", configFile, e.getMessage());
        }
    }

    /**
     * Writes the mirror reflection settings to the config file and marks the toggle as chosen.
     */
    public static void persistMirrorReflection() {
        // Reads and rewrites the whole file rather than regenerating it, so other keys keep the
        // values stored on disk, not the current field values.
        Path configFile = FabricLoader.getInstance().getConfigDir().resolve("decocraft-client.json");
        try {
            com.google.gson.JsonObject json;
            if (Files.exists(configFile)) {
                json = com.google.gson.JsonParser.parseString(Files.readString(configFile)).getAsJsonObject();
            } else {
                // writeDefaultConfig only logs its failures, so a failed write surfaces as an
                // IOException from the read on the next line, which the catch below handles.
                writeDefaultConfig(configFile);
                json = com.google.gson.JsonParser.parseString(Files.readString(configFile)).getAsJsonObject();
            }
            // Only the mirror keys change; toString then writes the object as compact JSON on one
            // line.
            json.addProperty("mirror_reflection", mirrorReflectionEnabled);
            json.addProperty("mirror_reflection_chosen", true);
            json.addProperty("mirror_pixels_per_block", mirrorPixelsPerBlock);
            json.addProperty("mirror_snap_blocks", mirrorSnapBlocks);
            // Replaces the whole file with the updated object.
            Files.writeString(configFile, json.toString());
        } catch (IOException | RuntimeException e) {
            Decocraft.LOGGER.warn("[Config] Failed to persist mirror_reflection to {}: {}",
                    configFile, e.getMessage());
        }
    }

    /**
     * Takes its values from the fields at call time. On first load these are the initial values;
     * when called from persistMirrorReflection, they can include runtime changes made through
     * setPbrValue, and those then land in the file. Java prints floats such as 1.0 and booleans as
     * true or false, which are valid JSON literals.
     */
    private static void writeDefaultConfig(Path configFile) {
        try {
            // Creates the config directory first, so a missing directory does not make the write
            // fail.
            Files.createDirectories(configFile.getParent());
            String body = "{\n"
                    + "  \"mirror_reflection\": " + mirrorReflectionEnabled + ",\n"
                    + "  \"mirror_resolution_px\": " + mirrorResolutionPx + ",\n"
                    + "  \"mirror_pixels_per_block\": " + mirrorPixelsPerBlock + ",\n"
                    + "  \"mirror_snap_blocks\": " + mirrorSnapBlocks + ",\n"
                    + "  \"vehicle_camera_roll\": " + vehicleCameraRoll + ",\n"
                    + "  \"vehicle_camera_follow_torso\": " + vehicleCameraFollowTorso + ",\n"
                    + "  \"vehicle_first_person_fade\": " + vehicleFirstPersonFade + ",\n"
                    + "  \"vehicle_fade_radius\": " + vehicleFadeRadius + ",\n"
                    + "  \"mirror_update_interval_ms\": " + mirrorUpdateIntervalMs + ",\n"
                    + "  \"mirror_render_distance_blocks\": " + mirrorRenderDistanceBlocks + ",\n"
                    + "  \"mirror_recursion_depth\": " + mirrorRecursionDepth + ",\n"
                    + "  \"mirror_min_capture_interval_ms\": " + mirrorMinCaptureIntervalMs + ",\n"
                    + "  \"pbr\": " + pbrEnabled + ",\n"
                    + "  \"emissive_light_desaturation\": " + emissiveLightDesaturation + ",\n"
                    + "  \"pbr_strength\": " + pbrStrength + ",\n"
                    + "  \"pbr_normal_scale\": " + pbrNormalScale + ",\n"
                    + "  \"pbr_specular_scale\": " + pbrSpecularScale + ",\n"
                    + "  \"pbr_derive_strength\": " + pbrDeriveStrength + ",\n"
                    + "  \"pbr_derived_emissive\": " + pbrDerivedEmissive + ",\n"
                    + "  \"pbr_directionality\": " + pbrDirectionality + ",\n"
                    + "  \"pbr_exposure\": " + pbrExposure + ",\n"
                    + "  \"pbr_auto_exposure\": " + pbrAutoExposure + ",\n"
                    + "  \"pbr_sun_intensity\": " + pbrSunIntensity + ",\n"
                    + "  \"pbr_emissive_boost\": " + pbrEmissiveBoost + ",\n"
                    + "  \"pbr_emissive_cap\": " + pbrEmissiveCap + ",\n"
                    + "  \"pbr_glow_reflect\": " + pbrGlowReflect + ",\n"
                    + "  \"pbr_reflect_spread\": " + pbrReflectSpread + ",\n"
                    + "  \"pbr_reflect_elements\": " + pbrReflectElements + ",\n"
                    + "  \"pbr_bloom_strength\": " + pbrBloomStrength + ",\n"
                    + "  \"pbr_bloom_radius\": " + pbrBloomRadius + ",\n"
                    + "  \"pbr_bloom_on_emitter\": " + pbrBloomOnEmitter + ",\n"
                    + "  \"pbr_bloom_hdr\": " + pbrBloomHdr + ",\n"
                    + "  \"pbr_bloom_scatter\": " + pbrBloomScatter + ",\n"
                    + "  \"pbr_bloom_keep_small\": " + pbrBloomKeepSmall + ",\n"
                    + "  \"pbr_bloom_style\": " + pbrBloomStyle + ",\n"
                    + "  \"pbr_texel_snap\": " + pbrTexelSnap + ",\n"
                    + "  \"pbr_reflections\": " + pbrReflections + ",\n"
                    + "  \"pbr_lamp_specular\": " + pbrLampSpecular + ",\n"
                    + "  \"pbr_glow_bounce\": " + pbrGlowBounce + ",\n"
                    + "  \"pbr_glow_fill\": " + pbrGlowFill + ",\n"
                    + "  \"pbr_light_texels\": " + pbrLightTexels + ",\n"
                    + "  \"pbr_bedrock_lighting\": " + pbrBedrockLighting + ",\n"
                    + "  \"pbr_sky_ambient\": " + pbrSkyAmbient + ",\n"
                    + "  \"pbr_relief\": " + pbrRelief + ",\n"
                    + "  \"pbr_ambient\": " + pbrAmbient + ",\n"
                    + "  \"pbr_sky_color_strength\": " + pbrSkyColorStrength + "\n"
                    + "}\n";
            // Failures are only logged; loadFile has already returned, so the fields keep their
            // initial values.
            Files.writeString(configFile, body);
        } catch (IOException e) {
            Decocraft.LOGGER.warn("[Config] Failed to write default {}: {}", configFile, e.getMessage());
        }
    }
}
