// Stand-in for Minecraft's TextureAtlasSprite: a sprite's contents and the part of its atlas it covers.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;
    private final int x;
    private final int y;
    private final int padding;

    /**
     * The atlas location passed in is not kept by this stub, unlike Minecraft's sprite, which
     * stores it and returns it from atlasLocation().
     */
    protected TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight,
            int x, int y, int padding) {
        this.contents = contents;
        this.x = x;
        this.y = y;
        this.padding = padding;
        this.u0 = (float) (x + padding) / atlasWidth;
        this.u1 = (float) (x + padding + contents.width()) / atlasWidth;
        this.v0 = (float) (y + padding) / atlasHeight;
        this.v1 = (float) (y + padding + contents.height()) / atlasHeight;
    }

    public SpriteContents contents() {
        return contents;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    /** The atlas u of a fraction (0..1) across the sprite. */
    public float getU(float offset) {
        return u0 + (u1 - u0) * offset;
    }

    public float getV(float offset) {
        return v0 + (v1 - v0) * offset;
    }

    /** The sprite's origin in its atlas, padding included. */
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** A consumer that maps UVs given across the sprite (0..1) onto the atlas. */
    public VertexConsumer wrap(VertexConsumer consumer) {
        return new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) { consumer.addVertex(x, y, z); return this; }
            @Override public VertexConsumer setColor(int r, int g, int b, int a) { consumer.setColor(r, g, b, a); return this; }
            @Override public VertexConsumer setColor(int argb) { consumer.setColor(argb); return this; }
            @Override public VertexConsumer setUv(float u, float v) { consumer.setUv(getU(u), getV(v)); return this; }
            @Override public VertexConsumer setUv1(int u, int v) { consumer.setUv1(u, v); return this; }
            @Override public VertexConsumer setUv2(int u, int v) { consumer.setUv2(u, v); return this; }
            @Override public VertexConsumer setNormal(float x, float y, float z) { consumer.setNormal(x, y, z); return this; }
            @Override public VertexConsumer setLineWidth(float width) { consumer.setLineWidth(width); return this; }
        };
    }
}
