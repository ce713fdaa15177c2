/*
 * Decides, mixin by mixin, whether Mixin applies it, by looking up the mixin's simple class name
 * in a JSON map kept in the config folder. shouldApplyMixin asks off for each mixin. On its first
 * call, off loads the file into the static map. A name not yet in the map is added as switched on
 * and the whole file is rewritten, so the file fills itself in on the first launch. The map and
 * the unreadable flag are shared by every call and are only touched inside off, which is
 * synchronized; read and write are reached only through it.
 */
package com.lanvorio.decocraft.common;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Lets single mixins be left out, for a mod one clashes with. Each mixin's
 * name is kept in decocraft-mixins.json in the config folder, and the ones set
 * to false there are not applied. So leaving one out takes:
 *
 *   1. open config/decocraft-mixins.json
 *   2. find the mixin's name
 *   3. set it to false, save, restart the game
 *
 * Every mixin that is not yet in the file is added and switched on. The file
 * carries a comment and ends with a line separator.
 *
 * Accessors and invokers are never switched off and never added to the file.
 */
public class MixinSwitch implements IMixinConfigPlugin {

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("Decocraft");

    private static final java.nio.file.Path FILE = net.fabricmc.loader.api.FabricLoader.getInstance()
        .getConfigDir().resolve("decocraft-mixins.json");

    // Read lazily, on the first lookup.
    private static java.util.Map<String, Boolean> mixins;

    // Set when the file is there but cannot be read. Nothing gets written then,
    // so a broken file never gets saved over.
    private static boolean unreadable;

    /**
     * Whether the mixin with this full class name is switched off. Accessors and
     * invokers always answer false.
     */
    public static synchronized boolean off(String mixinClassName) {
        // Keys are simple names: "a.b.FooMixin" has its last dot at index 3, so the key is
        // "FooMixin". A name with no dot gives -1 + 1 = 0 and keeps the whole string. Two mixins
        // in different packages with the same simple name therefore share one switch.
        String simple = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        if (simple.endsWith("Accessor") || simple.endsWith("Invoker")) return false;
        if (mixins == null) mixins = read();
        java.lang.Boolean on = mixins.get(simple);
        // A name seen for the first time is stored as true and the file is rewritten right away,
        // once per new name. Returning false lets the mixin apply.
        if (on == null) {
            mixins.put(simple, true);
            write();
            return false;
        }
        // The log line is written each time a switched-off mixin is asked about, not just once.
        if (!on) {
            LOGGER.info("[Decocraft] mixin {} switched off (decocraft-mixins.json)", simple);
        }
        return !on;
    }

    private static java.util.Map<String, Boolean> read() {
        // A TreeMap keeps the keys sorted, which is what makes write save them in alphabetical
        // order. A missing file gives an empty map and leaves unreadable false, so the first new
        // name creates the file.
        java.util.Map<String, Boolean> names = new java.util.TreeMap<>();
        if (!java.nio.file.Files.exists(FILE)) return names;
        try {
            // A top level that is not an object, or a value that is not a boolean, throws a
            // RuntimeException that is caught below. A file without a "mixins" key counts as
            // empty. Keys are trimmed, so " FooMixin " still matches.
            com.google.gson.JsonObject json = com.google.gson.JsonParser
                .parseString(java.nio.file.Files.readString(FILE)).getAsJsonObject();
            com.google.gson.JsonObject list = json.has("mixins")
                ? json.getAsJsonObject("mixins") : new com.google.gson.JsonObject();
            for (java.util.Map.Entry<String, com.google.gson.JsonElement> e : list.entrySet()) {
                names.put(e.getKey().trim(), e.getValue().getAsBoolean());
            }
        } catch (java.io.IOException | RuntimeException e) {
            // Entries read before the failure stay in the map and still switch their mixins.
            unreadable = true;
            LOGGER.error("[Decocraft] decocraft-mixins.json could not be read, every mixin "
                + "is applied: {}", e.toString());
        }
        return names;
    }

    // Saved sorted and pretty-printed.
    private static void write() {
        if (unreadable) return;
        com.google.gson.JsonObject list = new com.google.gson.JsonObject();
        for (java.util.Map.Entry<String, java.lang.Boolean> e : mixins.entrySet()) {
            list.addProperty(e.getKey(), e.getValue());
        }
        com.google.gson.JsonObject json = new com.google.gson.JsonObject();
        json.addProperty("_comment", "Decocraft's mixins: set one to false to leave it out "
            + "(restart needed), for a mod it clashes with");
        json.add("mixins", list);
        try {
            // Creates the config folder if it is missing, since writeString will not.
            java.nio.file.Files.createDirectories(FILE.getParent());
            // Replaces the whole file each time. On failure only a warning is logged, and the new
            // entry stays in memory for the rest of the run.
            java.nio.file.Files.writeString(FILE,
                new com.google.gson.GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
                    .create().toJson(json) + System.lineSeparator());
        } catch (java.io.IOException | RuntimeException e) {
            LOGGER.warn("[Decocraft] decocraft-mixins.json could not be written: {}", e.toString());
        }
    }

    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }
    /**
     * off answers true for a disabled mixin, so its result is negated here.
     */
    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return !off(mixinClassName);
    }
    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    /**
     * Returning null adds no extra mixins beyond those in the mixin config.
     */
    @Override public List<String> getMixins() { return null; }
    @Override public void preApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {}
    @Override public void postApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {}
}
