/*
 * Builds, once at class load, the bind-group layout every Decocraft shader shares, and fills it on
 * a render pass. Pipelines are classified as ours through a weak registry and by shader
 * namespaces. bind sets sheet, material, box and halo textures and the two PBR uniform blocks,
 * substituting a blank 1x1 texture or zeroed spare buffers when a real resource is missing or
 * closed. prepare creates those spares and zero-fills any made since its last run. Per-pass
 * binding state and per-texture views live in unsynchronized static maps.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lanvorio.decocraft.client.pages.DecoPageSheets;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.pbr.DecoBloom;
import com.lanvorio.decocraft.client.pbr.DecoHaloVolumes;
import com.lanvorio.decocraft.client.pbr.DecoMaterialAtlas;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;
import com.lanvorio.decocraft.client.pbr.DecoPbrLights;
import com.lanvorio.decocraft.client.pbr.DecoPbrSettings;
import com.lanvorio.decocraft.client.pbr.DecoShaderPatcher;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Everything our shaders read, in one place: the bind-group layout they all
 * declare, and the textures and uniform buffers that fill it.
 */
public final class DecoBindings {

	private DecoBindings() {
	}

	/**
	 * Sampler names of the four fixed bindings, shared with the shaders that declare them.
	 */
	public static final String MATERIAL = "DecoMaterial";
	public static final String NORMAL = "DecoNormal";
	public static final String BOXES = "DecoBoxes";
	public static final String HALO = "DecoHalo";

	/**
	 * Built at class initialization from the sheet sampler lists as they stand then.
	 */
	public static final BindGroupLayout LAYOUT = layout();
	/**
	 * Weak keys let discarded pipelines be collected; the set is not thread-safe on its own, hence
	 * the locks below.
	 */
	private static final Set<RenderPipeline> PIPELINES = Collections.newSetFromMap(new WeakHashMap<>());

	private static BindGroupLayout layout() {
		BindGroupLayout.Builder b = BindGroupLayout.builder();
		// Order: page sheet samplers, then map sheet samplers, then the four fixed ones.
		for (String name : DecoPages.SHEETS.samplers()) b.withSampler(name);
		for (String name : DecoMaterialAtlas.MAP_SHEETS.samplers()) b.withSampler(name);
		b.withSampler(MATERIAL).withSampler(NORMAL).withSampler(BOXES).withSampler(HALO);
		// The PBR uniform blocks come after the samplers.
		b.withUniform("DecoPbrSettings", UniformType.UNIFORM_BUFFER);
		b.withUniform("DecoPbrLights", UniformType.UNIFORM_BUFFER);
		return b.build();
	}


	/**
	 * Whether either shader lives in the decocraft namespace.
	 */
	public static boolean ownShaders(Optional<Identifier> vertex, Optional<Identifier> fragment) {
		return vertex.filter(id -> "decocraft".equals(id.getNamespace())).isPresent()
				|| fragment.filter(id -> "decocraft".equals(id.getNamespace())).isPresent();
	}

	/** Whether the shader patcher rewrites this pair of vanilla shaders. */
	public static boolean patched(Optional<Identifier> vertex, Optional<Identifier> fragment) {
		// A shader that is absent or outside the minecraft namespace becomes an empty path before
		// the patcher is asked.
		String v = vertex.filter(id -> "minecraft".equals(id.getNamespace())).map(Identifier::getPath).orElse("");
		String f = fragment.filter(id -> "minecraft".equals(id.getNamespace())).map(Identifier::getPath).orElse("");
		return DecoShaderPatcher.patches(v, f);
	}

	/**
	 * The pipeline's own groups with the shared layout appended, unless it is already there.
	 */
	public static List<BindGroupLayout> withLayout(Optional<List<BindGroupLayout>> groups) {
		// Copies, so the caller's list is never changed; contains uses equals, so an equal layout
		// already present is not added twice.
		var out = new ArrayList<>(groups.orElse(List.of()));
		if (!out.contains(LAYOUT)) out.add(LAYOUT);
		return out;
	}


	/**
	 * Remembers which pipelines are ours, compiled against the shared layout.
	 *
	 * Held weakly, so dropped pipelines can still be collected.
	 */
	public static void register(RenderPipeline pipeline) {
		synchronized (PIPELINES) {
			PIPELINES.add(pipeline);
		}
	}

