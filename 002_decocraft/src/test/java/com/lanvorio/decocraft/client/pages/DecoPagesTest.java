/*
 * Checks that the client's start loads the block atlas in two forms. A loose block texture such as
 * block/lamp gets a sprite on DecoPages, with its U beyond the atlas's 0 to 1 range. The block
 * atlas holds a separate 16-pixel-wide thumbnail sprite for the same name.
 */
package com.lanvorio.decocraft.client.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

/** The client's start loads the block atlas: the loose block textures go on the pages, their thumbnails on the atlas. */
class DecoPagesTest {
    @Test
    void theLooseBlockTexturesArePagedAndTheAtlasShowsTheirThumbnails() {
        // Reading HostStart.HOST initializes HostStart; the getClass result is unused.
        HostStart.HOST.getClass();
        Identifier lamp = Identifier.fromNamespaceAndPath("decocraft", "block/lamp");
        TextureAtlasSprite paged = DecoPages.sprite(lamp);
        // A U of 1 or more places the sprite on a page beyond the atlas's 0 to 1 range.
        assertTrue(paged.getU0() >= 1f, "on a page, past the atlas");
        assertTrue(DecoPages.uploaded());
        TextureAtlas atlas = (TextureAtlas) Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        TextureAtlasSprite thumbnail = atlas.getSprite(lamp);
        // The paged sprite and the thumbnail are different objects under the same name.
        assertNotSame(paged, thumbnail);
        // The thumbnail is 16 pixels wide and sits inside the atlas, with U below 1.
        assertEquals(16, thumbnail.contents().width());
        assertTrue(thumbnail.getU0() < 1f);
    }
}
