/*
 * Mixin accessor that reads the static TERRAIN_SNIPPET and ENTITY_SNIPPET fields of
 * RenderPipelines.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the terrain and entity pipeline snippets. */
@Mixin(RenderPipelines.class)
public interface RenderPipelinesAccessor {
    /**
     * Mixin replaces this body with the field read, so the AssertionError is thrown only if the
     * accessor was never applied.
     */
    @Accessor("TERRAIN_SNIPPET")
    static RenderPipeline.Snippet decocraft$terrainSnippet() { throw new AssertionError(); }

    @Accessor("ENTITY_SNIPPET")
    static RenderPipeline.Snippet decocraft$entitySnippet() { throw new AssertionError(); }
}
