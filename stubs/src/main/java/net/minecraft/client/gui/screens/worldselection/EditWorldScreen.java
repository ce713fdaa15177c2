// Stand-in for Minecraft's EditWorldScreen: the world backup step before opening a world.
package net.minecraft.client.gui.screens.worldselection;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.storage.LevelStorageSource;

public final class EditWorldScreen {
    private EditWorldScreen() {}

    /** The stand-in makes no backup file: the future completes at once. */
    public static CompletableFuture<Void> conditionallyMakeBackupAndShowToast(boolean backup, LevelStorageSource.LevelStorageAccess access) {
        return CompletableFuture.completedFuture(null);
    }
}
