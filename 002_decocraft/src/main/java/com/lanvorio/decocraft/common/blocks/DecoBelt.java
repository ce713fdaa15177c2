/*
 * A conveyor belt on an animated block: every tick it carries the entities standing on the block's
 * top by the belt's speed along the belt's direction, turned with the block. The entry's belt
 * section gives the speed (blocks per second) and, optionally, the animations during which the
 * belt runs ("during", "a|b" for several). The direction runs from the model's belt_start locator
 * to its belt_end locator; without both it runs towards the model's front (-Z in the model's own
 * frame, which faces north). The tick runs on both sides, and each side moves only the entities
 * whose movement it owns (the server moves items and mobs, a client moves its own player), so the
 * carrying is not fought over. An entity is only moved where it does not run into anything.
 * Choices the tree left open: the belt surface is the block's own cell, from the top of its shape
 * up to half a block above it; riders are carried with their mount, not on their own.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class DecoBelt {

    /** Blocks per tick. */
    private final float step;

    /** Animations the belt runs during; null runs always. */
    private final String @Nullable [] during;

    /** Unit direction in the model's own frame. */
    private final Vec3 along;

    private DecoBelt(float step, String @Nullable [] during, Vec3 along) {
        this.step = step;
        this.during = during;
        this.along = along;
    }

    public static DecoBelt load(JsonContainer.Entry entry, BBModel model) {
        Vec3 along = new Vec3(0, 0, -1);
        BBModelParts.Locator from = model == null ? null : model.locators.get("belt_start");
        BBModelParts.Locator to = model == null ? null : model.locators.get("belt_end");
        if (from != null && to != null && from.position != null && to.position != null) {
            Vec3 d = new Vec3(to.position.x - from.position.x, 0, to.position.z - from.position.z);
            if (d.lengthSqr() > 1e-6) along = d.normalize();
        }
        String[] during = entry.belt.during == null ? null
                : Arrays.stream(entry.belt.during.split("\\|")).map(String::trim).toArray(String[]::new);
        return new DecoBelt(entry.belt.speed / 20f, during, along);
    }

    public void tick(Level level, BlockPos pos, BlockState state, int subRotation, @Nullable String animationName) {
        if (step == 0 || during != null && !Arrays.asList(during).contains(animationName)) return;
        Vec3 move = DecoSeating.rotate(along, DecoFootprint.yaw(state, subRotation)).scale(step);
        VoxelShape shape = state.getShape(level, pos);
        double top = pos.getY() + (shape.isEmpty() ? 1 : shape.max(Direction.Axis.Y));
        AABB surface = new AABB(pos.getX(), top - 0.05, pos.getZ(), pos.getX() + 1, top + 0.5, pos.getZ() + 1);
        for (Entity e : level.getEntitiesOfClass(Entity.class, surface,
                e -> !e.isPassenger() && e.isLocalInstanceAuthoritative())) {
            if (level.noCollision(e, e.getBoundingBox().move(move.x, 0, move.z)))
                e.setPos(e.getX() + move.x, e.getY(), e.getZ() + move.z);
        }
    }
}