	/** Whether the pipeline was registered as ours. */
	public static boolean ours(@Nullable RenderPipeline pipeline) {
		if (pipeline == null) return false;
		synchronized (PIPELINES) {
			return PIPELINES.contains(pipeline);
		}
	}


	/**
	 * Fills the whole shared layout on the pass: page and map sheets, material and
	 * normal maps, model boxes, halo volumes and both PBR uniform blocks.
	 */
	public static void bind(RenderPass pass, RenderPipeline pipeline, @Nullable GpuTextureView view) {
		GpuSampler nearest = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
		bindSheets(pass, DecoPages.SHEETS);
		bindSheets(pass, DecoMaterialAtlas.MAP_SHEETS);
		// The baked material maps only describe the block atlas; anything else gets the fallbacks.
		GpuTexture atlas = DecoMaterialAtlas.blockAtlas();
		// True only when the view being drawn is the block atlas itself and its baked material map
		// exists.
		boolean blockAtlas = atlas != null
				&& view != null && view.texture() == atlas
				&& DecoMaterialAtlas.material() != null;
		GpuTexture material = blockAtlas ? DecoMaterialAtlas.material() : DecoMaterialAtlas.fallbackMaterial();
		GpuTexture normal = blockAtlas ? DecoMaterialAtlas.normal() : DecoMaterialAtlas.fallbackNormal();
		// Bloom hears of an emitter draw only for block-atlas draws by pipelines that
		// DecoOutputs.writes accepts.
		if (blockAtlas && DecoOutputs.writes(pipeline)) DecoBloom.emitterDraw();
		bindTexture(pass, MATERIAL, orBlank(viewOf(material)), nearest);
		bindTexture(pass, NORMAL, orBlank(viewOf(normal)), nearest);
		bindTexture(pass, BOXES, DecoModelBoxes.view(), nearest);
		// Blank while there is no halo volume texture.
		bindTexture(pass, HALO, orBlank(DecoHaloVolumes.view()), nearest);
		// Always bind a real buffer: this frame's, or a zeroed spare of the same size.
		GpuBuffer settings = DecoPbrSettings.ubo();
		// 512 and 1536 match BLANK_BYTES for index 0 and 1; a spare made here is zero-filled at
		// the next prepare.
		pass.setUniform("DecoPbrSettings", settings != null ? settings : blankBlock(0, DecoPbrSettings.UBO_BYTES));
		GpuBuffer lights = DecoPbrLights.ubo();
		pass.setUniform("DecoPbrLights", lights != null ? lights : blankBlock(1, DecoPbrLights.UBO_BYTES));
	}

	/**
	 * Each sheet's views are bound under its sampler names by index, with the sheet's own sampler;
	 * missing views get the blank.
	 */
	private static void bindSheets(RenderPass pass, DecoPageSheets sheets) {
		GpuSampler sampler = sheets.sampler();
		String[] names = sheets.samplers();
		for (int i = 0; i < names.length; i++) {
			bindTexture(pass, names[i], orBlank(sheets.view(i)), sampler);
		}
	}

	/**
	 * Remembers what was bound in the current pass, so binding the same view and
	 * sampler again is skipped.
	 */
	private static @Nullable RenderPass boundPass;
	/**
	 * Name to the last view and sampler bound in boundPass; cleared whenever the pass changes.
	 */
	private static final Map<String, GpuTextureView> BOUND_VIEW = new HashMap<>();
	private static final Map<String, GpuSampler> BOUND_SAMPLER = new HashMap<>();

	private static void bindTexture(RenderPass pass, String name, @Nullable GpuTextureView view, GpuSampler sampler) {
		// A new pass starts with nothing known bound, so every binding goes through once.
		if (pass != boundPass) {
			boundPass = pass;
			BOUND_VIEW.clear();
			BOUND_SAMPLER.clear();
		} else if (view != null && BOUND_VIEW.get(name) == view && BOUND_SAMPLER.get(name) == sampler) {
			return;
		}
		pass.bindTexture(name, view, sampler);
		BOUND_VIEW.put(name, view);
		BOUND_SAMPLER.put(name, sampler);
	}


