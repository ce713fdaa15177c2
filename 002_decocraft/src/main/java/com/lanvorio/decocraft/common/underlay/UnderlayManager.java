/*
 * The underlays of one level, keyed by block position. On the server it is the level's saved data
 * ("decocraft_underlays"), written as a list of UnderlayData tags each with its position; every
 * change marks it dirty. The client keeps one instance for the level it is in, filled from the
 * server's sync packets and dropped by resetClient when the level changes.
 *
 * The saved data names no data-fix type (null): the tag is the mod's own and has no vanilla
 * upgrades. Placement code adds underlays with setUnderlay and sends SSyncUnderlayAdd itself.
 */
package com.lanvorio.decocraft.common.underlay;

import com.mojang.serialization.Codec;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.Nullable;

public class UnderlayManager extends SavedData {
    private static final Codec<UnderlayManager> CODEC = CompoundTag.CODEC.xmap(UnderlayManager::fromTag, UnderlayManager::toTag);
    private static final SavedDataType<UnderlayManager> TYPE = new SavedDataType<>("decocraft_underlays", UnderlayManager::new, CODEC, null);

    /** The client's copy, for the level the client is in. */
    @Nullable
    private static UnderlayManager client;

    private final Map<BlockPos, UnderlayData> underlays = new HashMap<>();

    /** The level's underlays: the saved data on a server level, the client's copy otherwise. */
    public static @Nullable UnderlayManager get(Level level) {
        if (level instanceof ServerLevel server) return server.getDataStorage().computeIfAbsent(TYPE);
        if (client == null) client = new UnderlayManager();
        return client;
    }

    /** Forgets the client's copy; the server sends the whole set again on join and level change. */
    public static void resetClient() {
        client = null;
    }

    /** A read-only view that follows later changes. */
    public Map<BlockPos, UnderlayData> getAllUnderlays() {
        return Collections.unmodifiableMap(underlays);
    }

    public @Nullable UnderlayData getUnderlay(BlockPos pos) {
        return underlays.get(pos);
    }

    public boolean hasUnderlay(BlockPos pos) {
        return underlays.containsKey(pos);
    }

    /** Puts (or replaces) the underlay at pos and returns the one it replaced, if any. */
    public @Nullable UnderlayData setUnderlay(BlockPos pos, UnderlayData data) {
        setDirty();
        return underlays.put(pos.immutable(), data);
    }

    public void removeUnderlay(BlockPos pos) {
        if (underlays.remove(pos) != null) setDirty();
    }

    private static UnderlayManager fromTag(CompoundTag tag) {
        UnderlayManager manager = new UnderlayManager();
        for (Tag t : tag.getList("underlays").orElseGet(ListTag::new)) {
            if (t instanceof CompoundTag entry) manager.underlays.put(BlockPos.of(entry.getLong("pos").orElse(0L)), UnderlayData.fromNbt(entry));
        }
        return manager;
    }

    private CompoundTag toTag() {
        ListTag list = new ListTag();
        underlays.forEach((pos, data) -> {
            CompoundTag entry = data.toNbt();
            entry.putLong("pos", pos.asLong());
            list.add(entry);
        });
        CompoundTag tag = new CompoundTag();
        tag.put("underlays", list);
        return tag;
    }
}
