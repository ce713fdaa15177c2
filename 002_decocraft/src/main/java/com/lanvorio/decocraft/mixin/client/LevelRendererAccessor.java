/*
 * A LevelRenderer cast to this interface yields its private viewArea field, the view area whose
 * render sections the mirror capture draws from.
 */
package com.lanvorio.decocraft.mixin.client;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the level renderer's view area. */
@Mixin(LevelRenderer.class)
public interface LevelRendererAccessor {
    @Accessor("viewArea")
    ViewArea decocraft$viewArea();
}
