/*
 * Footprints of blocks whose shape reaches into neighbouring cells. The block itself is the
 * master; every other cell its shape covers is filled with a DecoFillerBlock cell that points back
 * at it, so the whole model collides, can be aimed at and breaks as one. Cells are only put where
 * the world has room (replaceable blocks), never further than 4 blocks from the master, and are
 * cleared inside a DecoFillerBlock cleanup so that clearing them leaves the master standing.
 * Shapes are kept facing north and turned to a model yaw: the Minecraft yaw of the facing (south
 * 0, west 90, north 180, east 270), or (sub-rotation - 1) × 45 for the 45° sub-rotations 1..8 of
 * rotatable blocks. Turned shapes are cached per shape and angle.
 * Decision (the tree shows no choice): a box must reach more than one pixel into a cell to cover
 * it, the same slack the hit box parse trims, so lifted or slightly overhanging models stay in
 * their own cell.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.tileentities.DecocraftTileEntity;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DecoFootprint {

    /** Furthest a cell may lie from its master on any axis (the filler offsets hold -4..4). */
    public static final int REACH = 4;

    /** How far a box may overhang into a cell without covering it: one pixel. */
    private static final double SLACK = 1 / 16D + 1.0E-6D;

    /** Turned shapes per north shape instance, by angle in [0, 360). */
    private static final Map<VoxelShape, Map<Float, VoxelShape>> TURNED = Collections.synchronizedMap(new WeakHashMap<>());

    private DecoFootprint() {
    }

    /** Model yaw in degrees: the sub-rotation's when it has one (1..8), else the facing's. */
    public static float yaw(BlockState state, int subRotation) {
        if (!state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return Math.max(0, subRotation - 1) * 45F;
        }
        return DecoSeating.yaw(state.getValue(BlockStateProperties.HORIZONTAL_FACING), subRotation);
    }

    /** The sub-rotation kept by the block entity at pos; 0 when there is none. */
    public static int subRotation(BlockGetter level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof AnimatedTileEntity animated) {
            return animated.getSubRotation();
        }
        return be instanceof DecocraftTileEntity deco ? deco.getSubRotation() : 0;
    }

    /**
     * The north shape turned to a model yaw. North is yaw 180, so that angle gives the shape back
     * and every other one turns it by the difference: 270 (east) maps x, z to 1 - z, x.
     */
    public static VoxelShape rotated(VoxelShape north, float degrees) {
        float angle = ((degrees % 360F) + 360F) % 360F;
        return TURNED.computeIfAbsent(north, s -> new ConcurrentHashMap<>())
                .computeIfAbsent(angle, a -> turn(north, a - 180F));
    }

    private static VoxelShape turn(VoxelShape shape, float by) {
        double r = Math.toRadians(by), cos = Math.cos(r), sin = Math.sin(r);
        // Quarter turns are made exact, so turned boxes keep their faces on the pixel grid.
        if (by % 90F == 0F) {
            cos = Math.round(cos);
            sin = Math.round(sin);
        }
        VoxelShape out = Shapes.empty();
        for (AABB b : shape.toAabbs()) {
            double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
            for (double x : new double[] {b.minX - 0.5, b.maxX - 0.5}) {
                for (double z : new double[] {b.minZ - 0.5, b.maxZ - 0.5}) {
                    // The heading turn: (0, 0, 1) turned by 90 gives (-1, 0, 0).
                    double tx = x * cos - z * sin, tz = x * sin + z * cos;
                    minX = Math.min(minX, tx);
                    maxX = Math.max(maxX, tx);
                    minZ = Math.min(minZ, tz);
                    maxZ = Math.max(maxZ, tz);
                }
            }
            out = Shapes.or(out, Shapes.box(minX + 0.5, b.minY, minZ + 0.5, maxX + 0.5, b.maxY, maxZ + 0.5));
        }
        return out.optimize();
    }

    /** The bounds of the north shape turned to a model yaw; the shape must not be empty. */
    public static AABB turnedBox(VoxelShape north, float degrees) {
        return rotated(north, degrees).bounds();
    }

    /** A block's own shape facing north; a full cell for blocks without model shapes. */
    public static VoxelShape northShape(Block block) {
        if (block instanceof DecoAnimatedBlock animated) {
            return animated.northShape();
        }
        VoxelShape[] shapes = block instanceof DecocraftBlock deco ? deco.getShape() : null;
        return shapes != null && shapes.length > 0 ? shapes[0] : Shapes.block();
    }

    /** Whether a state can own a footprint. */
    public static boolean isMaster(BlockState state) {
        return state.getBlock() instanceof DecocraftBlock || state.getBlock() instanceof DecoAnimatedBlock;
    }

    /** Offsets of the cells other than the master's own that the shape covers, within REACH. */
    public static Iterable<BlockPos> cells(VoxelShape shape) {
        Set<BlockPos> out = new LinkedHashSet<>();
        for (AABB b : shape.toAabbs()) {
            for (int x = first(b.minX); x <= last(b.maxX); x++) {
                for (int y = first(b.minY); y <= last(b.maxY); y++) {
                    for (int z = first(b.minZ); z <= last(b.maxZ); z++) {
                        if (x != 0 || y != 0 || z != 0) {
                            out.add(new BlockPos(x, y, z));
                        }
                    }
                }
            }
        }
        return out;
    }

    private static int first(double min) {
        return Math.max(-REACH, (int) Math.floor(min + SLACK));
    }

    private static int last(double max) {
        return Math.min(REACH, (int) Math.ceil(max - SLACK) - 1);
    }

    /** Whether every cell the turned shape covers around pos is inside the world and free. */
    public static boolean canPlace(Level level, BlockPos pos, VoxelShape turnedShape) {
        for (BlockPos offset : cells(turnedShape)) {
            BlockPos cell = pos.offset(offset);
            if (level.isOutsideBuildHeight(cell) || !level.getBlockState(cell).canBeReplaced()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills the free cells the master's shape covers, on the server. Cells standing in a water
     * source are waterlogged; a roof master gets roof cells.
     */
    public static void place(Level level, BlockPos pos, VoxelShape shape) {
        if (level.isClientSide()) {
            return;
        }
        boolean roof = DecoFillerBlock.isRoof(level.getBlockState(pos).getBlock());
        for (BlockPos offset : cells(shape)) {
            BlockPos cell = pos.offset(offset);
            BlockState there = level.getBlockState(cell);
            if (level.isOutsideBuildHeight(cell) || !there.canBeReplaced()) {
                continue;
            }
            FluidState fluid = there.getFluidState();
            level.setBlock(cell, DecoFillerBlock.stateFor(offset, fluid.is(Fluids.WATER) && fluid.isSource(), roof), 3);
        }
    }

    /** Clears the cells that point at pos, leaving their water; the master is not touched. */
    public static void remove(Level level, BlockPos pos) {
        if (level.isClientSide()) {
            return;
        }
        DecoFillerBlock.beginCleanup();
        try {
            for (BlockPos cell : BlockPos.betweenClosed(pos.offset(-REACH, -REACH, -REACH), pos.offset(REACH, REACH, REACH))) {
                BlockState state = level.getBlockState(cell);
                if (state.getBlock() instanceof DecoFillerBlock && pos.equals(DecoFillerBlock.masterOf(state, cell))) {
                    level.removeBlock(cell.immutable(), false);
                }
            }
        } finally {
            DecoFillerBlock.endCleanup();
        }
    }

    /** Fills the footprint of the block at pos anew, after its shape may have changed. */
    public static void refill(Level level, BlockPos pos) {
        if (level.isClientSide()) {
            return;
        }
        remove(level, pos);
        BlockState state = level.getBlockState(pos);
        if (isMaster(state)) {
            place(level, pos, state.getShape(level, pos));
        }
    }
}
