/*
 * The shape of an underlay within its block cell: the collision shape its model gives as a block
 * (DecocraftBlock.parseHitBox, so the entry's scale and shape model count), turned to the
 * underlay's facing. Empty when the material has no entry or model.
 */
package com.lanvorio.decocraft.common.underlay;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class UnderlayCollision {
    private UnderlayCollision() {
    }

    public static VoxelShape localShape(UnderlayData data) {
        JsonContainer.Entry meta = ModuleBlocks.MAT_TO_ENTRY.get(data.getMaterialId());
        BBModel model = ModuleBlocks.MAT_TO_BB_MODEL.get(data.getMaterialId());
        VoxelShape[] shapes = meta == null || model == null ? null : DecocraftBlock.parseHitBox(meta, model);
        if (shapes == null || shapes.length == 0) return Shapes.empty();
        // a one-element set (an entry without a model) serves every facing
        int index = DecocraftBlock.facingIndex(data.getFacing());
        return index < shapes.length && shapes[index] != null ? shapes[index] : shapes[0];
    }
}
