// Stand-in for Minecraft's ItemRenderer: draws an item's quads, each into the buffer of its item render type (no vertices are written here).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.world.item.ItemDisplayContext;

public class ItemRenderer {
    public static void renderItem(ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
            int packedOverlay, int[] tintLayers, List<BakedQuad> quads) {
        for (BakedQuad quad : quads) bufferSource.getBuffer(quad.materialInfo().itemRenderType());
    }
}
