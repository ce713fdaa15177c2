/*
 * Passes each client block change the level renderer hears of (the client level's
 * sendBlockUpdated) to the client caches that follow single blocks between their scans: the
 * animated GPU cache, the model boxes, the PBR lights, the static particle index and the world
 * particles' tool bursts. Outside the PBR group, so particles and animated caches follow changes
 * with PBR off too; the PBR hooks check their own switches.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.particles.StaticParticleIndex;
import com.lanvorio.decocraft.client.particles.WorldParticles;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;
import com.lanvorio.decocraft.client.pbr.DecoPbrLights;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererBlockChangedMixin {
    @Inject(method = "blockChanged", at = @At("HEAD"))
    private void decocraft$blockChanged(BlockGetter level, BlockPos pos, BlockState previous, BlockState state, int flags, CallbackInfo ci) {
        AnimatedGpuRenderer.onBlockChanged(pos);
        DecoModelBoxes.onBlockChanged(pos, previous, state);
        DecoPbrLights.onBlockChanged(pos, previous, state);
        StaticParticleIndex.onBlockChanged(pos, state);
        WorldParticles.onBlockChanged(pos, previous, state);
    }
}
