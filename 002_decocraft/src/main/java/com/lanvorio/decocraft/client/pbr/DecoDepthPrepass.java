/*
 * Swaps the vanilla solid and cutout terrain pipelines for pre-pass variants, chosen by the static
 * mode that callers set. The four variants are built lazily from the vanilla terrain snippet on
 * the first request made while the mode is not OFF. For each layer there is one depth-only variant
 * and one shade variant that uses an equal depth test. applies gates the feature on the config and
 * the mixin plugin flag, and fail latches a broken flag and forces the mode back to OFF.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;
import com.lanvorio.decocraft.mixin.client.RenderPipelinesAccessor;

import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Terrain depth pre-pass: the depth pass draws terrain with {@code DECO_DEPTH_ONLY} and no color writes,
 * and the shade pass draws it with {@code DECO_DEPTH_EQUAL}, an EQUAL depth test and depth writes off.
 *
 * Modes: {@code OFF} draws vanilla pipelines, {@code DEPTH} the depth pass, {@code SHADE} the shade pass.
 * A failure disables the pre-pass for the session.
 */
public final class DecoDepthPrepass {

	public static final int OFF = 0, DEPTH = 1, SHADE = 2;

	private DecoDepthPrepass() {
	}

	/** The active mode. */
	public static int mode = OFF;

	/**
	 * Built together in pipelineFor, with solidDepth acting as the marker that all four exist.
	 */
	private static RenderPipeline solidDepth, cutoutDepth, solidShade, cutoutShade;
	/**
	 * Never cleared in this class, so once set, applies stays false.
	 */
	private static boolean broken;

	public static boolean applies() {
		return !broken && Config.terrainDepthPrepass && Config.pbrEnabled && DecocraftClientMixinPlugin.PBR;
	}

	/** A failure disables the pre-pass for the session and switches back to the vanilla pipelines. */
	public static void fail(Throwable e) {
		// Only the first failure is logged, but every call resets the mode.
		if (!broken) {
			broken = true;
			Decocraft.LOGGER.error("Decocraft: terrain depth pre-pass failed, drawing terrain without it", e);
		}
		mode = OFF;
	}

	private static RenderPipeline build(String name, float cutout, boolean depthOnly) {
		RenderPipeline.Builder b = RenderPipeline
				.builder(RenderPipelinesAccessor.decocraft$terrainSnippet())
				.withLocation(Identifier.fromNamespaceAndPath("decocraft", "pipeline/" + name));
		// A cutout of 0 leaves out the ALPHA_CUTOUT define, so solid variants run no alpha test.
		if (cutout > 0.0F) {
			b.withShaderDefine("ALPHA_CUTOUT", cutout);
		}
		if (depthOnly) {
			b.withShaderDefine("DECO_DEPTH_ONLY");
			// A write mask of 0 with no blend means the depth pass writes depth but no color.
			b.withColorTargetState(new ColorTargetState(Optional.empty(), GpuFormat.RGBA8_UNORM, 0));
		} else {
			b.withShaderDefine("DECO_DEPTH_EQUAL");
			// With EQUAL and depth writes off, only fragments matching the depth laid down by the
			// depth pass are shaded, and the depth buffer is left unchanged.
			b.withDepthStencilState(new DepthStencilState(CompareOp.EQUAL, false));
		}
		return b.build();
	}

	/**
	 * The pipeline a terrain layer should draw with in the current mode. Builds the four pre-pass
	 * pipelines lazily on first use.
	 */
	public static RenderPipeline pipelineFor(RenderPipeline vanilla) {
		// The mode is checked first, so OFF never triggers the build.
		if (mode == OFF) {
			return vanilla;
		}
		if (solidDepth == null) {
			try {
				solidDepth = build("solid_terrain_depth", 0.0F, true);
				cutoutDepth = build("cutout_terrain_depth", 0.5F, true);
				solidShade = build("solid_terrain_shade", 0.0F, false);
				cutoutShade = build("cutout_terrain_shade", 0.5F, false);
			} catch (RuntimeException e) {
				// Resetting the marker makes the next call rebuild all four, and the exception
				// still reaches the caller.
				solidDepth = null;
				throw e;
			}
		}
		if (vanilla == RenderPipelines.SOLID_TERRAIN) {
			return mode == DEPTH ? solidDepth : solidShade;
		}
		if (vanilla == RenderPipelines.CUTOUT_TERRAIN) {
			return mode == DEPTH ? cutoutDepth : cutoutShade;
		}
		// Layers other than solid and cutout terrain keep their vanilla pipeline in every mode.
		return vanilla;
	}

}
