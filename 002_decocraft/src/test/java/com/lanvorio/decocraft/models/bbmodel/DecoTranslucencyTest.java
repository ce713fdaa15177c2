package com.lanvorio.decocraft.models.bbmodel;

import static org.junit.jupiter.api.Assertions.*;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.utils.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class DecoTranslucencyTest {
    private static final BBModelParts.Resolution RES = new BBModelParts.Resolution();

    // a texture the resources do not ship, so the pages the host's client laid out have none of it
    private static final Identifier CHAIR = Identifier.fromNamespaceAndPath("decocraft", "block/test_chair");

    /** A solid grey sprite, size by size, with {x0, y0, x1, y1, alpha} boxes painted over it. */
    private static SpriteContents contents(Identifier id, int size, int[]... boxes) {
        NativeImage image = new NativeImage(size, size, false);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.setPixel(x, y, 0xFF808080);
        for (int[] b : boxes)
            for (int y = b[1]; y <= b[3]; y++) for (int x = b[0]; x <= b[2]; x++) image.setPixel(x, y, b[4] << 24 | 0x808080);
        return new SpriteContents(id, new FrameSize(size, size), image);
    }

    private static TextureAtlasSprite sprite(SpriteContents c) {
        return new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, c, 256, 256, 0, 0, 0) {};
    }

    private static BBModelParts.UVCoordinate uv(float u0, float v0, float u1, float v1) {
        return new BBModelParts.UVCoordinate(u0, v0, u1, v1);
    }

    /** A 32-pixel sprite at resolution 16: every UV unit covers two pixels. */
    @Test
    void facesSortByTheAlphaOfTheirRectangle() {
        SpriteContents c = contents(CHAIR, 32,
                new int[] {16, 0, 23, 7, 0},     // uv 8..12 x 0..4: clear
                new int[] {0, 16, 3, 23, 0},     // uv 0..4 x 8..12: left half clear, right half solid
                new int[] {16, 16, 23, 23, 0},   // uv 8..12 x 8..12: clear but one semi texel
                new int[] {20, 20, 20, 20, 128});
        TextureAtlasSprite s = sprite(c);

        BBModelParts.UVCoordinate solid = uv(0, 0, 4, 4);
        assertTrue(DecoTranslucency.solidOrClear(s, solid, RES));
        assertFalse(DecoTranslucency.partial(s, solid, RES));
        assertArrayEquals(new float[] {0, 1, 0, 1}, DecoTranslucency.visibleShare(s, solid, RES));

        BBModelParts.UVCoordinate clear = uv(8, 0, 12, 4);
        assertTrue(DecoTranslucency.solidOrClear(s, clear, RES));
        assertNull(DecoTranslucency.visibleShare(s, clear, RES));

        BBModelParts.UVCoordinate cutout = uv(0, 8, 4, 12);
        assertFalse(DecoTranslucency.solidOrClear(s, cutout, RES));
        assertFalse(DecoTranslucency.partial(s, cutout, RES));
        assertArrayEquals(new float[] {0.5f, 1, 0, 1}, DecoTranslucency.visibleShare(s, cutout, RES));

        // the rectangle runs backwards here; shares still go from the low edge to the high one
        BBModelParts.UVCoordinate semi = uv(12, 12, 8, 8);
        assertTrue(DecoTranslucency.partial(s, semi, 16, 16));
        assertFalse(DecoTranslucency.solidOrClear(s, semi, RES));
        assertArrayEquals(new float[] {0.5f, 0.625f, 0.5f, 0.625f}, DecoTranslucency.visibleShare(s, semi, RES));
        // a sub-texel rectangle still reads the texel it lies in
        assertTrue(DecoTranslucency.partial(s, uv(10.1f, 10.1f, 10.2f, 10.2f), 16, 16));
        // an untextured draw has no glass faces
        assertFalse(DecoTranslucency.partial(null, semi, 16, 16));
    }

    @Test
    void solidTakesTheRectangleInclusive() {
        SpriteContents c = contents(CHAIR, 16, new int[] {8, 0, 15, 15, 0}, new int[] {3, 12, 3, 12, 254});
        assertTrue(DecoTranslucency.solid(c, 0, 0, 7, 11));
        assertFalse(DecoTranslucency.solid(c, 0, 0, 8, 11));
        assertFalse(DecoTranslucency.solid(c, 3, 12, 3, 12));
    }

    /** The shipped chair's faces use texels 0..11 of its 16-pixel texture. */
    @Test
    void glassReadsTheEntrysTexturesFromPagesThenTheBlockAtlas() {
        // the block atlas the host's client loaded is set aside while this test puts up its own, then put back
        var textures = Minecraft.getInstance().getTextureManager();
        var loaded = textures.getTexture(TextureAtlas.LOCATION_BLOCKS);
        textures.release(TextureAtlas.LOCATION_BLOCKS);
        try {
            glassFromPagesThenAtlas();
        } finally {
            if (loaded != null) textures.register(TextureAtlas.LOCATION_BLOCKS, loaded);
        }
    }

    private static void glassFromPagesThenAtlas() {
        BBModel chair = JsonParser.parseModel("assets/decocraft/models/bbmodel/chair.bbmodel");
        JsonContainer.Entry bare = new JsonContainer.Entry();
        bare.scale = 1;
        bare.material = "test_chair";
        assertFalse(DecoTranslucency.glass(bare, chair)); // no sprite anywhere

        // a page sprite is primed and its image closed, as the pages do
        SpriteContents page = contents(CHAIR, 16, new int[] {5, 5, 5, 5, 100});
        DecoTranslucency.prime(page);
        page.getOriginalImage().close();
        assertTrue(DecoTranslucency.glass(bare, chair));
        assertTrue(DecoTranslucency.partial(sprite(page), uv(4, 4, 6, 6), RES));
        DecoTranslucency.unpin();
        assertFalse(DecoTranslucency.glass(bare, chair));

        // the block atlas: a semi texel outside every face's rectangle is not glass
        TextureAtlas atlas = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
        Minecraft.getInstance().getTextureManager().register(TextureAtlas.LOCATION_BLOCKS, atlas);
        upload(atlas, contents(CHAIR, 16, new int[] {14, 14, 14, 14, 100}));
        assertFalse(DecoTranslucency.glass(bare, chair));
        // the verdict is kept until the atlas is rebuilt: its upload rebuilds the materials, which clears it
        upload(atlas, contents(CHAIR, 16, new int[] {5, 5, 5, 5, 100}));
        assertTrue(DecoTranslucency.glass(bare, chair));

        // a face on a material slot draws the entry's material for that slot
        BBModel slotted = JsonParser.parseModel("assets/decocraft/models/bbmodel/chair.bbmodel");
        slotted.textureSlots = true;
        slotted.slotNames = new String[] {"chair", "cushion"};
        for (BBModelParts.ElementBase e : slotted.elements)
            for (BBModelParts.Face f : ((BBModelParts.Element) e).faces.values()) f.texture = 1;
        bare.materials = Arrays.asList(null, "minecraft:block/glass");
        upload(atlas, contents(CHAIR, 16, new int[] {5, 5, 5, 5, 100}),
                contents(Identifier.fromNamespaceAndPath("minecraft", "block/glass"), 16));
        assertFalse(DecoTranslucency.glass(bare, slotted));
        // a slot texture that is nowhere falls back to the material's
        bare.materials = Arrays.asList(null, "missing");
        assertTrue(DecoTranslucency.glass(bare, slotted));
    }

    private static void upload(TextureAtlas atlas, SpriteContents... sprites) {
        Map<Identifier, TextureAtlasSprite> regions = new HashMap<>();
        for (SpriteContents c : sprites) regions.put(c.name(), sprite(c));
        atlas.upload(new SpriteLoader.Preparations(256, 256, regions));
    }
}
