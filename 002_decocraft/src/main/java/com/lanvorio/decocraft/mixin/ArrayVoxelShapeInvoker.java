/*
 * Exposes ArrayVoxelShape's constructor through a Mixin invoker, so other code can build a shape
 * from a discrete grid and per-axis coordinate arrays.
 */
package com.lanvorio.decocraft.mixin;

import net.minecraft.world.phys.shapes.ArrayVoxelShape;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker mixin for ArrayVoxelShape to access its constructor.
 */
@Mixin(ArrayVoxelShape.class)
public interface ArrayVoxelShapeInvoker {

    @Invoker("<init>")
    static ArrayVoxelShape decocraft$create(DiscreteVoxelShape grid, double[] xs, double[] ys, double[] zs) {
        // Mixin replaces this body when it applies the invoker. The throw is reached only if that
        // did not happen.
        throw new AssertionError("mixin");
    }
}
