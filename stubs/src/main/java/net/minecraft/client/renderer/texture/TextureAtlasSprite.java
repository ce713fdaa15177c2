// Stand-in for Minecraft's TextureAtlasSprite: a sprite's contents and the part of its atlas it covers.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    protected TextureAtlasSprite(Identifier atlasLocation, SpriteContents contents, int atlasWidth, int atlasHeight,
            int x, int y, int padding) {
        this.contents = contents;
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
}
