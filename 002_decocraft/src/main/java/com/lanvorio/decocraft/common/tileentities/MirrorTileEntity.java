/*
 * Holds no data or behaviour of its own; it only binds the mirror block-entity type to a position
 * and block state.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.ModuleTileEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class MirrorTileEntity extends BlockEntity {

    public MirrorTileEntity(BlockPos pos, BlockState state) {
        super(ModuleTileEntities.MIRROR, pos, state);
    }

}
