// Stand-in for Minecraft's Sheets: render types for block items drawn from the block atlas.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;

public final class Sheets {
    private Sheets() {}

    public static RenderType cutoutBlockItemSheet() { return RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS); }
    public static RenderType translucentBlockItemSheet() { return RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS); }
}
