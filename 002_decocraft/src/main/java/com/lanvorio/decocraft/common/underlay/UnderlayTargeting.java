/*
 * Finds the underlay under the player's crosshair, on either side: the look ray, as long as the
 * player's block reach, is clipped against every valid underlay's shape; the nearest hit wins, and
 * only when no block outline is hit before it.
 */
package com.lanvorio.decocraft.common.underlay;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class UnderlayTargeting {
    private UnderlayTargeting() {
    }

    public static @Nullable BlockPos pick(Level level, Player player) {
        UnderlayManager manager = UnderlayManager.get(level);
        if (manager == null || manager.getAllUnderlays().isEmpty()) return null;
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1F).scale(player.blockInteractionRange()));
        BlockHitResult block = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        double nearest = block.getType() == HitResult.Type.MISS ? Double.MAX_VALUE : eye.distanceTo(block.getLocation());
        BlockPos best = null;
        for (Map.Entry<BlockPos, UnderlayData> e : manager.getAllUnderlays().entrySet()) {
            if (!e.getValue().isValid()) continue;
            BlockHitResult hit = UnderlayCollision.localShape(e.getValue()).clip(eye, end, e.getKey());
            if (hit == null) continue;
            double d = eye.distanceTo(hit.getLocation());
            // a tie with the block hit goes to the underlay: it lies on the block's face
            if (d <= nearest) {
                nearest = d;
                best = e.getKey();
            }
        }
        return best;
    }
}
