/*
 * Keeps the per-frame textures for screen-space reflections and runs the reflection passes at the
 * end of the level. beginFrame sizes the normal, weight and traced-reflection textures to the
 * frame, clears them and marks the frame active; other code reads them through the view getters
 * while drawing. endLevel runs once per active frame. It traces into CURRENT, then blends that
 * with the previous history into the other history target. It composites the result with the main
 * colour into SWAP and copies SWAP back to the main colour target. The two history targets swap
 * roles each frame.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.render.DecoColors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;

/**
 * Screen-space reflections over the finished frame.
 *
 * <p>The geometry drawn during the level fills the normal and weight targets;
 * at the end of the level the reflections are traced, blended with the
 * history of earlier frames and composited back onto the main target.
 */
@Environment(EnvType.CLIENT)
public final class DecoReflections {
	private DecoReflections() {
	}

	/** Texture usage: copy destination, sampled and render attachment. */
	private static final int USAGE = 13;

	/**
	 * All four settings must be on. Screen reflections count as on only above 0.5.
	 */
	public static boolean enabled() {
		return Config.pbrEnabled && Config.pbrStrength > 0.0F
				&& Config.pbrReflections > 0.0F && Config.pbrScreenReflections > 0.5F;
	}

	public static boolean selfReflection() {
		return Config.pbrSelfReflection > 0.0F;
	}

	private static GpuTexture gNormal;
	private static GpuTextureView gNormalView;
	private static GpuTexture gSpec;
	private static GpuTextureView gSpecView;
	private static GpuTexture refl;
	private static GpuTextureView reflView;
	/** Holds the composited frame before it is copied back to the main target. */
	private static final DecoPostPasses.Target SWAP = new DecoPostPasses.Target("reflection swap");
	private static final DecoPostPasses.Target HISTORY_A = new DecoPostPasses.Target("reflection history a");
	private static final DecoPostPasses.Target HISTORY_B = new DecoPostPasses.Target("reflection history b");
	/**
	 * Picks which history target is written this frame. It flips once per frame that reaches the
	 * passes.
	 */
	private static boolean historyFlip;
	private static final DecoPostPasses.Target CURRENT = new DecoPostPasses.Target("reflection current");

	public static boolean active() {
		return active;
	}

	public static GpuTextureView normalView() {
		return gNormalView;
	}

	public static GpuTextureView specView() {
		return gSpecView;
	}

	public static GpuTextureView reflView() {
		return reflView;
	}

	/**
	 * Set by beginFrame once the textures are cleared and reset by endLevel, so the passes run at
	 * most once per beginFrame.
	 */
	private static boolean active;

