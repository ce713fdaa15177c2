// Stand-in for Minecraft's WorldOpenFlows: opens a saved world (a mixin target here); opening one only notes it.
package net.minecraft.client.gui.screens.worldselection;

import com.mojang.serialization.Dynamic;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.storage.LevelStorageSource;

public class WorldOpenFlows {
    private final Minecraft minecraft;
    /** The world last opened. */
    public LevelStorageSource.LevelStorageAccess opened;

    public WorldOpenFlows(Minecraft minecraft) { this.minecraft = minecraft; }

    /** Opens the world saved under saves/levelId: its storage is accessed, then it is upgraded and opened. */
    public void openWorld(String levelId, Runnable onCancel) {
        upgradeAndOpenWorld(new LevelStorageSource.LevelStorageAccess(FabricLoader.getInstance().getGameDir().resolve("saves").resolve(levelId)), null, onCancel);
    }

    private void upgradeAndOpenWorld(LevelStorageSource.LevelStorageAccess worldAccess, Dynamic<?> levelDataTag, Runnable onCancel) {
        opened = worldAccess;
    }
}
