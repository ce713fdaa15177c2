/*
 * A static seat: a plain deco block that seats the player on a click through DecoSeating, facing
 * the block's front. Sneaking uses the block's scripts instead, and runs on_use when the entry
 * has no shift_on_use, as connecting seats do.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;

public class DecoSeatBlock extends DecocraftBlock {

    private final DecoSeating seating;

    public DecoSeatBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
        super(meta, model, blockKey);
        this.seating = DecoSeating.load(model, meta.scale);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!player.isSecondaryUseActive()) {
            return seating.sit(level, pos, player,
                    DecoSeating.yaw(state.getValue(BlockStateProperties.HORIZONTAL_FACING), 0), DecoLift.offset(state));
        }
        if (meta.script != null && meta.script.shift_on_use == null && meta.script.on_use != null) {
            script(level, pos, state, meta.script.on_use);
            return InteractionResult.SUCCESS;
        }
        return super.useWithoutItem(state, level, pos, player, hit);
    }
}
