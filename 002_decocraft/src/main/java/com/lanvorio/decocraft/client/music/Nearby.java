/*
 * The animated block entities around an entity, for the poses that ask which block a player dances
 * on, plays or acts at. The poses ask several times a frame, so the search runs once per entity per
 * game tick and is kept until the clock moves on or the level changes.
 * Choices the tree left open: the search box, 4 blocks sideways and 2 up and down of the entity's
 * block (a dancer stays within 1.5 blocks of the pad, a musician sits or stands at the instrument,
 * an actor is pulled back to a stand within 4 blocks).
 */
package com.lanvorio.decocraft.client.music;

import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

final class Nearby {
    private static final int ACROSS = 4;
    private static final int UP = 2;

    private static final Map<Integer, List<AnimatedTileEntity>> FOUND = new HashMap<>();
    private static long foundAt;
    private static Level foundIn;

    private Nearby() {
    }

    static List<AnimatedTileEntity> around(Entity entity) {
        Level level = entity.level();
        if (level != foundIn || level.getGameTime() != foundAt) {
            FOUND.clear();
            foundIn = level;
            foundAt = level.getGameTime();
        }
        return FOUND.computeIfAbsent(entity.getId(), id -> {
            List<AnimatedTileEntity> found = new ArrayList<>();
            BlockPos at = entity.blockPosition();
            for (BlockPos pos : BlockPos.betweenClosed(at.offset(-ACROSS, -UP, -ACROSS), at.offset(ACROSS, UP, ACROSS)))
                if (level.getBlockEntity(pos) instanceof AnimatedTileEntity te && !te.isRemoved() && te.getMeta() != null)
                    found.add(te);
            return found;
        });
    }
}
