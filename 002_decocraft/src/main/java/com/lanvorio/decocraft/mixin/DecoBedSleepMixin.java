/*
 * Runs at the head of LivingEntity.checkBedExists. When the entity's sleeping position holds a
 * DecoBedBlock, it forces true. Otherwise it sets nothing, and vanilla's own check decides.
 */
package com.lanvorio.decocraft.mixin;

import com.lanvorio.decocraft.common.blocks.DecoBedBlock;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets entities sleep in DecoBeds.
 * <p>
 * This mixin intercepts {@code LivingEntity.checkBedExists} and returns {@code true} if the
 * block at the sleeping position is a DecoBedBlock.
 */
@Mixin(LivingEntity.class)
public abstract class DecoBedSleepMixin {

    @Inject(method = "checkBedExists", at = @At("HEAD"), cancellable = true, require = 0)
    private void decocraft$recognizeDecoBed(CallbackInfoReturnable<Boolean> cir) {
        // Casting through Object is how a mixin reaches the instance of its target class.
        LivingEntity self = (LivingEntity) (Object) this;
        // An entity with no sleeping position leaves the callback untouched.
        self.getSleepingPos().ifPresent(pos -> {
            BlockState state = self.level().getBlockState(pos);
            if (state.getBlock() instanceof DecoBedBlock) {
                cir.setReturnValue(true);
            }
        });
    }
}
