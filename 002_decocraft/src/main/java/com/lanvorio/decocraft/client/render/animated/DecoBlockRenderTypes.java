/*
 * Registers the custom render pipelines for blocks, block items, GPU particles and glow, and hands
 * out render types that are memoized per texture. All pipelines are built and registered once,
 * during static initialization. The public accessors check a flag fixed at class load: when a
 * shader-pack loader is present, cutout and translucent fall back to stock entity render types,
 * and dither and glow return null. For the order-independent passes, the accumulation pass adds
 * colors with ONE, ONE blending, and the reveal pass multiplies the destination by one minus
 * source alpha. Two faces of alpha 0.5 therefore leave 1 * 0.5 * 0.5 = 0.25 in either order.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.mixin.client.RenderPipelinesAccessor;

import java.util.Optional;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * Render pipelines and render types for Decocraft blocks, block items and particles.
 */
@Environment(EnvType.CLIENT)
public final class DecoBlockRenderTypes {

  /**
   * Holds only static members and is never instantiated.
   */
  private DecoBlockRenderTypes() {
  }

  /** Sampler layout for the GPU particle data textures. */
  private static final BindGroupLayout PARTICLE_DATA = BindGroupLayout.builder()
      .withSampler("DecoParticles")
      .withSampler("DecoParticleEmitters")
      .withSampler("DecoParticleCurves")
      .build();

  /** Sampler layout for the bone data of skinned pipelines (DECO_SKINNED). */
  private static final BindGroupLayout SKIN_DATA = BindGroupLayout.builder()
      .withSampler("DecoBones")
      .withSampler("DecoBoneIds")
      .build();

  /**
   * Shared base for block pipelines on the entity snippet: fragments under alpha 0.1 are
   * discarded, backface culling is off so both sides draw, and the location path is deco_block_
   * plus the name.
   */
  private static RenderPipeline.Builder block(String name) {
    return RenderPipeline.builder(RenderPipelinesAccessor.decocraft$entitySnippet())
        .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_block_" + name))
        .withShaderDefine("ALPHA_CUTOUT", 0.1f)
        .withShaderDefine("NO_CARDINAL_LIGHTING")
        .withShaderDefine("NO_OVERLAY")
        .withShaderDefine("DECO_PBR")
        .withCull(false);
  }

  /** Cutout block pipeline. */
  public static final RenderPipeline CUTOUT_PIPELINE =
      RenderPipelines.register(block("cutout").build());

