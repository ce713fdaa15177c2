/*
 * The caller DecoBreakParticles.shed had none of: where the client level sheds a broken block's particles from its
 * shape (addDestroyBlockEffect), the shape is swapped for the one shed gives, so a multi-cell model sheds from small
 * boxes spread over its cells and its filler cells shed nothing.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.particles.DecoBreakParticles;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ClientLevel.class)
public abstract class ClientLevelBreakParticlesMixin {

    @ModifyExpressionValue(method = "addDestroyBlockEffect", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/state/BlockState;getShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/phys/shapes/VoxelShape;"))
    private VoxelShape decocraft$shed(VoxelShape shape, @Local(argsOnly = true) BlockState state) {
        return DecoBreakParticles.shed(state, shape);
    }
}
