// Stand-in for Minecraft's RenderTypes: the vanilla render types, one per texture.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final Map<String, RenderType> CACHE = new HashMap<>();

    private RenderTypes() {}

    private static RenderType of(String name, RenderPipeline pipeline, Identifier texture) {
        return CACHE.computeIfAbsent(name + "/" + texture, k -> {
            // Every type here uses the lightmap and overlay, lines and debug quads included, which
            // the game's line and debug types do not.
            RenderSetup.RenderSetupBuilder b = RenderSetup.builder(pipeline).useLightmap().useOverlay();
            if (texture != null) b.withTexture("Sampler0", texture);
            return RenderType.create(name, b.createRenderSetup());
        });
    }

    public static RenderType entityCutout(Identifier texture) { return of("entity_cutout", RenderPipelines.ENTITY_CUTOUT, texture); }
    public static RenderType entityTranslucent(Identifier texture) { return of("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT, texture); }
    public static RenderType lines() { return of("lines", RenderPipelines.LINES, null); }
    public static RenderType debugQuads() { return of("debug_quads", RenderPipelines.DEBUG_QUADS, null); }
    public static RenderType textBackgroundSeeThrough() { return of("text_background_see_through", RenderPipelines.TEXT_BACKGROUND_SEE_THROUGH, null); }
}
