// Stand-in for Minecraft's RenderPipelines: the vanilla pipelines and the registry of all pipelines.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.resources.Identifier;

/**
 * Pipelines here carry only shaders, vertex formats, topologies, cutout defines and one blend;
 * Minecraft's also declare uniforms, samplers and depth and cull state.
 */
public final class RenderPipelines {
    /**
     * Empty here, while Minecraft's snippet declares the transform and projection uniform blocks.
     */
    private static final RenderPipeline.Snippet MATRICES_PROJECTION_SNIPPET = RenderPipeline.builder().buildSnippet();
    private static final RenderPipeline.Snippet TERRAIN_SNIPPET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withVertexShader(Identifier.withDefaultNamespace("core/terrain")).withFragmentShader(Identifier.withDefaultNamespace("core/terrain"))
            .withVertexBinding(0, DefaultVertexFormat.BLOCK).withPrimitiveTopology(PrimitiveTopology.QUADS).buildSnippet();
    private static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET)
            .withVertexShader(Identifier.withDefaultNamespace("core/entity")).withFragmentShader(Identifier.withDefaultNamespace("core/entity"))
            .withVertexBinding(0, DefaultVertexFormat.NEW_ENTITY).withPrimitiveTopology(PrimitiveTopology.QUADS).buildSnippet();
    public static final RenderPipeline.Snippet ITEM_SNIPPET = RenderPipeline.builder(ENTITY_SNIPPET).buildSnippet();

    public static final RenderPipeline SOLID_TERRAIN = register(RenderPipeline.builder(TERRAIN_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/solid_terrain")).build());
    public static final RenderPipeline CUTOUT_TERRAIN = register(RenderPipeline.builder(TERRAIN_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/cutout_terrain")).withShaderDefine("ALPHA_CUTOUT", 0.5F).build());
    public static final RenderPipeline TRANSLUCENT_TERRAIN = register(RenderPipeline.builder(TERRAIN_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/translucent_terrain")).withColorTargetState(new com.mojang.blaze3d.pipeline.ColorTargetState(com.mojang.blaze3d.pipeline.BlendFunction.TRANSLUCENT)).build());
    public static final RenderPipeline ENTITY_CUTOUT = register(RenderPipeline.builder(ENTITY_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/entity_cutout")).withShaderDefine("ALPHA_CUTOUT", 0.1F).build());
    public static final RenderPipeline ENTITY_TRANSLUCENT = register(RenderPipeline.builder(ENTITY_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/entity_translucent")).build());
    /**
     * These four pipelines name no shaders here, unlike Minecraft's, which set vertex and fragment
     * shaders for each.
     */
    public static final RenderPipeline LINES = register(RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/lines"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_NORMAL_LINE_WIDTH).withPrimitiveTopology(PrimitiveTopology.LINES).build());
    public static final RenderPipeline DEBUG_QUADS = register(RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/debug_quads"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR).withPrimitiveTopology(PrimitiveTopology.QUADS).build());
    public static final RenderPipeline TEXT_BACKGROUND_SEE_THROUGH = register(RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/text_background_see_through"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR).withPrimitiveTopology(PrimitiveTopology.QUADS).build());
    public static final RenderPipeline GUI_TEXTURED = register(RenderPipeline.builder(MATRICES_PROJECTION_SNIPPET).withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR).withPrimitiveTopology(PrimitiveTopology.QUADS).build());

    private RenderPipelines() {}

    /** Nothing is compiled in the stand-in: the pipeline is handed back. */
    public static RenderPipeline register(RenderPipeline pipeline) {
        // No registry is filled either, unlike Minecraft, which records each pipeline under its
        // location.
        return pipeline;
    }
}
