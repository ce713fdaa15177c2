/*
 * The one-pixel lift: a block standing on an underlay (a rug in the same cell) is raised by 1/16
 * so it stands on the underlay instead of sinking into it. Lifted states draw the "__l" model
 * copies and shift their shapes up by the same amount. The lift is set when the block is placed
 * and refreshed when the underlay under it is removed.
 * Decision (the tree shows no choice): every entry except the underlays themselves (type
 * "underlayer") can be lifted.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class DecoLift {

    /** Blockstate key "lifted"; true draws the __l model. */
    public static final BooleanProperty LIFTED = BooleanProperty.create("lifted");

    /** The lift, one pixel. */
    public static final double HEIGHT = 1 / 16D;

    private static final Vec3 UP = new Vec3(0, HEIGHT, 0);

    private static final String SUFFIX = "__l";

    /** Raised copies per shape instance, so repeated shape queries share one. */
    private static final Map<VoxelShape, VoxelShape> RAISED = Collections.synchronizedMap(new WeakHashMap<>());

    private DecoLift() {
    }

    public static boolean applies(@Nullable JsonContainer.Entry entry) {
        return entry != null && !"underlayer".equals(entry.type);
    }

    public static boolean lifted(BlockState state) {
        return state.hasProperty(LIFTED) && state.getValue(LIFTED);
    }

    /** The state lifted exactly when an underlay lies at pos. */
    public static BlockState at(BlockState state, Level level, BlockPos pos) {
        if (!state.hasProperty(LIFTED)) {
            return state;
        }
        UnderlayManager underlays = UnderlayManager.get(level);
        return state.setValue(LIFTED, underlays != null && underlays.hasUnderlay(pos));
    }

    /**
     * Puts the right lift on a block just placed; true when that changed the block, in which case
     * the placement of the corrected state follows and the caller stops.
     */
    public static boolean correct(BlockState state, Level level, BlockPos pos) {
        BlockState right = at(state, level, pos);
        if (right == state) {
            return false;
        }
        level.setBlock(pos, right, 3);
        return true;
    }

    /** Lowers the block at pos again after the underlay under it was removed. */
    public static void refresh(ServerLevel level, BlockPos pos) {
        correct(level.getBlockState(pos), level, pos);
    }

    public static VoxelShape shape(BlockState state, VoxelShape shape) {
        return lifted(state) ? RAISED.computeIfAbsent(shape, s -> s.move(0, HEIGHT, 0)) : shape;
    }

    public static Vec3 offset(BlockState state) {
        return lifted(state) ? UP : Vec3.ZERO;
    }

    /** Drops a trailing "__l": "chair__l" gives "chair". */
    public static String stripModelSuffix(String name) {
        return name.endsWith(SUFFIX) ? name.substring(0, name.length() - SUFFIX.length()) : name;
    }
}
