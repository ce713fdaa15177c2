/*
 * Tests three client commands, mirror_reflection, mirror_pixels and mirror_snap. Given no
 * argument, each one reports its current value. Given a value, each one sets it and saves it to
 * decocraft-client.json. join snapshots the file text and the three Config fields, and leave
 * restores them and also releases the mirror texture kept at MIRROR, so no test sees another's
 * settings. The tests check the chat lines returned by type, the saved JSON keys, a reload through
 * Config.load, and which commands make MirrorTextureManager drop the texture. Arguments out of
 * range are refused.
 */
package com.lanvorio.decocraft.client.command;

import static com.lanvorio.decocraft.HostStart.HOST;
import static com.lanvorio.decocraft.client.command.Chat.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.render.mirror.MirrorTextureManager;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /decocraft mirror_reflection, mirror_pixels and mirror_snap; a mirror texture kept for x 8010. */
class MirrorReflectionCommandTest {
    /**
     * The client config file the commands save to; it is read back as JSON, then restored or
     * deleted after each test.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("decocraft-client.json");
    /**
     * The key of the one mirror texture the tests create and look up.
     */
    private static final BlockPos MIRROR = new BlockPos(8010, 64, 0);
    /**
     * Null when the config file did not exist before the test, so leave deletes it rather than
     * rewriting it.
     */
    private String file;
    private boolean enabled;
    private int pixels;
    private float snap;

    @BeforeEach
    void join() throws IOException {
        HOST.join();
        file = Files.exists(FILE) ? Files.readString(FILE) : null;
        enabled = Config.mirrorReflectionEnabled;
        pixels = Config.mirrorPixelsPerBlock;
        snap = Config.mirrorSnapBlocks;
    }

    @AfterEach
    void leave() throws IOException {
        Config.mirrorReflectionEnabled = enabled;
        Config.mirrorPixelsPerBlock = pixels;
        Config.mirrorSnapBlocks = snap;
        // Releases the texture even if a test stopped before letting go of it.
        MirrorTextureManager.release(MIRROR);
        if (file != null) Files.writeString(FILE, file);
        else Files.deleteIfExists(FILE);
        HOST.leave();
    }

    /**
     * Parses the whole saved file as one JSON object; it throws if the file was never written.
     */
    private static JsonObject saved() throws IOException {
        return JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
    }

    @Test
    void eachSettingIsShownThenSetAndSavedToTheClientConfig() throws IOException {
        // Known starting values, so that the readouts below can be compared word for word.
        Config.mirrorReflectionEnabled = true;
        Config.mirrorPixelsPerBlock = 64;
        Config.mirrorSnapBlocks = 0.03125f;
        assertEquals(List.of("mirror_reflection = true"), type("/decocraft mirror_reflection"));
        // Given an argument, the command sets the value and appends "(saved)".
        assertEquals(List.of("mirror_reflection = false (saved)"), type("/decocraft mirror_reflection false"));
        // The readout also explains that 0 means a fixed resolution.
        assertEquals(List.of("mirror_pixels = 64 per block (0 = fixed resolution, smooth)"), type("/decocraft mirror_pixels"));
        assertEquals(List.of("mirror_pixels = 32 (saved)"), type("/decocraft mirror_pixels 32"));
        assertEquals(List.of("mirror_snap = 0.03125 blocks (0 = continuous)"), type("/decocraft mirror_snap"));
        assertEquals(List.of("mirror_snap = 0.5 (saved)"), type("/decocraft mirror_snap 0.5"));

        // The saved keys for pixels and snap are mirror_pixels_per_block and mirror_snap_blocks,
        // not the command names.
        JsonObject json = saved();
        assertEquals(false, json.get("mirror_reflection").getAsBoolean());
        assertEquals(32, json.get("mirror_pixels_per_block").getAsInt());
        assertEquals(0.5f, json.get("mirror_snap_blocks").getAsFloat());
        // As at the next start.
        Config.mirrorReflectionEnabled = true;
        Config.mirrorPixelsPerBlock = 64;
        // Overwriting the fields in memory first proves that load takes the values from the file,
        // as it would at start-up.
        Config.load();
        assertEquals(false, Config.mirrorReflectionEnabled);
        assertEquals(32, Config.mirrorPixelsPerBlock);
        assertEquals(0.5f, Config.mirrorSnapBlocks);
    }

    @Test
    void mirrorTexturesAreLetGoWhenTurningOffOrChangingThePixelsOnly() {
        // The texture must exist before the commands run, so each later null is caused by a
        // command.
        MirrorTextureManager.getOrCreate(MIRROR);
        type("/decocraft mirror_reflection true");
        // Turning reflection on when it may already be on, and changing snap, both keep the
        // texture.
        type("/decocraft mirror_snap 1");
        assertNotNull(MirrorTextureManager.get(MIRROR));
        type("/decocraft mirror_reflection false");
        // Turning reflection off lets the texture go.
        assertNull(MirrorTextureManager.get(MIRROR));

        MirrorTextureManager.getOrCreate(MIRROR);
        // A new pixel density also lets it go, unlike a snap change.
        type("/decocraft mirror_pixels 64");
        assertNull(MirrorTextureManager.get(MIRROR));
    }

    @Test
    void valuesOutOfRangeAreRefusedByTheArguments() {
        // One error line each, and nothing stored.
        assertEquals(1, type("/decocraft mirror_pixels 200").size());
        assertEquals(1, type("/decocraft mirror_snap 5").size());
        assertEquals(1, type("/decocraft mirror_reflection maybe").size());
        // Nothing in this test sets the fields, so they must still equal the values snapshotted in
        // join.
        assertEquals(pixels, Config.mirrorPixelsPerBlock);
        assertEquals(snap, Config.mirrorSnapBlocks);
        assertEquals(enabled, Config.mirrorReflectionEnabled);
    }
}
