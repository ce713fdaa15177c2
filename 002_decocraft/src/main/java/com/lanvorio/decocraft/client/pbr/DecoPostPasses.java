/*
 * Owns the GPU resources for Decocraft's fullscreen post effects: resizable colour targets, the
 * render pipelines compiled from the post shaders, and one shared unit-square vertex buffer. A
 * caller sizes a Target with ensure, then calls run with a pipeline, the output view and named
 * inputs. run opens a render pass, binds each input under its sampler name and draws the quad
 * once. Pipelines are built once when the class initialises. The quad buffer is created on the
 * first draw and released by close, and the next run creates it again. copy is run with the blit
 * pipeline and a single nearest-sampled input.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.lanvorio.decocraft.client.render.DecoOutputs;

import java.nio.ByteBuffer;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.Identifier;

import org.lwjgl.system.MemoryUtil;

/**
 * The small post-effect machinery: render targets we own, the pipelines the
 * passes share, and the helpers that draw a screen-sized quad through them.
 */
@Environment(EnvType.CLIENT)
public final class DecoPostPasses {
	private DecoPostPasses() {
	}

	/** A lazily-sized colour target we own and recreate when the size changes. */
	public static final class Target implements AutoCloseable {
		private final String name;
		private final GpuFormat format;
		/**
		 * Null until the first ensure and again after close. width and height mirror the texture's
		 * size and are 0 when no texture exists, so the next ensure always creates one.
		 */
		private GpuTexture texture;
		private GpuTextureView view;
		private int width;
		private int height;

		public Target(String name) {
			this(name, GpuFormat.RGBA8_UNORM);
		}

		public Target(String name, GpuFormat format) {
			this.name = name;
			this.format = format;
		}

		public GpuFormat format() {
			return format;
		}

		/** @return a view sized w*h, recreating the texture if the size changed. */
		public GpuTextureView ensure(int w, int h) {
			// Recreates on the first call, after close, or when either dimension differs.
			// Otherwise the same view is returned, so a caller may keep it until the size changes.
			// Example: ensure(1920, 1080) followed by ensure(1280, 720) closes the first texture
			// and view before making the new ones.
			if (texture == null || width != w || height != h) {
				// The old view and texture are released before their replacements are created, so
				// a resize never keeps both sizes alive at once.
				close();
				GpuDevice device = RenderSystem.getDevice();
				// usage 15: copy source/destination, sampled and render attachment
				texture = device.createTexture("Decocraft " + name, 15, format, w, h, 1, 1);
				view = device.createTextureView(texture);
				width = w;
				height = h;
			}
			return view;
		}

		/**
		 * Null before the first ensure and after close.
		 */
		public GpuTextureView view() {
			return view;
		}

		public GpuTexture texture() {
			return texture;
		}

		@Override
		public void close() {
			// The view is closed before the texture it was made from. Each is set to null, so a
			// second close does nothing.
			if (view != null) {
				view.close();
				view = null;
			}
			if (texture != null) {
				texture.close();
				texture = null;
			}
			width = height = 0;
		}
	}

	// ---------------------------------------------------------------------
	// Shared pipelines (GLSL under assets/decocraft/shaders/post).
	// ---------------------------------------------------------------------

	/** A pipeline from the shared fullscreen quad with the given samplers bound. */
	private static RenderPipeline pipeline(String fragment, String... samplers) {
		// Location and fragment shader share one path, so each fragment file yields exactly one
		// pipeline through this helper; several builds of one file go through variant instead.
		// With no depth state and culling off, the unit quad draws whatever its winding.
		RenderPipeline.Builder b = RenderPipeline.builder()
				.withLocation(Identifier.fromNamespaceAndPath("decocraft", "post/" + fragment))
				.withVertexShader(Identifier.fromNamespaceAndPath("decocraft", "post/quad"))
				.withFragmentShader(Identifier.fromNamespaceAndPath("decocraft", "post/" + fragment))
				.withVertexBinding(0, DefaultVertexFormat.POSITION)
				.withPrimitiveTopology(PrimitiveTopology.QUADS)
				.withDepthStencilState(Optional.empty())
				.withCull(false);
		// The sampler names declared here must match the Input names that callers pass to run for
		// this pipeline.
		BindGroupLayout.Builder layout = BindGroupLayout.builder();
		for (String sampler : samplers) {
			layout.withSampler(sampler);
		}
		return b.withBindGroupLayout(layout.build()).build();
	}

