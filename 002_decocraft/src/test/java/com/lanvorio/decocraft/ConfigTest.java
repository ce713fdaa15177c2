/*
 * Checks two JSON files in the loader's config directory: the client settings file and the mixin
 * switch file. The first test deletes the client file so that loading writes defaults. It then
 * feeds in out-of-range values, which must load clamped, and shows that only a mirror toggle
 * stored through persistMirrorReflection survives a reload. The second test reads the switch file
 * the host filled in, edits it, and has a freshly loaded switch class read the edit and fill in
 * the missing entries.
 */
package com.lanvorio.decocraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

class ConfigTest {
    /**
     * Both tests resolve their files from this directory, so they act on the same files the
     * running host reads and writes.
     */
    private static final Path CONFIG = FabricLoader.getInstance().getConfigDir();

    @Test
    void theClientFileIsWrittenWithDefaultsThenReadBackClampedAndKeepsTheMirrorToggle() throws IOException {
        Path file = CONFIG.resolve("decocraft-client.json");
        // With no file present, load has to create one, which the key check just after proves.
        Files.deleteIfExists(file);
        Config.load();
        assertTrue(JsonParser.parseString(Files.readString(file)).getAsJsonObject().has("pbr_strength"));

        Files.writeString(file, "{\"pbr_strength\": 5, \"mirror_resolution_px\": 2000, \"mirror_reflection\": false}");
        // Set to the opposite of the file's false so the check below can tell whether the file's
        // value was applied.
        Config.mirrorReflectionEnabled = true;
        Config.load();
        // The out-of-range values load clamped: 5 becomes 1.0 and 2000 becomes 1024.
        assertEquals(1.0f, Config.pbrStrength);
        assertEquals(1024, Config.mirrorResolutionPx);
        assertTrue(Config.mirrorReflectionEnabled, "a toggle never chosen is not applied");

        Config.mirrorReflectionEnabled = false;
        Config.persistMirrorReflection();
        Config.mirrorReflectionEnabled = true;
        Config.load();
        assertFalse(Config.mirrorReflectionEnabled);
        // Although load clamped the resolution to 1024, persisting the toggle leaves the file's
        // 2000 as it was.
        assertEquals(2000, JsonParser.parseString(Files.readString(file)).getAsJsonObject().get("mirror_resolution_px").getAsInt(), "other keys keep what the file held");
    }

    @Test
    void theMixinSwitchFileFillsItselfInAndTurnsAMixinOff() throws Exception {
        // Mixin asked the switch about each mixin when the host started.
        Path file = CONFIG.resolve("decocraft-mixins.json");
        JsonObject mixins = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("mixins");
        assertTrue(mixins.get("DecoBedSleepMixin").getAsBoolean());
        assertFalse(mixins.has("ArrayVoxelShapeInvoker"));

        // As at the next launch: a fresh switch reads the edited file.
        String filled = Files.readString(file);
        // The edit names only one mixin, so the fresh switch must add PackRepositoryMixin back, as
        // the last check shows.
        Files.writeString(file, "{\"mixins\": {\"DecoBedSleepMixin\": false}}");
        // The finally block restores the filled file even when an assertion fails, so later runs
        // see it as the host wrote it.
        try {
            switchedOff(file);
        } finally {
            Files.writeString(file, filled);
        }
    }

    private void switchedOff(Path file) throws Exception {
        // A child loader that defines MixinSwitch itself from the parent's class bytes, so that
        // class starts with fresh static state and rereads the file. Every other name goes to the
        // parent, which keeps IMixinConfigPlugin the same type as the test's and makes the cast
        // work.
        IMixinConfigPlugin fresh = (IMixinConfigPlugin) new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("com.lanvorio.decocraft.common.MixinSwitch")) return super.loadClass(name, resolve);
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (IOException e) {
                    // An I/O failure reading the bytes is reported as a failed class load, with
                    // the cause kept.
                    throw new ClassNotFoundException(name, e);
                }
            }
        }.loadClass("com.lanvorio.decocraft.common.MixinSwitch").getDeclaredConstructor().newInstance();
        // The first argument is the target class and the second the mixin; only the mixin's simple
        // name appears as a key in the file.
        assertFalse(fresh.shouldApplyMixin("net.minecraft.world.entity.LivingEntity", "com.lanvorio.decocraft.mixin.DecoBedSleepMixin"));
        assertTrue(fresh.shouldApplyMixin("net.minecraft.server.packs.repository.PackRepository", "com.lanvorio.decocraft.mixin.PackRepositoryMixin"));
        JsonObject mixins = JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("mixins");
        assertFalse(mixins.get("DecoBedSleepMixin").getAsBoolean());
        assertTrue(mixins.get("PackRepositoryMixin").getAsBoolean());
    }
}