	/**
	 * Size the map targets and clear them for this frame. Returns whether the
	 * targets were recreated.
	 */
	public static boolean beginFrame(int width, int height) {
		// Reset first, so a disabled or zero-sized frame leaves endLevel doing nothing.
		active = false;
		if (!enabled() || width <= 0 || height <= 0) {
			return false;
		}
		boolean recreated = false;
		// The three textures are always created and closed together, so checking gNormal alone is
		// enough. closeTextures also drops the swap, history and current targets, so a resize
		// discards the accumulated history.
		if (gNormal == null || gNormal.getWidth(0) != width || gNormal.getHeight(0) != height) {
			closeTextures();
			GpuDevice device = RenderSystem.getDevice();
			gNormal = device.createTexture("Decocraft reflection normals",
					USAGE, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
			gNormalView = device.createTextureView(gNormal);
			gSpec = device.createTexture("Decocraft reflection weights",
					USAGE, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
			gSpecView = device.createTextureView(gSpec);
			refl = device.createTexture("Decocraft traced reflection",
					USAGE, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
			reflView = device.createTextureView(refl);
			recreated = true;
		}

		CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
		// Normals and weights are cleared every frame. The traced reflection is cleared here only
		// when self reflection is on.
		encoder.clearColorTexture(gNormal, DecoColors.argb(0));
		encoder.clearColorTexture(gSpec, DecoColors.argb(0));
		if (selfReflection()) {
			encoder.clearColorTexture(refl, DecoColors.argb(0));
		}
		active = true;
		// True tells the caller the views were replaced, so any views it still holds are closed.
		return recreated;
	}

	/** Trace from the normals, depth and finished frame. */
	public static void endLevel() {
		if (!active) {
			return;
		}
		active = false;
		// Nothing drew into the mask this frame, so every fullscreen
		// reflection pass can be skipped.
		if (DecoBloom.maskDrawsThisFrame() == 0) {
			return;
		}

		Minecraft mc = Minecraft.getInstance();
		RenderTarget main = mc.gameRenderer.mainRenderTarget();
		// Without a main colour view or a bloom mask there is nothing to trace against.
		if (main == null || main.getColorTextureView() == null || DecoBloom.maskView() == null) {
			return;
		}
		GpuTextureView swap = SWAP.ensure(main.width, main.height);
		// Alternate two history buffers: write this frame's, read the previous one.
		DecoPostPasses.Target write = historyFlip ? HISTORY_A : HISTORY_B;
		DecoPostPasses.Target read = historyFlip ? HISTORY_B : HISTORY_A;
		historyFlip = !historyFlip;
		// Example: with historyFlip false, this frame writes B and reads A; the next frame writes
		// A and reads B. A history target created just now is cleared, so the first frame after a
		// resize blends against a cleared history.
		GpuTextureView current = ensureCleared(write, main.width, main.height);
		GpuTextureView previous = ensureCleared(read, main.width, main.height);
		GpuTextureView thisFrame = CURRENT.ensure(main.width, main.height);
		DecoPostPasses.run("reflections trace", DecoPostPasses.REFLECTIONS_TRACE, thisFrame,
				new DecoPostPasses.Input("MainSampler", main.getColorTextureView(), false),
				new DecoPostPasses.Input("MainDepthSampler", main.getDepthTextureView(), false),
				new DecoPostPasses.Input("GNormalSampler", gNormalView, false),
				new DecoPostPasses.Input("GSpecSampler", gSpecView, false),
				new DecoPostPasses.Input("MaskSampler", DecoBloom.maskView(), false),
				new DecoPostPasses.Input("ReflSampler", reflView, false));
		DecoPostPasses.run("reflections temporal", DecoPostPasses.REFLECTIONS_TEMPORAL, current,
				new DecoPostPasses.Input("MainSampler", main.getColorTextureView(), false),
				new DecoPostPasses.Input("MainDepthSampler", main.getDepthTextureView(), false),
				new DecoPostPasses.Input("CurrentSampler", thisFrame, false),
				new DecoPostPasses.Input("HistorySampler", previous, false));
		// The composite samples the main colour, so it renders into SWAP and the copy that follows
		// writes the result back.
		DecoPostPasses.run("reflections", DecoPostPasses.REFLECTIONS, swap,
				new DecoPostPasses.Input("MainSampler", main.getColorTextureView(), false),
				new DecoPostPasses.Input("AccumSampler", current, false));
		DecoPostPasses.copy("reflections copy", swap, main.getColorTextureView());
	}

	/** A freshly created history target starts out cleared. */
	private static GpuTextureView ensureCleared(DecoPostPasses.Target target, int w, int h) {
		GpuTexture before = target.texture();
		GpuTextureView view = target.ensure(w, h);
		if (target.texture() != before) {
			RenderSystem.getDevice().createCommandEncoder()
					.clearColorTexture(target.texture(), DecoColors.argb(0));
		}
		return view;
	}

	/**
	 * Views are closed before their textures. Each texture check also guards its view, since
	 * beginFrame creates both together.
	 */
	private static void closeTextures() {
		if (refl != null) {
			reflView.close();
			refl.close();
			refl = null;
			reflView = null;
		}
		SWAP.close();
		HISTORY_A.close();
		CURRENT.close();
		HISTORY_B.close();
		if (gNormal != null) {
			gNormalView.close();
			gNormal.close();
			gNormal = null;
			gNormalView = null;
		}
		if (gSpec != null) {
			gSpecView.close();
			gSpec.close();
			gSpec = null;
			gSpecView = null;
		}
	}

	public static void close() {
		// Also resets active, so a later endLevel does nothing.
		active = false;
		closeTextures();
	}
}
