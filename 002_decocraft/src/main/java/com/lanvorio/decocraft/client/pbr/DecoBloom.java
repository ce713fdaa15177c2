/*
 * Collects emissive draws into a half-float mask the size of the main target and turns them into a
 * glow on the main color target. beginFrame sizes and clears the mask, picks the per-frame buffer
 * count and arms the frame, and emitterDraw counts mask draws only while armed. endLevel
 * composites and clears the mask, and endFrame disarms and composites once more for held items, so
 * each composite only sees draws made since the one before it. All state is static and shared by
 * these calls, and close releases every texture so the next beginFrame recreates them.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.render.DecoColors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The PBR emissive bloom: emitting parts draw into a private mask texture, which is blurred (either a
 * downsample/upsample pyramid or a pixel-style dilate chain) and composited onto the main color target.
 */
@Environment(EnvType.CLIENT)
public final class DecoBloom {

	// Usage flags for the mask texture.
	private static final int USAGE = 13;

	private DecoBloom() {
	}

	/** The bloom mask texture's format: 16-bit half float per channel. */
	public static final GpuFormat MASK_FORMAT = GpuFormat.RGBA16_FLOAT;

	/**
	 * The bloom mask texture, cleared each frame and recreated when the main target's size changes, plus a
	 * view of it for sampling. Null until the first armed frame.
	 */
	private static GpuTexture mask;
	/**
	 * Created, closed and nulled together with mask, so the two are always both null or both set.
	 */
	private static GpuTextureView maskView;

	/** The main color texture of the current frame. */
	private static GpuTexture mainColor;

	/** Whether the current frame armed the mask at {@code beginFrame}. */
	private static boolean frameActive;
	/** Emitter mask draws this frame. */
	private static int maskDrawsThisFrame;
	/**
	 * The draw count captured by the latest composite, just before the live counter is reset.
	 */
	private static int lastMaskDraws;

	/** The number of buffers for the current frame, chosen at {@code beginFrame} from the reflection settings. */
	private static int patchedBuffers = 2;

	public static boolean suspended;

	/** The composite's write target, sized to the main target and copied back into it. */
	private static final DecoPostPasses.Target SWAP = new DecoPostPasses.Target("bloom swap");

	/** The 5-level downsample / 4-level upsample pyramid used by the smooth bloom style. */
	private static final DecoPostPasses.Target[] DOWN = {
			new DecoPostPasses.Target("bloom d1"), new DecoPostPasses.Target("bloom d2"), new DecoPostPasses.Target("bloom d3"),
			new DecoPostPasses.Target("bloom d4"), new DecoPostPasses.Target("bloom d5")};
	private static final DecoPostPasses.Target[] UP = {
			new DecoPostPasses.Target("bloom u1"), new DecoPostPasses.Target("bloom u2"),
			new DecoPostPasses.Target("bloom u3"), new DecoPostPasses.Target("bloom u4")};
	/**
	 * Shared by DOWN[i] and UP[i], each level half the one before (67.5 rounds up to 68). Unlike
	 * the mask and SWAP, these sizes do not follow the main target.
	 */
	private static final int[][] SIZES = {{960, 540}, {480, 270}, {240, 135}, {120, 68}, {60, 34}};

	/**
	 * The pixel-style pair: downsample the mask in one pass, then ping-pong a dilate pass 8 times.
	 */
	private static final DecoPostPasses.Target PIXEL_A = new DecoPostPasses.Target("bloom pixel a");
	private static final DecoPostPasses.Target PIXEL_B = new DecoPostPasses.Target("bloom pixel b");

	/** Whether bloom runs at all: PBR on and either a non-zero strength or reflections enabled. */
	public static boolean enabled() {
		// Reflections keep bloom enabled even at zero strength; composite then still skips the
		// blur because it checks the strength on its own.
		return Config.pbrEnabled && (Config.pbrBloomStrength > 0.0F || DecoReflections.enabled());
	}

	/** Emitter mask draws this frame. */
	public static int maskDrawsThisFrame() {
		return maskDrawsThisFrame;
	}

	/** Count one emitter mask draw while the frame is armed. */
	public static void emitterDraw() {
		// Draws made before beginFrame arms the frame, or after endFrame disarms it, are not
		// counted, so they never trigger a composite.
		if (frameActive) {
			maskDrawsThisFrame++;
		}
	}

