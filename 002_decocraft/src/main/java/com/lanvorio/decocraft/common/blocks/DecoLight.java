/*
 * Lights that a toggle_light action switches on and off. Their blocks carry LIT: a lit state
 * emits the entry's light level and draws the plain model, an unlit one emits nothing and draws
 * the "__off" model copy. Older worlds kept a separate lit block "<id>_on" next to the unlit one;
 * such a block is still registered from a copy of the entry (legacyEntry) and turns itself into
 * the lit state of the real block on its first server tick (convertLegacy).
 * Decisions (the tree shows no choice): a light toggles when its on_use or shift_on_use action
 * has toggle_light; it starts lit when its script gives light (script.light > 0), as the lit half
 * of the old pairs did, and unlit otherwise.
 */
package com.lanvorio.decocraft.common.blocks;

import com.google.gson.Gson;
import com.lanvorio.decocraft.common.JsonContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

public final class DecoLight {

    /** Blockstate key "lit"; false draws the __off model. */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    private static final String SUFFIX = "__off";

    /** Copies entries field by field for the legacy partner. */
    private static final Gson GSON = new Gson();

    private DecoLight() {
    }

    public static boolean toggles(@Nullable JsonContainer.Entry entry) {
        return entry != null && entry.script != null
                && (toggles(entry.script.on_use) || toggles(entry.script.shift_on_use));
    }

    private static boolean toggles(@Nullable JsonContainer.Action action) {
        return action != null && action.toggle_light;
    }

    public static boolean startsLit(@Nullable JsonContainer.Entry entry) {
        return toggles(entry) && entry.script.light > 0;
    }

    /** The light level 0..15 of a state: none while unlit, else the entry's lighting. */
    public static int emission(JsonContainer.Entry entry, BlockState state) {
        if (state.hasProperty(LIT) && !state.getValue(LIT)) {
            return 0;
        }
        return Math.max(0, Math.min(15, entry.lighting));
    }

    /** Switches the light at pos, on the server; a block without LIT stays as it is. */
    public static void toggle(Level level, BlockPos pos, BlockState state) {
        // The block is read again because a link earlier in the same action may have replaced it.
        BlockState now = level.getBlockState(pos);
        if (level.isClientSide() || !now.hasProperty(LIT)) {
            return;
        }
        level.setBlock(pos, now.setValue(LIT, !now.getValue(LIT)), 3);
    }

    /** Replaces a legacy lit block by the lit state of the block it stands for, on the server. */
    public static void convertLegacy(Level level, BlockPos pos, BlockState state, String legacyLitOf) {
        if (level.isClientSide()) {
            return;
        }
        // The link swap keeps facing, water, lift, rotation, display items and storage.
        DecocraftBlock.scriptLink(level, pos, state, legacyLitOf);
        BlockState now = level.getBlockState(pos);
        if (now.getBlock() != state.getBlock() && now.hasProperty(LIT) && !now.getValue(LIT)) {
            level.setBlock(pos, now.setValue(LIT, true), 3);
        }
    }

    /**
     * The entry of the legacy lit block "<id>_on": a copy of the light's entry, hidden, dropping
     * the light itself and naming it in legacy_lit_of.
     */
    public static JsonContainer.Entry legacyEntry(JsonContainer.Entry entry, String id) {
        JsonContainer.Entry legacy = GSON.fromJson(GSON.toJsonTree(entry), JsonContainer.Entry.class);
        legacy.decoref = id + "_on";
        legacy.hidden = true;
        legacy.loot = id;
        legacy.legacy_lit_of = id;
        return legacy;
    }

    /** Drops a trailing "__off": "lamp__off" gives "lamp". */
    public static String stripModelSuffix(String name) {
        return name.endsWith(SUFFIX) ? name.substring(0, name.length() - SUFFIX.length()) : name;
    }
}
