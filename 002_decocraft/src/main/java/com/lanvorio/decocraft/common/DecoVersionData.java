/*
 * The content version a level was last played with, saved with the level. A level that has none
 * yet, or an older one than this mod installs, needs the upgrade warning until the version is
 * brought up to date with setVersion.
 * Decision (the tree shows no choice): versions compare as dot-separated numbers, a missing or
 * unreadable part counting as 0.
 */
package com.lanvorio.decocraft.common;

import com.mojang.serialization.Codec;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DecoVersionData extends SavedData {

    /** The content version this mod installs. */
    public static final String CURRENT = "4.0.0";

    /** Saved as the bare version string. */
    private static final Codec<DecoVersionData> CODEC = Codec.STRING.xmap(DecoVersionData::new, data -> data.version);

    private static final SavedDataType<DecoVersionData> TYPE =
            new SavedDataType<>("decocraft_version", DecoVersionData::new, CODEC, null);

    private String version;

    public DecoVersionData() {
        this("");
    }

    private DecoVersionData(String version) {
        this.version = version;
    }

    /** The level's record, made empty the first time it is asked for. */
    public static DecoVersionData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean needsUpgradeWarning() {
        return compare(version, CURRENT) < 0;
    }

    public void setVersion(String version) {
        this.version = version;
        setDirty();
    }

    /** Compares two versions part by part: "3.9.2" is older than "4.0.0", "" older than both. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(part(x, i), part(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
