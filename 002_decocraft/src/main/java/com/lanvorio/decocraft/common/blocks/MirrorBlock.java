/*
 * Mirror blocks (entries with mirror): the baked model draws the frame, and a MirrorTileEntity
 * lets the client's mirror renderer draw the reflection on the model's mirror_pane. of() answers
 * for every mirror entry, also one built as another deco block: a DecoAnimatedBlock mirror has no
 * baked model, so the renderer draws its whole model (whole), the others only the pane.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.tileentities.MirrorTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class MirrorBlock extends DecocraftBlock {

    /** What the renderer needs of a mirror: its entry, its model and whether it draws the whole model. */
    public record Mirror(JsonContainer.Entry meta, BBModel model, boolean whole) {
    }

    public MirrorBlock(JsonContainer.Entry meta, BBModel model, ResourceKey<Block> blockKey) {
        super(meta, model, blockKey);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MirrorTileEntity(pos, state);
    }

    /** The mirror of a block; null unless its entry is a mirror. */
    @Nullable
    public static Mirror of(Block block) {
        if (block instanceof DecocraftBlock deco && deco.meta != null && deco.meta.mirror) {
            return new Mirror(deco.meta, deco.model, false);
        }
        if (block instanceof DecoAnimatedBlock animated && animated.meta != null && animated.meta.mirror) {
            return new Mirror(animated.meta, animated.model, true);
        }
        return null;
    }

    /** The mirror's model yaw, with the sub-rotation of its block entity. */
    public static float yaw(Level level, BlockPos pos, BlockState state) {
        return DecoFootprint.yaw(state, DecoFootprint.subRotation(level, pos));
    }
}
