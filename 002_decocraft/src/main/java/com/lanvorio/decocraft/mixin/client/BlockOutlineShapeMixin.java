/*
 * Swaps the shape that vanilla's block outline extraction asks a block state for, but only for
 * blocks whose class is in the com.lanvorio.decocraft package. Every other block goes through the
 * wrapped getShape call unchanged. For our blocks, the shape comes from DecoPickShape, narrowed to
 * the aimed part, and is collapsed to its bounding box when it has many boxes.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.lanvorio.decocraft.common.blocks.DecoPickShape;

import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Outlines of our blocks use the aimed pick shape. Past six boxes the shape's bounding box is
 * outlined instead, so detailed models draw a single line loop. Other blocks keep the vanilla shape.
 */
@Mixin(LevelExtractor.class)
public abstract class BlockOutlineShapeMixin {
    /** More than six boxes is a detailed model. */
    @Unique
    private static final int SIMPLE_OUTLINE_BOXES = 6;

    /**
     * With require = 0, a missing getShape call in extractBlockOutline leaves outlines vanilla
     * instead of failing the mixin.
     */
    @WrapOperation(method = "extractBlockOutline", require = 0, at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/state/BlockState;getShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;"
    ))
    private VoxelShape decocraft$simpleOutline(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context, Operation<VoxelShape> original) {
        // The test is on the class name, so a subclass declared outside this package keeps the
        // vanilla shape even if it extends one of ours.
        if (!state.getBlock().getClass().getName().startsWith("com.lanvorio.decocraft.")) {
            return original.call(state, level, pos, context);
        }
        // Outline the part of the pick shape the player aims at.
        VoxelShape picked = DecoPickShape.forAim(DecoPickShape.of(state, level, pos, context), context);
        // An empty pick shape is returned before its boxes are counted or its bounds() taken.
        if (picked.isEmpty()) {
            return picked;
        }
        // Example: a pick shape of eight boxes gives one box spanning all of them, while one of
        // six boxes or fewer is outlined box by box.
        return picked.toAabbs().size() > SIMPLE_OUTLINE_BOXES ? Shapes.create(picked.bounds()) : picked;
    }
}
