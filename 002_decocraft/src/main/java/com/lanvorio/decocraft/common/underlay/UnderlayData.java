/*
 * Immutable value for an underlay's model id, material id, facing and animation mode. The
 * constructor turns any null input into an empty string, or UP for facing, so no getter ever
 * returns null. toNbt and fromNbt round-trip the value through a CompoundTag, and fromNbt falls
 * back to the same defaults for missing or unreadable entries.
 */
package com.lanvorio.decocraft.common.underlay;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

/**
 * Underlay payload: model, material, facing and an optional animation, stored as NBT.
 */
public class UnderlayData {
    /**
     * Shared empty value with no model and no material, so isValid is false. fromNbt returns it
     * for a null tag.
     */
    public static final UnderlayData NONE = new UnderlayData("", "", Direction.UP);

    private final String modelId;
    private final String materialId;
    private final Direction facing;
    private final String animation;

    public UnderlayData(String modelId, String materialId, Direction facing) {
        this(modelId, materialId, facing, "");
    }

    public UnderlayData(String modelId, String materialId, Direction facing, String animation) {
        this.modelId = modelId != null ? modelId : "";
        this.materialId = materialId != null ? materialId : "";
        this.facing = facing != null ? facing : Direction.UP;
        this.animation = animation != null ? animation : "";
    }

    /**
     * Animation mode of the underlay; empty when none is set.
     */
    public String getAnimation() { return animation; }

    /** Returns a copy with the animation mode replaced. */
    public UnderlayData withAnimation(String animation) {
        return new UnderlayData(modelId, materialId, facing, animation);
    }

    public String getModelId() {
        return modelId;
    }

    public String getMaterialId() {
        return materialId;
    }

    public Direction getFacing() {
        return facing;
    }

    /**
     * Only the two ids count: facing and animation always have a value, so any value whose ids are
     * both set is valid, and NONE never is.
     */
    public boolean isValid() {
        return !modelId.isEmpty() && !materialId.isEmpty();
    }

    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("modelId", modelId);
        nbt.putString("materialId", materialId);
        // Stored as the direction's name, the form Direction.byName in fromNbt looks up.
        nbt.putString("facing", facing.getName());
        // The key is left out when there is no animation. fromNbt reads a missing key back as an
        // empty string, so the round trip still matches.
        if (!animation.isEmpty()) {
            nbt.putString("animation", animation);
        }

        return nbt;
    }

    public static UnderlayData fromNbt(CompoundTag nbt) {
        if (nbt == null) {
            return NONE;
        }

        // A missing key gives an empty name. byName finds no direction for it, so the value falls
        // through to UP below.
        String facingName = nbt.getString("facing").orElse("");
        Direction facing = Direction.UP;
        // Both a null result and an exception end at UP, so an absent or unknown facing string
        // yields UP and is never rejected.
        try {
            facing = Direction.byName(facingName);
            if (facing == null) {
                facing = Direction.UP;
            }
        } catch (Exception ignored) {
            facing = Direction.UP;
        }

        // Any missing key becomes an empty string. A tag without modelId or materialId therefore
        // loads as an invalid value, not as an error.
        return new UnderlayData(
            nbt.getString("modelId").orElse(""),
            nbt.getString("materialId").orElse(""),
            facing,
            nbt.getString("animation").orElse("")
        );
    }
}