	/**
	 * One cached view per texture; closed entries are pruned whenever a new view is made.
	 */
	private static final Map<GpuTexture, GpuTextureView> VIEWS = new IdentityHashMap<>();

	private static @Nullable GpuTextureView viewOf(@Nullable GpuTexture texture) {
		// Null or closed textures yield null, which orBlank turns into the blank view.
		if (texture == null || texture.isClosed()) return null;
		GpuTextureView view = VIEWS.get(texture);
		if (view == null || view.isClosed()) {
			// Pruning happens only on a miss: entries whose view closed go first, then entries
			// whose texture closed.
			VIEWS.values().removeIf(GpuTextureView::isClosed);
			VIEWS.entrySet().removeIf(e -> {
				if (!e.getKey().isClosed()) return false;
				e.getValue().close();
				return true;
			});
			view = RenderSystem.getDevice().createTextureView(texture);
			VIEWS.put(texture, view);
		}
		return view;
	}


	private static @Nullable GpuTexture blankTexture;
	private static @Nullable GpuTextureView blank;
	/**
	 * One zeroed spare buffer per uniform block, bound when the real one is missing.
	 */
	private static final GpuBuffer[] BLANK_BLOCKS = new GpuBuffer[2];
	private static final int[] BLANK_BYTES = {DecoPbrSettings.UBO_BYTES, DecoPbrLights.UBO_BYTES};
	/**
	 * Set whenever a blank resource is created; cleared by prepare once it has written zeros.
	 */
	private static boolean blanksUnfilled;

	/**
	 * Creates the blank texture and spare buffers if missing, and zero-fills them
	 * when any were created since the last call.
	 */
	public static void prepare() {
		if (blank == null) {
			makeBlankTexture();
			blanksUnfilled = true;
		}
		for (int i = 0; i < BLANK_BLOCKS.length; i++) {
			if (BLANK_BLOCKS[i] == null) {
				makeBlankBlock(i);
				blanksUnfilled = true;
			}
		}
		// Nothing new since the last fill: no encoder, no allocation.
		if (!blanksUnfilled) return;
		blanksUnfilled = false;
		// One zeroed scratch buffer, large enough for the texel and either block.
		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// memCalloc returns zeroed native memory; max(4, max(512, 1536)) is 1536 bytes.
		ByteBuffer zeros = MemoryUtil.memCalloc(Math.max(4, Math.max(BLANK_BYTES[0], BLANK_BYTES[1])));
		try {
			// Four bytes, one RGBA8 texel for the 1x1 blank texture.
			zeros.limit(4);
			encoder.writeToTexture(blankTexture, zeros, 0, 0, 0, 0, 1, 1);
			for (int i = 0; i < BLANK_BLOCKS.length; i++) {
				// clear resets position and limit, then the limit trims the zeros to this block's
				// size.
				zeros.clear().limit(BLANK_BYTES[i]);
				encoder.writeToBuffer(BLANK_BLOCKS[i].slice(), zeros);
			}
		} finally {
			// The native memory is freed even if a write throws.
			MemoryUtil.memFree(zeros);
		}
	}

	private static void makeBlankTexture() {
		GpuDevice device = RenderSystem.getDevice();
		// Copy-destination usage lets prepare write its texel.
		blankTexture = device.createTexture(() -> "Decocraft blank", GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_DST, GpuFormat.RGBA8_UNORM, 1, 1, 1, 1);
		blank = device.createTextureView(blankTexture);
	}

	private static void makeBlankBlock(int index) {
		BLANK_BLOCKS[index] = RenderSystem.getDevice().createBuffer(() -> "Decocraft blank block", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, BLANK_BYTES[index]);
	}

	private static GpuTextureView orBlank(@Nullable GpuTextureView view) {
		if (view != null && !view.isClosed()) return view;
		if (blank == null) {
			makeBlankTexture();
			// Made mid-bind, so its texel is written at the next prepare.
			blanksUnfilled = true;
		}
		return blank;
	}

	/** The spare buffer for a uniform block, created on demand and zero-filled by the next prepare(). */
	private static GpuBuffer blankBlock(int index, int bytes) {
		// Null only until prepare or an earlier bind has created this spare.
		if (BLANK_BLOCKS[index] == null) {
			makeBlankBlock(index);
			blanksUnfilled = true;
		}
		return BLANK_BLOCKS[index];
	}
}
