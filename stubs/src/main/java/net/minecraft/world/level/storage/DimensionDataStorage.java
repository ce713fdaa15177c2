// Stand-in for Minecraft's DimensionDataStorage: a level's saved data, one instance per type; saving writes each dirty one through its type's codec into the level's data files (tags by id, kept by the server here), from which a type is read back when a level is made again.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();
    private final Map<String, Tag> files;

    public DimensionDataStorage(Map<String, Tag> files) {
        this.files = files;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, t -> {
            Tag saved = files.get(type.id());
            return saved == null ? type.constructor().get() : type.codec().parse(NbtOps.INSTANCE, saved).result().orElseThrow();
        });
    }

    @SuppressWarnings("unchecked")
    public void saveAndJoin() {
        cache.forEach((type, data) -> {
            if (!data.isDirty()) return;
            files.put(type.id(), ((Codec<SavedData>) type.codec()).encodeStart(NbtOps.INSTANCE, data).result().orElseThrow());
            data.setDirty(false);
        });
    }
}
