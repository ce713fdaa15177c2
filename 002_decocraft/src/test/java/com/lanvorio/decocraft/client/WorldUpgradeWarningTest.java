/*
 * Builds world folders under the game's saves directory whose data folder holds empty files named
 * like the mod's data. It then opens them through WorldOpenFlows and checks whether a backup
 * confirmation screen comes first. Only file presence matters: decocraft_underlays.dat without
 * decocraft_version.dat marks an older world, and confirming writes a marker file and opens it.
 */
package com.lanvorio.decocraft.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import org.junit.jupiter.api.Test;

/** The upgrade warning shown when a world saved by an older version is opened (WorldOpenFlowsMixin). */
class WorldUpgradeWarningTest {
    private final Minecraft mc = Minecraft.getInstance();
    private final Path saves = FabricLoader.getInstance().getGameDir().resolve("saves");

    /**
     * Deletes any marker left by an earlier run so the warning can appear again; the data files
     * are written empty since only their names are looked at.
     */
    private Path world(String name, String... dataFiles) throws IOException {
        Path data = saves.resolve(name).resolve("data");
        Files.createDirectories(data);
        Files.deleteIfExists(data.resolve("decocraft_version_checked.marker"));
        for (String file : dataFiles) Files.writeString(data.resolve(file), "");
        return data;
    }

    @Test
    void aWorldWithOlderDataAsksForABackupFirstAndOpensOnceConfirmedButANewerOneOpensAtOnce() throws IOException {
        // The getClass call forces HostStart's initializer, so the host is started before
        // WorldOpenFlows is used.
        HostStart.HOST.getClass();
        WorldOpenFlows flows = new WorldOpenFlows(mc);
        Path old = world("older_world", "decocraft_underlays.dat");
        flows.openWorld("older_world", () -> {});
        assertNull(flows.opened);
        // Proceeding on the confirm screen is what lets opening go on; until then opened stays
        // null.
        assertInstanceOf(BackupConfirmScreen.class, mc.gui.screen()).proceed(false);
        assertTrue(Files.exists(old.resolve("decocraft_version_checked.marker")));
        assertNotNull(flows.opened);

        // Screen and opened are reset so the second world's result is not confused with the first.
        mc.gui.setScreen(null);
        flows.opened = null;
        world("newer_world", "decocraft_underlays.dat", "decocraft_version.dat");
        flows.openWorld("newer_world", () -> {});
        assertNotNull(flows.opened);
        assertNull(mc.gui.screen());
    }
}
