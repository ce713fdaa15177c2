/*
 * The contents of every storage block of one level, kept as saved data of that level (file
 * "decocraft_storage") so they survive the block entity and the world being reloaded. A record is
 * keyed by the block's position as "x_y_z" and holds the item list with the grid size it was
 * written for. Records live on the server only; getInstance answers null on a client level.
 * Every change marks the data dirty so the level saves it. On disk each record is a compound of
 * Width, Height and Items (one entry per slot, in slot order). Items are read and written with
 * the level's registries, which an enchanted item needs: records read from disk stay a tag until
 * getInstance hands them out.
 * Choice the tree left open: data per level rather than per server, because the key carries no
 * dimension and two levels can have storage at the same coordinates.
 */
package com.lanvorio.decocraft.common.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.Nullable;

public class SharedStorageManager extends SavedData {

    public static final Codec<SharedStorageManager> CODEC =
            CompoundTag.CODEC.xmap(SharedStorageManager::load, SharedStorageManager::save);

    public static final SavedDataType<SharedStorageManager> TYPE =
            new SavedDataType<>("decocraft_storage", SharedStorageManager::new, CODEC, null);

    private final Map<String, StorageData> storages = new HashMap<>();
    /** The records as read from disk, until getInstance reads them with the level's registries. */
    private @Nullable CompoundTag unread;
    /** The level's registry ops, set by the first getInstance; records change only after it. */
    private @Nullable DynamicOps<Tag> ops;

    /** One storage block's contents and the grid size they were written for. */
    public static class StorageData {
        public NonNullList<ItemStack> inventory;
        public int width;
        public int height;

        public StorageData(NonNullList<ItemStack> inventory, int width, int height) {
            this.inventory = inventory;
            this.width = width;
            this.height = height;
        }
    }

    /** The level's records; null on a client level. */
    public static @Nullable SharedStorageManager getInstance(Level level) {
        if (!(level instanceof ServerLevel server)) return null;
        SharedStorageManager manager = server.getDataStorage().computeIfAbsent(TYPE);
        if (manager.ops == null) {
            manager.ops = server.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            if (manager.unread != null) manager.read(manager.unread);
            manager.unread = null;
        }
        return manager;
    }

    public @Nullable StorageData getStorage(String id) {
        return storages.get(id);
    }

    /** The record for id, made empty with width × height slots when there is none. */
    public StorageData getOrCreateStorage(String id, int width, int height) {
        StorageData data = storages.get(id);
        if (data == null) {
            data = new StorageData(NonNullList.withSize(width * height, ItemStack.EMPTY), width, height);
            storages.put(id, data);
            setDirty();
        }
        return data;
    }

    public void updateStorage(String id, StorageData data) {
        storages.put(id, data);
        setDirty();
    }

    public void removeStorage(String id) {
        if (storages.remove(id) != null) setDirty();
    }

    private CompoundTag save() {
        if (unread != null) return unread;
        CompoundTag root = new CompoundTag();
        for (Map.Entry<String, StorageData> e : storages.entrySet()) {
            CompoundTag record = new CompoundTag();
            record.putInt("Width", e.getValue().width);
            record.putInt("Height", e.getValue().height);
            ListTag items = new ListTag();
            for (ItemStack stack : e.getValue().inventory)
                items.add(ItemStack.OPTIONAL_CODEC.encodeStart(ops, stack).result().orElseGet(CompoundTag::new));
            record.put("Items", items);
            root.put(e.getKey(), record);
        }
        return root;
    }

    private static SharedStorageManager load(CompoundTag root) {
        SharedStorageManager manager = new SharedStorageManager();
        manager.unread = root;
        return manager;
    }

    private void read(CompoundTag root) {
        for (String id : root.keySet()) {
            CompoundTag record = root.getCompound(id).orElseGet(CompoundTag::new);
            ListTag items = record.getList("Items").orElseGet(ListTag::new);
            NonNullList<ItemStack> inventory = NonNullList.withSize(items.size(), ItemStack.EMPTY);
            // A slot that does not decode stays empty rather than failing the whole level.
            for (int i = 0; i < items.size(); i++) {
                Tag item = items.get(i);
                inventory.set(i, ItemStack.OPTIONAL_CODEC.parse(ops, item).result().orElse(ItemStack.EMPTY));
            }
            storages.put(id, new StorageData(inventory, record.getIntOr("Width", 3), record.getIntOr("Height", 6)));
        }
    }
}
