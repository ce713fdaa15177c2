// Stand-in for Blaze3d's SheetedDecalTextureGenerator: passes vertices on to a consumer, mapping UVs onto the break overlay.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class SheetedDecalTextureGenerator implements VertexConsumer {
    private final VertexConsumer delegate;

    /**
     * cameraPose and textureScale are ignored and UVs pass through unchanged, where Blaze3d
     * derives them from each vertex's position.
     */
    public SheetedDecalTextureGenerator(VertexConsumer delegate, PoseStack.Pose cameraPose, float textureScale) {
        this.delegate = delegate;
    }

    @Override public VertexConsumer addVertex(float x, float y, float z) { delegate.addVertex(x, y, z); return this; }
    @Override public VertexConsumer setColor(int r, int g, int b, int a) { delegate.setColor(-1); return this; }
    @Override public VertexConsumer setColor(int argb) { delegate.setColor(-1); return this; }
    @Override public VertexConsumer setUv(float u, float v) { delegate.setUv(u, v); return this; }
    @Override public VertexConsumer setUv1(int u, int v) { delegate.setUv1(u, v); return this; }
    @Override public VertexConsumer setUv2(int u, int v) { delegate.setUv2(u, v); return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { delegate.setNormal(x, y, z); return this; }
    @Override public VertexConsumer setLineWidth(float width) { delegate.setLineWidth(width); return this; }
}