	/**
	 * The buffer count for the current frame: 2 without reflections, 4 with reflections, 5 with
	 * self-reflection as well.
	 */
	public static int patchedBuffers() {
		return patchedBuffers;
	}

	/**
	 * Per-frame setup: ticks the profiler, rebuilds the box-emitter records, and, when bloom is enabled,
	 * (re)creates and clears the mask and arms the frame.
	 */
	public static void beginFrame() {
		// The profiler tick and the box records run every frame, even when bloom is disabled or
		// the main target is unusable.
		DecoProfiler.frame();
		// Box-emitter records, rebuilt once per frame.
		long t0 = System.nanoTime();
		DecoModelBoxes.beginFrame(Minecraft.getInstance().gameRenderer.mainCamera().position());
		DecoProfiler.cpu(System.nanoTime() - t0);

		// Disarming first means every early return below leaves the frame unarmed.
		frameActive = false;
		if (!enabled()) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		RenderTarget main = mc.gameRenderer.mainRenderTarget();
		if (main == null || main.width <= 0 || main.height <= 0) {
			return;
		}
		mainColor = main.getColorTexture();
		// The mask always matches the main target's size.
		if (mask == null || mask.getWidth(0) != main.width || mask.getHeight(0) != main.height) {
			// The view is closed before the texture it was made from.
			if (mask != null) {
				maskView.close();
				mask.close();
			}
			mask = RenderSystem.getDevice().createTexture("Decocraft bloom mask", USAGE,
					MASK_FORMAT, main.width, main.height, 1, 1);
			maskView = RenderSystem.getDevice().createTextureView(mask);
		}
		// Cleared on every armed frame, including right after the mask is created.
		RenderSystem.getDevice().createCommandEncoder().clearColorTexture(mask, DecoColors.argb(0));
		DecoReflections.beginFrame(main.width, main.height);
		// For example, reflections active without self-reflection give 4 buffers.
		int buffers = DecoReflections.active()
				? (DecoReflections.selfReflection() ? 5 : 4) : 2;
		// Only reached on an armed frame, so after an early return the previous frame's count
		// stays in place.
		patchedBuffers = buffers;
		frameActive = mask != null;
	}

	/** Whether {@link #beginFrame()} armed this frame. */
	public static boolean frameActive() {
		return frameActive;
	}

	/** This frame's main color texture. */
	public static GpuTexture mainColor() {
		return mainColor;
	}

	/** The mask texture view (null when never armed). */
	public static @Nullable GpuTextureView maskView() {
		return maskView;
	}

	/**
	 * End of level: composite the mask when the frame is armed, then clear it.
	 */
	public static void endLevel() {
		if (!frameActive) {
			return;
		}
		// Passing true means the level's emitters always count as possibly emissive. The clear
		// afterwards means endFrame only blurs emitters drawn after this point.
		composite(true);
		if (mask != null) {
			RenderSystem.getDevice().createCommandEncoder().clearColorTexture(mask, DecoColors.argb(0));
		}
	}

	/** End of frame: disarm, and composite again only if a held item may glow. */
	public static void endFrame() {
		if (!frameActive) {
			return;
		}
		frameActive = false;
		// Only non-vanilla held items are treated as possible emitters.
		composite(handMayGlow());
	}

	/** Could the held items be emitters? True when either hand holds a non-vanilla item. */
	private static boolean handMayGlow() {
		Player player = Minecraft.getInstance().player;
		if (player == null) {
			return false;
		}
		return notVanilla(player.getMainHandItem()) || notVanilla(player.getOffhandItem());
	}