  /** Depth-only variant of the cutout pipeline: color writes are masked off. */
  public static final RenderPipeline CUTOUT_DEPTH_PIPELINE =
      RenderPipelines.register(block("cutout_depth")
          .withShaderDefine("DECO_DEPTH_ONLY")
          .withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0))
          .build());

  /**
   * Shading pass over already written depth: the depth test is EQUAL and depth is not written.
   */
  public static final RenderPipeline CUTOUT_SHADE_PIPELINE =
      RenderPipelines.register(block("cutout_shade")
          .withShaderDefine("DECO_DEPTH_EQUAL")
          .withShaderDefine("DECO_GHOST")
          .withDepthStencilState(new DepthStencilState(CompareOp.EQUAL, false))
          .build());

  /** Alpha-blended pipeline for translucent faces. */
  public static final RenderPipeline TRANSLUCENT_PIPELINE =
      RenderPipelines.register(block("translucent")
          .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
          .build());

  /**
   * Order-independent transparency, accumulation pass: additive blending into an RGBA16F target
   * without depth writes.
   */
  public static final RenderPipeline OIT_ACCUM_PIPELINE =
      RenderPipelines.register(block("oit_accum")
          .withShaderDefine("DECO_OIT")
          .withColorTargetState(new ColorTargetState(
              Optional.of(new BlendFunction(
                  com.mojang.blaze3d.platform.BlendFactor.ONE,
                  com.mojang.blaze3d.platform.BlendFactor.ONE)),
              com.mojang.blaze3d.GpuFormat.RGBA16_FLOAT, 15))
          .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
          .build());

  /** Order-independent transparency, solid pass. */
  public static final RenderPipeline OIT_SOLID_PIPELINE =
      RenderPipelines.register(block("oit_solid")
          .withShaderDefine("DECO_OIT_SOLID")
          .build());

  /** Order-independent transparency, reveal pass: scales the destination by one minus source alpha. */
  public static final RenderPipeline OIT_REVEAL_PIPELINE =
      RenderPipelines.register(block("oit_reveal")
          .withShaderDefine("DECO_OIT_REVEAL")
          .withColorTargetState(new ColorTargetState(new BlendFunction(
              com.mojang.blaze3d.platform.BlendFactor.ZERO,
              com.mojang.blaze3d.platform.BlendFactor.ONE_MINUS_SRC_ALPHA)))
          .withDepthStencilState(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false))
          .build());

  // Block item pipelines on the vanilla item snippet with soft item shading (DECO_SOFT_ITEM).
  public static final RenderPipeline ITEM_SOFT_CUTOUT_PIPELINE =
      RenderPipelines.register(RenderPipeline.builder(net.minecraft.client.renderer.RenderPipelines.ITEM_SNIPPET)
          .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_item_soft_cutout"))
          .withShaderDefine("ALPHA_CUTOUT", 0.1f)
          .withShaderDefine("DECO_SOFT_ITEM", 1.0f)
          .withShaderDefine("DECO_OPAQUE_CUTOUT", 1.0f)
          .build());

  /**
   * Same as the soft cutout item pipeline, but alpha blended and without DECO_OPAQUE_CUTOUT.
   */
  public static final RenderPipeline ITEM_SOFT_TRANSLUCENT_PIPELINE =
      RenderPipelines.register(RenderPipeline.builder(net.minecraft.client.renderer.RenderPipelines.ITEM_SNIPPET)
          .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_item_soft_translucent"))
          .withShaderDefine("ALPHA_CUTOUT", 0.1f)
          .withShaderDefine("DECO_SOFT_ITEM", 1.0f)
          .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
          .build());

  /**
   * Block-atlas render type for soft-shaded cutout block items.
   */
  public static final RenderType ITEM_SOFT_CUTOUT = RenderType.create(
      "decocraft_item_soft_cutout",
      RenderSetup.builder(ITEM_SOFT_CUTOUT_PIPELINE)
          .withTexture("Sampler0", net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS)
          .useLightmap().useOverlay().affectsCrumbling()
          .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
          .createRenderSetup());

  /**
   * The translucent item variant sorts geometry on upload and writes to the item entity target.
   */
  public static final RenderType ITEM_SOFT_TRANSLUCENT = RenderType.create(
      "decocraft_item_soft_translucent",
      RenderSetup.builder(ITEM_SOFT_TRANSLUCENT_PIPELINE)
          .withTexture("Sampler0", net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS)
          .setOutputTarget(net.minecraft.client.renderer.rendertype.OutputTarget.ITEM_ENTITY_TARGET)
          .useLightmap().useOverlay().affectsCrumbling()
          .sortOnUpload()
          .setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
          .createRenderSetup());

  /** False when Iris or Oculus is loaded and the stock render types are used instead. */
  public static boolean customPipelines() {
    // Reads the same flag as shadingIsOurs, fixed when the class is loaded.
    return CUSTOM_PIPELINES_COMPATIBLE;
  }

  /** GPU particle pipelines; the glow variant uses a lower alpha cutoff and DECO_GLOW. */
  public static final RenderPipeline PARTICLE_GPU_PIPELINE =
      RenderPipelines.register(particleGpu("particle_gpu", false));

  /**
   * Uses the lower 0.02 cutoff and adds DECO_GLOW (see particleGpu).
   */
  public static final RenderPipeline PARTICLE_GPU_GLOW_PIPELINE =
      RenderPipelines.register(particleGpu("particle_gpu_glow", true));

  /**
   * Both particle pipelines bind PARTICLE_DATA and blend translucently; glow only changes the
   * cutoff, the DECO_GPU_PARTICLE value and the extra DECO_GLOW define.
   */
  private static RenderPipeline particleGpu(String name, boolean glow) {
    RenderPipeline.Builder builder =
        RenderPipeline.builder(RenderPipelinesAccessor.decocraft$entitySnippet())
            .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_" + name))
            .withShaderDefine("ALPHA_CUTOUT", glow ? 0.02f : 0.1f)
            .withShaderDefine("NO_CARDINAL_LIGHTING")
            .withShaderDefine("NO_OVERLAY")
            .withShaderDefine("DECO_GPU_PARTICLE", glow ? 8192 : 0)
            .withBindGroupLayout(PARTICLE_DATA)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withCull(false);
    // Builder calls return the builder, and it is reassigned here so the glow define is kept.
    if (glow) {
      builder = builder.withShaderDefine("DECO_GLOW", 1.0f);
    }
    return builder.build();
  }

  /** Alpha-blended glow pipeline with a low alpha cutoff. */
  public static final RenderPipeline GLOW_PIPELINE =
      RenderPipelines.register(RenderPipeline.builder(RenderPipelinesAccessor.decocraft$entitySnippet())
          .withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/deco_particle_glow"))
          .withShaderDefine("ALPHA_CUTOUT", 0.02f)
          .withShaderDefine("NO_CARDINAL_LIGHTING")
          .withShaderDefine("NO_OVERLAY")
          .withShaderDefine("DECO_GLOW", 1.0f)
          .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
          .withCull(false)
          .build());

  /** Block pipeline with the dithered fade (DECO_DITHER_FADE). */
  public static final RenderPipeline DITHER_PIPELINE = RenderPipelines.register(block("dither")
      .withShaderDefine("DECO_DITHER_FADE")
      .build());

  /** Skinned variants of the cutout and dither pipelines, reading bone data through SKIN_DATA. */
  public static final RenderPipeline CUTOUT_SKINNED_PIPELINE = RenderPipelines.register(block("cutout_skinned")
      .withShaderDefine("DECO_SKINNED")
      .withBindGroupLayout(SKIN_DATA)
      .build());

  public static final RenderPipeline DITHER_SKINNED_PIPELINE = RenderPipelines.register(block("dither_skinned")
      .withShaderDefine("DECO_DITHER_FADE")
      .withShaderDefine("DECO_SKINNED")
      .withBindGroupLayout(SKIN_DATA)
      .build());

  /** The skinned sibling of a pipeline, or null when none exists. */
  public static @Nullable RenderPipeline skinned(RenderPipeline pipeline) {
    // Matched by identity; only the cutout and dither pipelines have skinned versions.
    if (pipeline == CUTOUT_PIPELINE) {
      return CUTOUT_SKINNED_PIPELINE;
    }
    if (pipeline == DITHER_PIPELINE) {
      return DITHER_SKINNED_PIPELINE;
    }
    return null;
  }

  /**
   * Builds a per-texture render type factory; memoize returns the same RenderType for each texture
   * identifier instead of creating one per call.
   */
  private static Function<Identifier, RenderType> layer(String name, RenderPipeline pipeline,
      boolean sortOnUpload) {
    // Every type made by one factory shares the name decocraft_block_ plus name, whatever the
    // texture.
    return Util.memoize(texture -> {
      RenderSetup.RenderSetupBuilder b = RenderSetup.builder(pipeline)
          .withTexture("Sampler0", texture)
          .useLightmap()
          .affectsCrumbling();
      // Only the translucent and glow layers sort on upload, since blended faces depend on draw
      // order.
      if (sortOnUpload) {
        b.sortOnUpload();
      }
      return RenderType.create("decocraft_block_" + name,
          b.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE).createRenderSetup());
    });
  }

  /**
   * These factories are static fields initialized in textual order, before
   * CUSTOM_PIPELINES_COMPATIBLE below is set.
   */
  private static final Function<Identifier, RenderType> DITHER = layer("dither", DITHER_PIPELINE, false);
  private static final Function<Identifier, RenderType> GLOW =
      layer("particle_glow", GLOW_PIPELINE, true);

  private static final Function<Identifier, RenderType> CUTOUT = layer("cutout", CUTOUT_PIPELINE, false);
  private static final Function<Identifier, RenderType> TRANSLUCENT = layer("translucent", TRANSLUCENT_PIPELINE, true);

  /**
   * Computed once at class load; an accessor called from an earlier static initializer in this
   * class would still see false.
   */
  private static final boolean CUSTOM_PIPELINES_COMPATIBLE = computeCompatible();

  /**
   * Returns false when either shader-pack loader mod is present, logging once that stock types are
   * used and diffuse shading is left to the pack.
   */
  private static boolean computeCompatible() {
    FabricLoader loader = FabricLoader.getInstance();
    if (loader.isModLoaded("iris") || loader.isModLoaded("oculus")) {
      Decocraft.LOGGER.info(
          "Decocraft block shading: Iris/Oculus detected, using stock entity render types and deferring "
              + "diffuse to the shader pack");
      return false;
    }
    return true;
  }

  /** False when a shader pack routes block shading to the stock render types. */
  public static boolean shadingIsOurs() {
    return CUSTOM_PIPELINES_COMPATIBLE;
  }

  public static RenderType cutout(Identifier texture) {
    // The fallback uses the texture argument directly with the stock entity cutout type.
    return CUSTOM_PIPELINES_COMPATIBLE ? CUTOUT.apply(texture)
        : RenderTypes.entityCutout(texture);
  }

  public static RenderType translucent(Identifier texture) {
    return CUSTOM_PIPELINES_COMPATIBLE ? TRANSLUCENT.apply(texture)
        : RenderTypes.entityTranslucent(texture);
  }

  public static RenderType dither(Identifier texture) {
    // Returns null unless custom pipelines are active and PBR is enabled in Config, so callers
    // need their own fallback.
    return CUSTOM_PIPELINES_COMPATIBLE && Config.pbrEnabled ? DITHER.apply(texture) : null;
  }

  public static RenderType glow(Identifier texture) {
    return CUSTOM_PIPELINES_COMPATIBLE && Config.pbrEnabled ? GLOW.apply(texture) : null;
  }

  /** The translucent type when {@code translucent} is set, otherwise the cutout type. */
  public static RenderType forTransparency(Identifier texture, boolean translucent) {
    // Delegates to cutout or translucent, so the shader-pack fallback applies here as well.
    return translucent ? translucent(texture) : cutout(texture);
  }

}
