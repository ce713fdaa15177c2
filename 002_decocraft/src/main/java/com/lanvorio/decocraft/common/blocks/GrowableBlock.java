/*
 * A structure plot (entries with structures): its GrowableTileEntity grows it, or for instant
 * entries places it as soon as there is room, into one of the entry's structures. Bone meal
 * speeds the growth of plots that are not instant and not yet grown.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.tileentities.GrowableTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Ties the block to GrowableTileEntity: newBlockEntity and getTicker hand the growing to the
 * entity, and each bone meal hook finds the entity at the position and asks or forwards to it.
 */
public class GrowableBlock extends DecocraftBlock implements BonemealableBlock {

    public GrowableBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
        super(meta, model, blockKey);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed plot gets its own GrowableTileEntity, which keeps whether it is instant and
        // how far it has grown; the bone meal checks below read both from it.
        return new GrowableTileEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // checkType hands back the ticker for the GROWABLE type, whose lambda passes level,
        // position, state and entity on to GrowableTileEntity.tick.
        return checkType(type, ModuleTileEntities.GROWABLE, (l, p, s, be) -> GrowableTileEntity.tick(l, p, s, be));
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        // The pattern match also fails when no GrowableTileEntity stands at pos, so such a
        // position is never a bone meal target.
        return level.getBlockEntity(pos) instanceof GrowableTileEntity plot && !plot.isInstant() && !plot.isFullyGrown();
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
        // Every valid target takes the bone meal, so how much it helps rests on applyBonemeal with
        // the random source.
        return true;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        // The entity is looked up again here, and if none is found the bone meal changes nothing.
        if (level.getBlockEntity(pos) instanceof GrowableTileEntity plot) {
            plot.applyBonemeal(random);
        }
    }
}
