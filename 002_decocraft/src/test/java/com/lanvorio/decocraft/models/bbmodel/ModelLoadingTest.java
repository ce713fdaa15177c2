/*
 * Checks shipped models after a client resource reload. One test covers the chair baked from its
 * Blockbench model; the other covers an east-facing clock made from the default-state clock by a
 * shared variant. The chair test swaps in its own block atlas holding one grey sprite, reloads,
 * and checks the quads, UVs, sprite and item transforms. It then registers the host's atlas again
 * and reloads, so the models are baked against it once more.
 */
package com.lanvorio.decocraft.models.bbmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.mojang.blaze3d.platform.NativeImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import com.lanvorio.decocraft.client.pages.DecoPages;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;

/** Shipped models loaded and baked at the client's resource reload. */
class ModelLoadingTest {
    static {
        // Touching HostStart.HOST forces that class to initialise and start the host before any
        // test reads the client's models.
        HostStart.HOST.getClass();
    }

    @Test
    void theChairIsBakedFromItsBlockbenchModelWithItsHiddenFaceDroppedAndItsItemTransforms() {
        Identifier chair = Identifier.fromNamespaceAndPath("decocraft", "block/chair");
        // This is an opaque grey 16-pixel sprite at the origin of a 256-by-256 atlas, named like
        // the chair texture.
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) image.setPixel(x, y, 0xFF808080);
        TextureAtlasSprite sprite = new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, new SpriteContents(chair, new FrameSize(16, 16), image), 256, 256, 0, 0, 0) {};
        TextureAtlas atlas = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
        Minecraft mc = Minecraft.getInstance();
        // The host's atlas is kept here so it can be registered back at the end.
        var loaded = mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        mc.getTextureManager().register(TextureAtlas.LOCATION_BLOCKS, atlas);
        atlas.upload(new SpriteLoader.Preparations(256, 256, Map.of(chair, sprite)));
        // The reload bakes models against whichever block atlas is registered at this point.
        mc.reloadResourcePacks();

        List<BakedQuad> quads = mc.getModelManager().quads.get(chair).getAll();
        // The message ties the count of 11 to dropping the back's bottom face, which lies on the
        // seat's top.
        assertEquals(11, quads.size(), "the back's bottom lies on the seat's top");
        // The seat's top is the UP quad whose first corner is at a height of 0.5.
        BakedQuad up = quads.stream().filter(q -> q.direction() == Direction.UP && q.position(0).y() == 0.5f).findFirst().orElseThrow();
        // the texture pages are asked before the atlas: the shipped chair texture is on a page
        TextureAtlasSprite drawn = DecoPages.sprite(chair) != null ? DecoPages.sprite(chair) : sprite;
        // Corners sit at 0.125 or 0.875, that is 2/16 and 14/16 of a block. Each U value lies
        // between U0 and U0 + (U1 - U0) * 12/16, with a slack of 1e-4. For example, with U0 = 0
        // and U1 = 0.0625 the bound is 0.046875.
        for (int i = 0; i < 4; i++) {
            assertTrue(up.position(i).x() == 0.125f || up.position(i).x() == 0.875f, "seat corners in block units: " + up.position(i));
            float u = UVPair.unpackU(up.packedUV(i));
            assertTrue(u >= drawn.getU0() - 1e-4 && u <= drawn.getU0() + (drawn.getU1() - drawn.getU0()) * 12 / 16f + 1e-4, "UVs on the sprite's 12-pixel share: " + u);
        }
        // This compares identity, so the quad must hold the very sprite chosen above.
        assertTrue(up.materialInfo().sprite() == drawn);

        var transforms = mc.getModelManager().models.get(chair).transforms();
        // The item's gui transform is neither empty nor the same as its ground one.
        assertNotEquals(ItemTransform.NO_TRANSFORM, transforms.gui());
        assertNotEquals(transforms.gui(), transforms.ground());
        // the host's block atlas back, and the models baked against it again
        mc.getTextureManager().register(TextureAtlas.LOCATION_BLOCKS, loaded);
        // This reload bakes the models against the host's atlas again for the tests that follow.
        mc.reloadResourcePacks();
    }

    @Test
    void aClockFacingEastIsTheNorthClockTurnedAQuarterByItsSharedVariant() {
        BlockState north = ModuleBlocks.DECOBLOCKS.get("kinds_clock").defaultBlockState();
        // The state with facing set to EAST must resolve to a SharedVariantModel.
        BlockStateModel east = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(north.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
        assertTrue(east instanceof SharedVariantModel);
        // Quads are compared index by index, so both lists are expected in the same order.
        List<BakedQuad> from = quads(Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(north)), to = quads(east);
        assertFalse(from.isEmpty());
        for (int i = 0; i < from.size(); i++) for (int v = 0; v < 4; v++) {
            var a = from.get(i).position(v);
            var b = to.get(i).position(v);
            // A quarter turn maps x to 1 - z, keeps y, and maps z to x, within 1e-4. For example,
            // the corner (0.25, 0, 0.1) must become (0.9, 0, 0.25).
            assertTrue(Math.abs(b.x() - (1 - a.z())) < 1e-4 && Math.abs(b.y() - a.y()) < 1e-4 && Math.abs(b.z() - a.x()) < 1e-4, a + " turned to " + b);
        }
    }

    private static List<BakedQuad> quads(BlockStateModel model) {
        List<BlockStateModelPart> parts = new ArrayList<>();
        // Parts are gathered with a fresh random source, and only the first part's quads are used.
        model.collectParts(RandomSource.create(), parts);
        // A null side selects the quads that are not tied to a culling face.
        return parts.get(0).getQuads(null);
    }
}
