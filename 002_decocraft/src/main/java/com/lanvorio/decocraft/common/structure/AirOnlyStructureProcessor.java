/*
 * Filters blocks while a structure template is placed. Each template block goes through
 * processBlock and is kept when the world block at that spot is air or leaves; otherwise it is
 * dropped, so the template never replaces other existing blocks.
 */
package com.lanvorio.decocraft.common.structure;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jspecify.annotations.Nullable;

/** Places structure blocks only where the world currently has air or leaves. */
public class AirOnlyStructureProcessor implements StructureProcessor {

    public static final AirOnlyStructureProcessor INSTANCE = new AirOnlyStructureProcessor();
    /**
     * MapCodec.unit stores no fields; decoding always yields the shared INSTANCE, and the private
     * constructor keeps it the only instance.
     */
    public static final MapCodec<AirOnlyStructureProcessor> CODEC = MapCodec.unit(() -> INSTANCE);

    private AirOnlyStructureProcessor() {
    }

    @Override
    public StructureTemplate.@Nullable StructureBlockInfo processBlock(
            LevelReader level,
            BlockPos targetPosition,
            BlockPos referencePos,
            BlockPos templateRelativePos,
            StructureTemplate.StructureBlockInfo relativeBlockInfo,
            StructurePlaceSettings settings
    ) {
        // The world position checked is taken from relativeBlockInfo.pos(); the targetPosition
        // parameter is not consulted.
        BlockPos targetPos = relativeBlockInfo.pos();
        BlockState worldBlock = level.getBlockState(targetPos);
        BlockState structureBlock = relativeBlockInfo.state();

        if (worldBlock.isAir()) {
            return relativeBlockInfo;
        }

        // Leaves in the world are replaced by whatever the template holds there, since both
        // branches keep the block.
        if (isLeaves(worldBlock)) {
            if (isLeaves(structureBlock)) {
                return relativeBlockInfo;
            }
            return relativeBlockInfo;
        }

        // Any other world block, solid or fluid, makes this return null, which skips the template
        // block at that spot.
        return null;
    }

    private boolean isLeaves(BlockState state) {
        // Either test is enough: a block in the leaves tag or any LeavesBlock subclass counts as
        // leaves.
        return state.is(BlockTags.LEAVES) || state.getBlock() instanceof LeavesBlock;
    }

    @Override
    public MapCodec<AirOnlyStructureProcessor> codec() {
        return CODEC;
    }
}
