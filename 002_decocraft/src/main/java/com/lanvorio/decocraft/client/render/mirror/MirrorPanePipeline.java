/*
 * The pipeline the mirror panes draw with: position, uv and colour quads sampling the mirror's
 * target as Sampler0, blended by the vertex alpha (the rim fade), with the default depth test,
 * and without culling, since a reflected view (a pane seen in another mirror) flips the winding.
 * The panes use the vanilla position_tex_color program, so no shader ships for them;
 * the model-view comes from DynamicTransforms and the projection from the default uniforms.
 */
package com.lanvorio.decocraft.client.render.mirror;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Pipeline of the mirror pane quads. */
@Environment(EnvType.CLIENT)
public final class MirrorPanePipeline {

    public static final RenderPipeline PIPELINE = RenderPipelines.register(RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/mirror_pane"))
            .withVertexShader(Identifier.withDefaultNamespace("core/position_tex_color"))
            .withFragmentShader(Identifier.withDefaultNamespace("core/position_tex_color"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false)
            .withBindGroupLayout(BindGroupLayout.builder()
                    .withSampler("Sampler0")
                    .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                    .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                    .build())
            .build());

    private MirrorPanePipeline() {
    }
}
