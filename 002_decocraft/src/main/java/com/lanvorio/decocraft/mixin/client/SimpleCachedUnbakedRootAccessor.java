/*
 * A SimpleCachedUnbakedRoot cast to this interface yields its private contents field through
 * decocraft$contents.
 */
package com.lanvorio.decocraft.mixin.client;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the inner unbaked model wrapped by a {@code SimpleCachedUnbakedRoot}. */
@Mixin(BlockStateModel.SimpleCachedUnbakedRoot.class)
public interface SimpleCachedUnbakedRootAccessor {
    @Accessor("contents")
    BlockStateModel.Unbaked decocraft$contents();
}
