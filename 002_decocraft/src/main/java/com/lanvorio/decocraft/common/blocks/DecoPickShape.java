/*
 * The pick shape is what a player aims at and what the block outline shows: the collision shape
 * merged with the model's own pick geometry, with thin parts widened so they can still be hit.
 * Blocks that have one implement pickShape; the static helpers build and query such shapes.
 * Decisions (the tree shows no choice): thicken widens every box side thinner than two pixels to
 * two pixels about its middle, and forAim keeps the boxes that touch, directly or through other
 * boxes, the first box the viewer's ray meets.
 */
package com.lanvorio.decocraft.common.blocks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface DecoPickShape {

    /** Sides thinner than this (two pixels) are widened to it. */
    double MIN_SIDE = 0.125D;

    /** The shape the player aims at, in the block's own coordinates. */
    VoxelShape pickShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context);

    /** Every box widened to at least MIN_SIDE on each axis, about its own middle. */
    static VoxelShape thicken(VoxelShape shape) {
        VoxelShape out = Shapes.empty();
        for (AABB b : shape.toAabbs()) {
            out = Shapes.or(out, Shapes.box(
                    low(b.minX, b.maxX), low(b.minY, b.maxY), low(b.minZ, b.maxZ),
                    high(b.minX, b.maxX), high(b.minY, b.maxY), high(b.minZ, b.maxZ)));
        }
        return out.optimize();
    }

    private static double low(double min, double max) {
        return max - min >= MIN_SIDE ? min : (min + max - MIN_SIDE) / 2;
    }

    private static double high(double min, double max) {
        return max - min >= MIN_SIDE ? max : (min + max + MIN_SIDE) / 2;
    }

    /** The collision shape and the model's pick geometry together. */
    static VoxelShape merged(VoxelShape collision, VoxelShape pick) {
        return Shapes.or(collision, pick).optimize();
    }

    /** The block's pick shape when it has one, else its outline shape. */
    static VoxelShape of(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.getBlock() instanceof DecoPickShape pick
                ? pick.pickShape(state, level, pos, context) : state.getShape(level, pos, context);
    }

    /**
     * The part of the shape the viewing player aims at: the first box on the line of sight and
     * every box joined to it. The whole shape when the context has no player or the ray meets no
     * box of it.
     */
    static VoxelShape forAim(VoxelShape shape, CollisionContext context) {
        if (shape.isEmpty() || !(context instanceof EntityCollisionContext entityContext)
                || !(entityContext.getEntity() instanceof Player player)) {
            return shape;
        }
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1F).scale(player.blockInteractionRange()));
        BlockHitResult hit = player.level().clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) {
            return shape;
        }
        List<AABB> boxes = shape.toAabbs();
        AABB aimed = null;
        double nearest = Double.MAX_VALUE;
        for (AABB box : boxes) {
            Optional<Vec3> at = box.move(hit.getBlockPos()).clip(eye, end);
            if (at.isPresent() && eye.distanceTo(at.get()) < nearest) {
                nearest = eye.distanceTo(at.get());
                aimed = box;
            }
        }
        if (aimed == null) {
            return shape;
        }
        // Grows the part box by box: each box joined to one already in it comes in too.
        List<AABB> part = new ArrayList<>(List.of(aimed));
        boxes.remove(aimed);
        VoxelShape out = Shapes.empty();
        for (int i = 0; i < part.size(); i++) {
            AABB grown = part.get(i).inflate(1.0E-4D);
            for (Iterator<AABB> it = boxes.iterator(); it.hasNext(); ) {
                AABB box = it.next();
                if (box.intersects(grown)) {
                    part.add(box);
                    it.remove();
                }
            }
            out = Shapes.or(out, Shapes.create(part.get(i)));
        }
        return out;
    }
}
