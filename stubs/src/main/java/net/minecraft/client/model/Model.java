// Stand-in for Minecraft's Model: a tree of parts under one root.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/**
 * Drawing reaches ModelPart.render, which is empty in this stub, so nothing is drawn, unlike
 * Minecraft.
 */
public abstract class Model<S> {
    protected final ModelPart root;

    protected Model(ModelPart root) { this.root = root; }

    public ModelPart root() { return root; }

    public void setupAnim(S state) {}

    public void renderToBuffer(com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer buffer, int lightCoords, int overlayCoords, int color) {
        root.render(poseStack, buffer, lightCoords, overlayCoords, color);
    }
}
