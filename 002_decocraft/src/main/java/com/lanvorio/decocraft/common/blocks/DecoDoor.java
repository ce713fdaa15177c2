/*
 * Door mirroring for double doors. A door entry's blocks carry MIRRORED; a mirrored door uses its
 * model flipped left to right (the "__m" model copies) and the matching flipped shapes. A door
 * placed beside an unmirrored door of the same block and facing comes out mirrored, so the two
 * form a pair. Rotating or mirroring the block leaves MIRRORED as it is.
 * Decisions (the tree shows no choice): door entries are those of type "door"; a pair forms on
 * either side; the flip is about the block's middle across its facing (x for north and south,
 * z for east and west).
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class DecoDoor {

    /** Blockstate key "mirrored"; true draws the __m model. */
    public static final BooleanProperty MIRRORED = BooleanProperty.create("mirrored");

    /** Model name suffix of the mirrored copies. */
    private static final String SUFFIX = "__m";

    /** Flipped copies per shape instance: [flipped across x, flipped across z]. */
    private static final Map<VoxelShape, VoxelShape[]> FLIPPED = Collections.synchronizedMap(new WeakHashMap<>());

    private DecoDoor() {
    }

    public static boolean applies(@Nullable JsonContainer.Entry entry) {
        return entry != null && "door".equals(entry.type);
    }

    /** The state with MIRRORED set for a door at pos: mirrored beside an unmirrored twin. */
    public static BlockState at(BlockState state, Level level, BlockPos pos) {
        if (!state.hasProperty(MIRRORED)) {
            return state;
        }
        Direction facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        return state.setValue(MIRRORED, twin(state, level, pos.relative(facing.getClockWise()))
                || twin(state, level, pos.relative(facing.getCounterClockWise())));
    }

    private static boolean twin(BlockState state, Level level, BlockPos side) {
        BlockState there = level.getBlockState(side);
        return there.getBlock() == state.getBlock()
                && there.getValue(BlockStateProperties.HORIZONTAL_FACING) == state.getValue(BlockStateProperties.HORIZONTAL_FACING)
                && !there.getValue(MIRRORED);
    }

    /** The per-facing shape, flipped when the state is mirrored. */
    public static VoxelShape shape(BlockState state, VoxelShape shape) {
        if (!state.hasProperty(MIRRORED) || !state.getValue(MIRRORED)) {
            return shape;
        }
        int across = state.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis() == Direction.Axis.Z ? 0 : 1;
        VoxelShape[] flipped = FLIPPED.computeIfAbsent(shape, s -> new VoxelShape[2]);
        if (flipped[across] == null) {
            VoxelShape out = Shapes.empty();
            for (AABB b : shape.toAabbs()) {
                out = Shapes.or(out, across == 0
                        ? Shapes.box(1 - b.maxX, b.minY, b.minZ, 1 - b.minX, b.maxY, b.maxZ)
                        : Shapes.box(b.minX, b.minY, 1 - b.maxZ, b.maxX, b.maxY, 1 - b.minZ));
            }
            flipped[across] = out.optimize();
        }
        return flipped[across];
    }

    /** Drops a trailing "__m": "door__m" gives "door". */
    public static String stripModelSuffix(String name) {
        return name.endsWith(SUFFIX) ? name.substring(0, name.length() - SUFFIX.length()) : name;
    }
}