	/**
	 * Composite the OIT accumulation and revealage targets onto the output with
	 * translucent blending.
	 */
	public static final RenderPipeline OIT_COMPOSITE = RenderPipeline.builder()
			.withLocation(Identifier.fromNamespaceAndPath("decocraft", "post/oit_composite"))
			.withVertexShader(Identifier.fromNamespaceAndPath("decocraft", "post/quad"))
			.withFragmentShader(Identifier.fromNamespaceAndPath("decocraft", "post/oit_composite"))
			.withVertexBinding(0, DefaultVertexFormat.POSITION)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withDepthStencilState(Optional.empty())
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withCull(false)
			.withBindGroupLayout(BindGroupLayout.builder()
					.withSampler("AccumSampler")
					.withSampler("RevealSampler")
					.build())
			.build();

	/**
	 * Screen-space reflections in three passes: trace this frame, blend it with
	 * the history from earlier frames, then composite onto the main colour.
	 */
	public static final RenderPipeline REFLECTIONS_TRACE = variant(
			"ssr", "post/ssr_trace", "DECO_SSR_TRACE",
			"MainSampler", "MainDepthSampler", "GNormalSampler", "GSpecSampler",
			"MaskSampler", "ReflSampler");
	/**
	 * Uses the same ssr fragment file as the trace pass and is told apart by its define and its
	 * own location. It samples this frame's traced result alongside the history.
	 */
	public static final RenderPipeline REFLECTIONS_TEMPORAL = variant(
			"ssr", "post/ssr_temporal", "DECO_SSR_TEMPORAL",
			"MainSampler", "MainDepthSampler", "CurrentSampler", "HistorySampler");
	/**
	 * The ssr file again, with no define, used as the composite step. It is built by pipeline, so
	 * its location is post/ssr.
	 */
	public static final RenderPipeline REFLECTIONS = pipeline("ssr",
			"MainSampler", "AccumSampler");

	/** One shader file compiled as a named preprocessor variant. */
	private static RenderPipeline variant(String fragment, String location,
			String define, String... samplers) {
		// The location is given separately from the fragment path, so several builds of one shader
		// file get distinct locations. The define is passed to the shader preprocessor to pick
		// that build's code.
		RenderPipeline.Builder b = RenderPipeline.builder()
				.withLocation(Identifier.fromNamespaceAndPath("decocraft", location))
				.withVertexShader(Identifier.fromNamespaceAndPath("decocraft", "post/quad"))
				.withFragmentShader(Identifier.fromNamespaceAndPath("decocraft", "post/" + fragment))
				.withShaderDefine(define)
				.withVertexBinding(0, DefaultVertexFormat.POSITION)
				.withPrimitiveTopology(PrimitiveTopology.QUADS)
				.withDepthStencilState(Optional.empty())
				.withCull(false);
		BindGroupLayout.Builder layout = BindGroupLayout.builder();
		for (String sampler : samplers) {
			layout.withSampler(sampler);
		}
		return b.withBindGroupLayout(layout.build()).build();
	}

	/**
	 * Used by copy for straight copies of one target into another.
	 */
	public static final RenderPipeline BLIT = pipeline("bloom_blit", "InSampler");
	public static final RenderPipeline BLOOM_DOWN = pipeline("bloom_downsample", "InSampler");
	/** The first downsample, compiled with DECO_BLOOM_FIRST. */
	public static final RenderPipeline BLOOM_DOWN_FIRST = variant(
			"bloom_downsample", "post/bloom_downsample_first", "DECO_BLOOM_FIRST", "InSampler");
	public static final RenderPipeline BLOOM_UP = pipeline("bloom_upsample", "LowSampler", "HighSampler");
	public static final RenderPipeline BLOOM_COMPOSITE = pipeline("bloom_composite", "MainSampler", "BloomSampler", "MaskSampler");
	// Pixel bloom: downsample and dilate.
	public static final RenderPipeline BLOOM_PIXEL_DOWN = pipeline("bloom_pixel_down", "InSampler");
	public static final RenderPipeline BLOOM_PIXEL_DILATE = pipeline("bloom_pixel_dilate", "InSampler");

