// Stand-in for Minecraft's SyncedDataHolder: an object told when its synced values change.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> key);
}
