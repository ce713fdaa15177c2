/*
 * Client-only animated block entities standing in for the animated underlays, which have no block
 * entity of their own. An underlay counts as animated when its animation (the underlay's own, else
 * its entry's default_animation) names an animation of its model. of keeps one stand-in per
 * position, made on first use with the entry's meta and model on a borrowed state, and switches it
 * to the underlay's animation when the server sends another one (a material change makes a new
 * stand-in). tick drops the stand-ins whose underlay is gone or no longer animated; clear forgets
 * them all when the level goes away.
 */
package com.lanvorio.decocraft.client.render;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.jspecify.annotations.Nullable;

/** Stand-in block entities that play the animated underlays. */
@Environment(EnvType.CLIENT)
public final class UnderlayAnimations {
    private UnderlayAnimations() {
    }

    private record Playing(UnderlayData data, AnimatedTileEntity entity) {
    }

    private static final Map<BlockPos, Playing> PLAYING = new HashMap<>();
    private static @Nullable ClientLevel playingIn;

    /** The animation the underlay plays: its own, else its entry's default. */
    private static @Nullable String animation(UnderlayData data, JsonContainer.Entry meta) {
        return data.getAnimation().isEmpty() ? meta.default_animation : data.getAnimation();
    }

    public static boolean animated(UnderlayData data) {
        JsonContainer.Entry meta = ModuleBlocks.MAT_TO_ENTRY.get(data.getMaterialId());
        BBModel model = ModuleBlocks.MAT_TO_BB_MODEL.get(data.getMaterialId());
        if (meta == null || model == null || model.animationPerName == null) return false;
        String name = animation(data, meta);
        return name != null && model.animationPerName.containsKey(name);
    }

    public static @Nullable AnimatedTileEntity of(ClientLevel level, BlockPos pos, UnderlayData data) {
        if (level != playingIn) {
            clear();
            playingIn = level;
        }
        Playing playing = PLAYING.get(pos);
        // The manager keeps the same data instance until the server sends a change.
        if (playing != null && playing.data == data) return playing.entity;
        AnimatedTileEntity entity;
        if (playing != null && playing.data.getMaterialId().equals(data.getMaterialId())) {
            entity = playing.entity;
        } else {
            JsonContainer.Entry meta = ModuleBlocks.MAT_TO_ENTRY.get(data.getMaterialId());
            BBModel model = ModuleBlocks.MAT_TO_BB_MODEL.get(data.getMaterialId());
            if (meta == null || model == null) return null;
            entity = new AnimatedTileEntity(pos.immutable(), Blocks.AIR.defaultBlockState(), meta, model);
            entity.setLevel(level);
        }
        String name = animation(data, entity.getMeta());
        if (name != null && !name.equals(entity.getAnimationName())) entity.setAnimationName(name);
        PLAYING.put(pos.immutable(), new Playing(data, entity));
        return entity;
    }

    public static void tick(ClientLevel level) {
        if (level != playingIn) {
            clear();
            return;
        }
        UnderlayManager manager = UnderlayManager.get(level);
        PLAYING.entrySet().removeIf(e -> {
            UnderlayData now = manager == null ? null : manager.getUnderlay(e.getKey());
            return now == null || !now.getMaterialId().equals(e.getValue().data.getMaterialId()) || !animated(now);
        });
    }

    public static void clear() {
        PLAYING.clear();
        playingIn = null;
    }
}
