// Stand-in for Minecraft's ChunkSectionsToRender: the visible sections' draws of one frame, drawn a layer group at a time.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;

public class ChunkSectionsToRender {
    /** Draws each layer of the group with its layer's pipeline (nothing reaches a GPU here). */
    public void renderGroup(ChunkSectionLayerGroup group, GpuSampler sampler) {
        for (ChunkSectionLayer layer : group.layers()) {
            RenderPipeline pipeline = layer.pipeline();
        }
    }
}
