/*
 * Keeps a map from item material infos to soft twins, filled by add and emptied by clear. soft
 * rewrites a quad list through it when custom pipelines are on.
 */
package com.lanvorio.decocraft.client.render;

import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;

/**
 * Swaps item quads drawn with the translucent or cutout block item sheet for
 * twins that use Decocraft's soft item render types.
 */
@Environment(EnvType.CLIENT)
public final class DecoGuiItems {

	private DecoGuiItems() {
	}

	/** The soft twin of each material info whose item render type has one. */
	private static final Map<BakedQuad.MaterialInfo, BakedQuad.MaterialInfo> SOFT = new ConcurrentHashMap<>();

	public static void add(BakedQuad.MaterialInfo info) {
		RenderType type = info.itemRenderType();
		// Only the two block item sheets have twins; any other type leaves the map untouched.
		RenderType soft = type == Sheets.translucentBlockItemSheet() ? DecoBlockRenderTypes.ITEM_SOFT_TRANSLUCENT
				: type == Sheets.cutoutBlockItemSheet() ? DecoBlockRenderTypes.ITEM_SOFT_CUTOUT
				: null;
		// The twin copies every field but the render type.
		if (soft != null) SOFT.put(info, new BakedQuad.MaterialInfo(info.sprite(), info.layer(), soft,
				info.tintIndex(), info.shade(), info.lightEmission()));
	}

	public static void clear() {
		SOFT.clear();
	}

	/**
	 * The quads with every material that has a soft twin swapped for it. Without
	 * twins, or without custom pipelines, the list is returned as is.
	 */
	public static List<BakedQuad> soft(List<BakedQuad> quads) {
		// With no twins or no custom pipelines, the input list itself comes back and nothing is
		// copied.
		if (SOFT.isEmpty() || !DecoBlockRenderTypes.customPipelines()) return quads;
		List<BakedQuad> out = null;
		int n = quads.size();
		for (int i = 0; i < n; i++) {
			BakedQuad quad = quads.get(i);
			BakedQuad.MaterialInfo twin = SOFT.get(quad.materialInfo());
			if (twin == null) continue;
			// Copied lazily at the first swap, so the input list is never modified, and it is
			// returned as is when no quad has a twin.
			if (out == null) out = new ArrayList<>(quads);
			// Geometry, UVs and direction are kept; only the material info changes.
			out.set(i, new BakedQuad(quad.position0(), quad.position1(), quad.position2(), quad.position3(),
					quad.packedUV0(), quad.packedUV1(), quad.packedUV2(), quad.packedUV3(),
					quad.direction(), twin));
		}
		return out != null ? out : quads;
	}
}