	// ---------------------------------------------------------------------
	// The fullscreen quad: the four corners of the unit square.
	// ---------------------------------------------------------------------

	private static GpuBuffer quad;

	/**
	 * Created lazily on the first draw and kept until close. The 48 bytes hold four vertices of
	 * three floats each (4 × 3 × 4 bytes), matching the POSITION vertex binding. The corners run
	 * (0,0), (1,0), (1,1), (0,1), all with z = 0.
	 */
	private static GpuBuffer quad() {
		if (quad == null) {
			ByteBuffer data = MemoryUtil.memAlloc(48);
			try {
				data.putFloat(0.0F).putFloat(0.0F).putFloat(0.0F)
						.putFloat(1.0F).putFloat(0.0F).putFloat(0.0F)
						.putFloat(1.0F).putFloat(1.0F).putFloat(0.0F)
						.putFloat(0.0F).putFloat(1.0F).putFloat(0.0F);
				// flip sets the limit to the 48 bytes written and rewinds the position to 0, so
				// the whole block is handed to createBuffer.
				data.flip();
				// usage 32: vertex buffer
				quad = RenderSystem.getDevice().createBuffer(
						() -> "Decocraft post quad", 32, data);
			} finally {
				// The native scratch memory is freed whether or not buffer creation succeeds. A
				// failure leaves quad null, so the next call tries again.
				MemoryUtil.memFree(data);
			}
		}
		return quad;
	}

	/** A named texture input drawn into the pass. */
	public record Input(String name, GpuTextureView view, boolean linear) {
	}

	/**
	 * Draw a screen-sized quad of {@code pipeline} into {@code out} with the
	 * given inputs bound. Inputs bind in order; samplers use the engine's
	 * shared nearest/linear clamps.
	 */
	public static void run(String name, RenderPipeline pipeline, GpuTextureView out, Input... inputs) {
		// The shared sequential index buffer for QUADS turns the four corners into six indices,
		// two triangles. That is why both getBuffer and drawIndexed ask for 6.
		RenderSystem.AutoStorageIndexBuffer index = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
		// Both clamp samplers come from the engine's cache. Each input picks one through its
		// linear flag.
		GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
		GpuSampler linear = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR);
		// Mark the pass as a plain one for DecoOutputs while it is being opened.
		DecoOutputs.plainPass = true;
		// The flag is reset in finally, so it covers only the opening of this pass and is cleared
		// even if createRenderPass throws. The drawing below runs after the flag is already off.
		RenderPass opened;
		try {
			opened = RenderSystem.getDevice().createCommandEncoder()
					.createRenderPass(() -> "Decocraft " + name, out, Optional.empty());
		} finally {
			DecoOutputs.plainPass = false;
		}
		// try-with-resources ends the pass even if a bind or the draw throws.
		try (RenderPass pass = opened) {
			pass.setPipeline(pipeline);
			for (Input in : inputs) {
				pass.bindTexture(in.name(), in.view(), in.linear() ? linear : nearest);
			}
			// quad() creates the vertex buffer on the first draw, so the first run also allocates
			// it.
			pass.setVertexBuffer(0, quad().slice());
			pass.setIndexBuffer(index.getBuffer(6), index.type());
			pass.drawIndexed(6, 1, 0, 0, 0);
		}
	}

	/** A straight copy of one colour target into another. */
	public static void copy(String name, GpuTextureView from, GpuTextureView to) {
		// The single input is sampled with the nearest clamp.
		run(name, BLIT, to, new Input("InSampler", from, false));
	}

	/**
	 * Releases only the quad buffer and leaves pipelines and Targets untouched. The next run
	 * creates the quad again.
	 */
	public static void close() {
		if (quad != null) {
			quad.close();
			quad = null;
		}
	}
}
