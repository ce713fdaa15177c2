// Stand-in for Minecraft's SynchedEntityData: an entity's synced values; setting a changed value tells the entity.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();

    private final SyncedDataHolder holder;
    private final Object[] values;

    private SynchedEntityData(SyncedDataHolder holder, Object[] values) {
        this.holder = holder;
        this.values = values;
    }

    /** Ids follow on from those of the class's superclasses, as in the game. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
            if (ID_COUNTS.containsKey(c)) {
                id = ID_COUNTS.get(c);
                break;
            }
        }
        id = Math.max(id, ID_COUNTS.getOrDefault(clazz, 0));
        // No cap is checked here, unlike the game, which throws once an id passes 254.
        ID_COUNTS.put(clazz, id + 1);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        return (T) values[key.id()];
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        set(key, value, false);
    }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        // Nothing is marked dirty or sent to clients here; only the holder is told.
        if (force || !Objects.equals(values[key.id()], value)) {
            values[key.id()] = value;
            holder.onSyncedDataUpdated(key);
        }
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(SyncedDataHolder holder) {
            this.holder = holder;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            values.put(key.id(), value);
            return this;
        }

        public SynchedEntityData build() {
            // Ids left undefined in a gap stay null here, where the game's builder throws.
            int size = values.keySet().stream().mapToInt(i -> i + 1).max().orElse(0);
            Object[] out = new Object[size];
            values.forEach((k, v) -> out[k] = v);
            return new SynchedEntityData(holder, out);
        }
    }
}
