/*
 * Waterlogging for the deco blocks that take it (DecocraftBlock and DecoAnimatedBlock): a state
 * placed into a water source holds that water, reports it as its fluid and lets it flow on. The
 * WATERLOGGED property is only on states of entries that apply, so every helper checks for it.
 * Decisions (the tree shows no choice): every entry applies; only a water source waterlogs; and
 * this is not a SimpleWaterloggedBlock, so buckets neither fill nor drain these blocks (the
 * property is not on every state, which the bucket rules assume).
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

import org.jetbrains.annotations.Nullable;

public interface DecoWaterloggable {

    /** The vanilla property, so link swaps and vehicles carry it over by that name. */
    BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /** Whether the entry's blocks get WATERLOGGED; false without an entry. */
    static boolean applies(@Nullable JsonContainer.Entry entry) {
        return entry != null;
    }

    /** The placement state, waterlogged when it goes into a water source. */
    static BlockState placed(BlockState state, BlockPlaceContext context) {
        if (!state.hasProperty(WATERLOGGED)) {
            return state;
        }
        FluidState fluid = context.getLevel().getFluidState(context.getClickedPos());
        return state.setValue(WATERLOGGED, fluid.is(Fluids.WATER) && fluid.isSource());
    }

    /** Still water for a waterlogged state; null when the state holds none. */
    @Nullable
    static FluidState fluid(BlockState state) {
        return state.hasProperty(WATERLOGGED) && state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : null;
    }

    /** Lets the water of a waterlogged state flow into changed neighbours. */
    static void flow(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos) {
        if (fluid(state) != null) {
            ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
    }
}