	private static boolean notVanilla(ItemStack stack) {
		// Empty stacks count as vanilla; any item whose registry namespace is not minecraft counts
		// as a possible emitter.
		return !stack.isEmpty() && !"minecraft".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace());
	}

	/**
	 * Blur the mask and composite it into the main target, then reset the draw counter. Skipped when blur
	 * is off, the strength is zero, or nothing drew into the mask.
	 */
	private static void composite(boolean mayBeEmissive) {
		// The counter is reset before the early returns, so a skipped composite still discards
		// this batch of draws.
		lastMaskDraws = maskDrawsThisFrame;
		maskDrawsThisFrame = 0;
		boolean dispatchBloom = mayBeEmissive && !(Config.pbrBloomStrength <= 0.0F);
		if (!dispatchBloom || lastMaskDraws == 0) {
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		RenderTarget main = mc.gameRenderer.mainRenderTarget();
		if (main == null || main.getColorTextureView() == null || maskView == null) {
			return;
		}
		GpuTextureView blurred;
		// A style above 0.5 selects the smooth pyramid; anything else selects the pixel chain.
		if (Config.pbrBloomStyle > 0.5F) {
			// The 5-level downsample chain, then the upsample chain accumulating lows into highs.
			GpuTextureView in = maskView;
			GpuTextureView[] down = new GpuTextureView[DOWN.length];
			for (int i = 0; i < DOWN.length; i++) {
				// Level 0 reads the full-size mask with its own first-pass pipeline; every later
				// level reads the previous level's output.
				down[i] = DOWN[i].ensure(SIZES[i][0], SIZES[i][1]);
				DecoPostPasses.run("bloom down " + (i + 1),
						i == 0 ? DecoPostPasses.BLOOM_DOWN_FIRST : DecoPostPasses.BLOOM_DOWN,
						down[i], new DecoPostPasses.Input("InSampler", in, true));
				in = down[i];
			}
			GpuTextureView low = down[down.length - 1];
			// Starting at i = 3, UP[3] (120x68) merges down[4] (60x34) as low with down[3] as
			// high. Each result becomes the next low, ending with UP[0] at 960x540.
			for (int i = down.length - 2; i >= 0; i--) {
				GpuTextureView up = UP[i].ensure(SIZES[i][0], SIZES[i][1]);
				DecoPostPasses.run("bloom up " + (i + 1), DecoPostPasses.BLOOM_UP, up,
						new DecoPostPasses.Input("LowSampler", low, true),
						new DecoPostPasses.Input("HighSampler", down[i], true));
				low = up;
			}
			blurred = low;
		} else {
			// The pixel look: single-pass downsample, then the dilate chain.
			GpuTextureView a = PIXEL_A.ensure(960, 540);
			GpuTextureView b = PIXEL_B.ensure(960, 540);
			DecoPostPasses.run("bloom pixel down", DecoPostPasses.BLOOM_PIXEL_DOWN, a,
					new DecoPostPasses.Input("InSampler", maskView, false));
			// Each pass reads a and writes b, then the two swap so that a always holds the newest
			// result. After 8 passes, an even count, a is PIXEL_A's view again.
			for (int i = 0; i < 8; i++) {
				DecoPostPasses.run("bloom dilate " + (i + 1), DecoPostPasses.BLOOM_PIXEL_DILATE, b,
						new DecoPostPasses.Input("InSampler", a, false));
				GpuTextureView t = a; a = b; b = t;
			}
			blurred = a;
		}
		// Composite into the swap target (sized to main), then copy back into main.
		GpuTextureView swap = SWAP.ensure(main.width, main.height);
		// The result goes to a separate target rather than to main, which is read here as an
		// input; the raw mask is passed alongside its blurred form.
		DecoPostPasses.run("bloom composite", DecoPostPasses.BLOOM_COMPOSITE, swap,
				new DecoPostPasses.Input("MainSampler", main.getColorTextureView(), false),
				new DecoPostPasses.Input("BloomSampler", blurred, true),
				new DecoPostPasses.Input("MaskSampler", maskView, false));
		// Copying swap back means later drawing sees main with the bloom applied.
		DecoPostPasses.copy("bloom copy", swap, main.getColorTextureView());
	}

	/** Release all targets. */
	public static void close() {
		// Nulling mask and maskView at the end makes the next beginFrame create them afresh at the
		// current size.
		frameActive = false;
		DecoReflections.close();
		SWAP.close();
		for (DecoPostPasses.Target t : DOWN) {
			t.close();
		}
		for (DecoPostPasses.Target t : UP) {
			t.close();
		}
		PIXEL_A.close();
		PIXEL_B.close();
		DecoPostPasses.close();
		if (mask != null) {
			maskView.close();
			mask.close();
			mask = null;
			maskView = null;
		}
		mainColor = null;
	}

}
