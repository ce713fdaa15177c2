/*
 * Holds back opening a world whose data folder has files with the mod's prefix but neither the
 * version file nor the checked marker, and shows a backup confirmation screen first. The injected
 * handler inspects three paths under the world's data directory. If the version file or marker
 * exists, or no prefixed file exists, the original method runs untouched. Otherwise it cancels the
 * call and shows the screen. Cancelling closes the storage access and runs the caller's cancel
 * callback. Proceeding optionally backs up, writes the marker, and calls the original method
 * again, which now skips the check for that one call.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.serialization.Dynamic;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.BackupConfirmScreen;
import net.minecraft.client.gui.screens.worldselection.EditWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects a version compatibility check before any world is loaded.
 * Checks the world directory for pre-4.0 Decocraft data before
 * the world is opened, using the BackupConfirmScreen flow.
 */
@Mixin(WorldOpenFlows.class)
public abstract class WorldOpenFlowsMixin {

    @Shadow @Final private Minecraft minecraft;

    @Unique
    private boolean decocraft$skipNextCheck;

    /**
     * Shadow stub: calling it from the handler runs the real target method, including this
     * injection again.
     */
    @Shadow
    private void upgradeAndOpenWorld(LevelStorageSource.LevelStorageAccess worldAccess, Dynamic<?> levelDataTag, Runnable onCancel) {
    }

    /**
     * require = 0 lets the game start even if this injection point is not found; the check is then
     * simply skipped.
     */
    @Inject(method = "upgradeAndOpenWorld", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$checkVersionBeforeLoad(LevelStorageSource.LevelStorageAccess worldAccess, Dynamic<?> levelDataTag, Runnable onCancel, CallbackInfo ci) {
        if (decocraft$skipNextCheck) {
            decocraft$skipNextCheck = false;
            return;
        }
        Path worldDir = worldAccess.getLevelPath(LevelResource.ROOT);
        Path versionFile = worldDir.resolve("data").resolve("decocraft_version.dat");
        Path markerFile = worldDir.resolve("data").resolve("decocraft_version_checked.marker");

        // Only show for world versions that have actual Decocraft saved data files.
        // A pure 4.x world has the version file; a checked pre-4.0 world has the marker.
        // If both are absent but decocraft_ data files exist, it's a pre-4.0 world.
        if (Files.exists(versionFile) || Files.exists(markerFile)) {
            // Either file means the world was already handled, so loading continues with no
            // prompt.
            return;
        }
        Path dataDir = worldDir.resolve("data");
        boolean hasDecocraftData = false;
        if (Files.isDirectory(dataDir)) {
            try (Stream<Path> files = Files.list(dataDir)) {
                // The version file also has this prefix, but it was ruled out above, so a match
                // here means other prefixed data files. A listing error leaves the flag false and
                // the world opens normally.
                hasDecocraftData = files.anyMatch(f -> f.getFileName().toString().startsWith("decocraft_"));
            } catch (Exception ignored) {}
        }
        if (!hasDecocraftData) {
            return;
        }

        // Cancelling stops the original load; it resumes only through the confirm callback below.
        ci.cancel();

        Component title = Component.literal("§e[Decocraft 4.0] World Compatibility Warning");
        Component description = Component.literal(
            "Decocraft 4.0 uses a new pack system. " +
            "If this world was previously used with an older version of Decocraft, " +
            "some placed items may belong to content packs that are not currently installed.\n\n" +
            "Please make sure you have the required packs before continuing, " +
            "or placed items may be lost.\n\n" +
            "It is strongly recommended to make a backup before proceeding."
        );

        minecraft.gui.setScreen(new BackupConfirmScreen(
            () -> {
                // The access is closed here because the cancelled load never reaches its own
                // close.
                worldAccess.safeClose();
                onCancel.run();
            },
            (backup, eraseCache) -> {
                // Runs the continuation on the client thread, since the client instance is passed
                // as the executor; the eraseCache choice is not used.
                EditWorldScreen.conditionallyMakeBackupAndShowToast(backup, worldAccess).thenAcceptAsync(v -> {
                    // The marker keeps later loads from prompting; the flag lets this re-entry
                    // skip the check even if the marker could not be written.
                    writeVersionMarker(worldDir);
                    decocraft$skipNextCheck = true;
                    upgradeAndOpenWorld(worldAccess, levelDataTag, onCancel);
                }, minecraft);
            },
            title, description, false
        ));
    }

    @Unique
    private static void writeVersionMarker(Path worldDir) {
        try {
            Path dataDir = worldDir.resolve("data");
            Files.createDirectories(dataDir);
            Path marker = dataDir.resolve("decocraft_version_checked.marker");
            // Only the marker's existence is checked above; its content is never read in this
            // code.
            Files.writeString(marker, "4.0.0");
        } catch (Exception ignored) {}
    }
}
