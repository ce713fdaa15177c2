// Stand-in for Minecraft's TextureAtlasSprite: where a sprite sits in its atlas.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final Identifier atlasLocation;
    private final SpriteContents contents;
    private final int x, y;
    private final float u0, u1, v0, v1;

    protected TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y, int padding) {
        this.atlasLocation = atlasLocation;
        this.contents = contents;
        this.x = x;
        this.y = y;
        this.u0 = (float) (x + padding) / atlasWidth;
        this.u1 = (float) (x + padding + contents.width()) / atlasWidth;
        this.v0 = (float) (y + padding) / atlasHeight;
        this.v1 = (float) (y + padding + contents.height()) / atlasHeight;
    }

    public Identifier atlasLocation() { return atlasLocation; }
    public SpriteContents contents() { return contents; }
    public int getX() { return x; }
    public int getY() { return y; }
    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }
    public float getU(float offset) { return u0 + (u1 - u0) * offset; }
    public float getV(float offset) { return v0 + (v1 - v0) * offset; }

    /** Maps the 0..1 UVs a consumer is given into this sprite's part of the atlas. */
    public VertexConsumer wrap(VertexConsumer consumer) {
        return new VertexConsumer() {
            public VertexConsumer addVertex(float x, float y, float z) { consumer.addVertex(x, y, z); return this; }
            public VertexConsumer setColor(int r, int g, int b, int a) { consumer.setColor(r, g, b, a); return this; }
            public VertexConsumer setColor(int argb) { consumer.setColor(argb); return this; }
            public VertexConsumer setUv(float u, float v) { consumer.setUv(getU(u), getV(v)); return this; }
            public VertexConsumer setUv1(int u, int v) { consumer.setUv1(u, v); return this; }
            public VertexConsumer setUv2(int u, int v) { consumer.setUv2(u, v); return this; }
            public VertexConsumer setNormal(float x, float y, float z) { consumer.setNormal(x, y, z); return this; }
            public VertexConsumer setLineWidth(float width) { consumer.setLineWidth(width); return this; }
        };
    }
}
