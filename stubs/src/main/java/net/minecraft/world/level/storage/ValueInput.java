// Stand-in for Minecraft's ValueInput: saved values read back by key (backed by a CompoundTag here).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/**
 * A class over a CompoundTag here, while Minecraft's ValueInput is an interface.
 */
public class ValueInput {
    private final CompoundTag tag;

    public ValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    public Optional<Integer> getInt(String key) {
        return tag.getInt(key);
    }

    public int getIntOr(String key, int fallback) {
        return tag.getIntOr(key, fallback);
    }

    public Optional<Long> getLong(String key) {
        return tag.getLong(key);
    }

    public float getFloatOr(String key, float fallback) {
        return tag.getFloat(key).orElse(fallback);
    }

    public double getDoubleOr(String key, double fallback) {
        return tag.get(key) instanceof net.minecraft.nbt.NumericTag n ? n.value().doubleValue() : fallback;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return tag.getBoolean(key).orElse(fallback);
    }

    public Optional<String> getString(String key) {
        return tag.getString(key);
    }

    public String getStringOr(String key, String fallback) {
        return tag.getStringOr(key, fallback);
    }

    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        return value == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, value).result();
    }
}
