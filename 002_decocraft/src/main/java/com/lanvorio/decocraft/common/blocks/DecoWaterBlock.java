/*
 * Blocks that sit on the water (entries with above_water), placed in the cell above the water
 * surface. While water lies below and the block's own cell is dry, the state is ON_WATER and the
 * model is drawn lowered onto the surface (the "__w" model copies, baked with modelOffset); in
 * water of its own, or on land, it stands as a normal block. ON_WATER follows the block below.
 * Decisions (the tree shows no choice): only a water source below carries the block; the lowering
 * is two pixels for every entry, which puts the model's base just under the surface of a still
 * source (drawn 8/9 high), so every above_water entry has a water offset; shapes are not lowered,
 * so the footprint stays out of the water cell.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class DecoWaterBlock extends DecocraftBlock {

    /** Blockstate key "on_water"; true draws the __w model. */
    public static final BooleanProperty ON_WATER = BooleanProperty.create("on_water");

    /** How far an on-water model is lowered: two pixels. */
    private static final Vec3 SINK = new Vec3(0, -2 / 16D, 0);

    private static final String SUFFIX = "__w";

    public DecoWaterBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
        super(meta, model, blockKey);
        registerDefaultState(defaultBlockState().setValue(ON_WATER, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(ON_WATER);
    }

    /** Whether a block at pos rests on water: a water source below and no water in its own cell. */
    public static boolean onWater(BlockGetter level, BlockPos pos, boolean waterloggedHere) {
        FluidState below = level.getFluidState(pos.below());
        return !waterloggedHere && below.is(Fluids.WATER) && below.isSource();
    }

    private static boolean waterlogged(BlockState state) {
        return state.hasProperty(WATERLOGGED) && state.getValue(WATERLOGGED);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = super.getStateForPlacement(context);
        return state == null ? null
                : state.setValue(ON_WATER, onWater(context.getLevel(), context.getClickedPos(), waterlogged(state)));
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction dir, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        BlockState updated = super.updateShape(state, level, ticks, pos, dir, neighborPos, neighborState, random);
        return dir == Direction.DOWN ? updated.setValue(ON_WATER, onWater(level, pos, waterlogged(updated))) : updated;
    }

    /** Where the model of this state is drawn relative to the block. */
    public Vec3 offset(BlockState state) {
        return state.hasProperty(ON_WATER) && state.getValue(ON_WATER) ? modelOffset(meta) : Vec3.ZERO;
    }

    public static boolean hasWaterOffset(@Nullable JsonContainer.Entry entry) {
        return entry != null && entry.above_water && !modelOffset(entry).equals(Vec3.ZERO);
    }

    /** The shift baked into the entry's __w model. */
    public static Vec3 modelOffset(@Nullable JsonContainer.Entry entry) {
        return entry != null && entry.above_water ? SINK : Vec3.ZERO;
    }

    /** Drops a trailing "__w": "boat__w" gives "boat". */
    public static String stripModelSuffix(String name) {
        return name.endsWith(SUFFIX) ? name.substring(0, name.length() - SUFFIX.length()) : name;
    }
}
