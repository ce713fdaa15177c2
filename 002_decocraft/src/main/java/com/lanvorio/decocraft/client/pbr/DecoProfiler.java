/*
 * Measures frame time across a fixed list of steps, each switching off one PBR setting or debug
 * flag. start saves the current settings and applies the first step. frame is called once per
 * rendered frame. After a settle period it times a run of frames and records the average, the
 * worst frame and the summed CPU time. It then restores the settings and applies the next step.
 * cpu adds Decocraft's reported CPU nanoseconds only while a row is being measured. Once every
 * step has a row, report prints the table to the log and to the local player's chat.
 */
package com.lanvorio.decocraft.client.pbr;

import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/**
 * Where does Decocraft's frame time go?
 *
 * <p>Switches the PBR features off one step at a time, lets each step settle,
 * times a run of frames for it and reports what each step saves against the
 * first row, in the log and in chat. The CPU time Decocraft reports through
 * {@link #cpu(long)} is summed alongside. The settings are restored between
 * steps and at the end.
 */
@Environment(EnvType.CLIENT)
public final class DecoProfiler {
	private DecoProfiler() {
	}

	private static final int SETTLE_FRAMES = 30;
	private static final int MEASURE_FRAMES = 120;

	/**
	 * Each step is applied on its own to restored settings, not on top of earlier steps. A row's
	 * saving therefore reflects that one change, measured against the first row.
	 */
	private record Step(String label, Runnable apply) {
	}

	private static final List<Step> STEPS = List.of(
			new Step("everything on", () -> {
			}),
			new Step("depth pre-pass off", () -> Config.terrainDepthPrepass = false),
			new Step("halos and light colour off (glow_bounce)", () -> Config.pbrGlowBounce = 0.0F),
			new Step("  halos alone off", () -> DecoPbrLights.debugSkip = 1.0F),
			new Step("  light colour alone off", () -> DecoPbrLights.debugSkip = 2.0F),
			new Step("  baked halo grids off (bulbs walked)", () -> DecoHaloVolumes.disabled = true),
			new Step("reflections off", () -> Config.pbrReflections = 0.0F),
			new Step("bloom off", () -> Config.pbrBloomStrength = 0.0F),
			new Step("lamp highlights off", () -> Config.pbrLampSpecular = 0.0F),
			new Step("relief off", () -> Config.pbrRelief = 0.0F),
			new Step("texel snapping off", () -> Config.pbrTexelSnap = 0.0F),
			new Step("self reflection off", () -> Config.pbrSelfReflection = 0.0F),
			new Step("bedrock lighting off", () -> Config.pbrBedrockLighting = 0.0F),
			new Step("normal maps off", () -> Config.pbrNormalScale = 0.0F),
			new Step("sky ambient off", () -> Config.pbrSkyAmbient = 0.0F),
			new Step("all shading off (strength 0)", () -> Config.pbrStrength = 0.0F),
			new Step("whole system off (pbr off)", () -> Config.pbrEnabled = false));

	/**
	 * step indexes STEPS and frame counts frames since that step was applied. The timestamps are
	 * System.nanoTime values.
	 */
	private static boolean running;
	private static int step;
	private static int frame;
	private static long measureStart;
	private static long lastFrame;
	private static long worstFrame;
	/**
	 * WORST, RESULTS and CPU_RESULTS each gain one entry per step, in STEPS order, and report
	 * reads them by that same index.
	 */
	private static final java.util.List<Double> WORST = new java.util.ArrayList<>();

	private static final java.util.List<Double> RESULTS = new java.util.ArrayList<>();
	/** Milliseconds a frame of CPU spent in Decocraft, per row. */
	private static final java.util.List<Double> CPU_RESULTS = new java.util.ArrayList<>();
	private static long cpuNanos;

	/**
	 * Settings saved by start and written back by restore after every step.
	 */
	private static float glow, reflections, bloom, lampSpecular, strength, relief;
	private static float texelSnap, selfReflection, bedrockLighting, normalScale, skyAmbient;
	private static boolean enabled, depthPrepass;

	private static String scene = "";

	public static boolean running() {
		return running;
	}

	public static void start() {
		// A second start during a run is ignored, so a step's changed values never overwrite the
		// saved settings.
		if (running) {
			return;
		}
		glow = Config.pbrGlowBounce;
		reflections = Config.pbrReflections;
		bloom = Config.pbrBloomStrength;
		lampSpecular = Config.pbrLampSpecular;
		strength = Config.pbrStrength;
		relief = Config.pbrRelief;
		texelSnap = Config.pbrTexelSnap;
		selfReflection = Config.pbrSelfReflection;
		bedrockLighting = Config.pbrBedrockLighting;
		normalScale = Config.pbrNormalScale;
		skyAmbient = Config.pbrSkyAmbient;
		enabled = Config.pbrEnabled;
		depthPrepass = Config.terrainDepthPrepass;
		RESULTS.clear();
		CPU_RESULTS.clear();
		WORST.clear();

		// what was standing here, so a table of numbers can be believed
		scene = DecoModelBoxes.stats() + "; " + DecoPbrLights.stats()
				+ "; " + DecoHaloVolumes.stats();
		step = 0;
		frame = 0;
		running = true;
		// Step 0 changes nothing and gives the baseline row.
		STEPS.get(0).apply().run();
	}

	private static void restore() {
		Config.pbrGlowBounce = glow;
		Config.pbrReflections = reflections;
		Config.pbrBloomStrength = bloom;
		Config.pbrLampSpecular = lampSpecular;
		Config.pbrStrength = strength;
		Config.pbrRelief = relief;
		Config.pbrTexelSnap = texelSnap;
		Config.pbrSelfReflection = selfReflection;
		Config.pbrBedrockLighting = bedrockLighting;
		Config.pbrNormalScale = normalScale;
		Config.pbrSkyAmbient = skyAmbient;
		Config.pbrEnabled = enabled;
		Config.terrainDepthPrepass = depthPrepass;
		// These two are set to fixed values rather than saved ones. A run therefore leaves
		// debugSkip at 0 and halo grids enabled, whatever they were before.
		DecoPbrLights.debugSkip = 0.0F;
		DecoHaloVolumes.disabled = false;
	}

	/** Time Decocraft spent on the CPU, counted once the current row has settled. */
	public static void cpu(long nanos) {
		// Counting starts after frame 30, the frame that zeroes cpuNanos, so time reported while a
		// step is settling is dropped.
		if (running && frame > SETTLE_FRAMES) {
			cpuNanos += nanos;
		}
	}

	/** Called once a frame. */
	public static void frame() {
		if (!running) {
			return;
		}
		frame++;
		long now = System.nanoTime();
		// Frames 1 to 29 only let the step settle. Frame 30 takes the start timestamp and returns.
		if (frame == SETTLE_FRAMES) {
			// the step has settled; start timing this row
			measureStart = now;
			lastFrame = now;
			worstFrame = 0;
			cpuNanos = 0;
			return;
		}
		if (frame > SETTLE_FRAMES) {
			// worstFrame is the longest gap between consecutive calls after the start timestamp.
			worstFrame = Math.max(worstFrame, now - lastFrame);
			lastFrame = now;
		}
		// The row ends at frame 150 (30 + 120), so the measured span covers 120 frame intervals
		// counted from frame 30's timestamp.
		if (frame < SETTLE_FRAMES + MEASURE_FRAMES) {
			return;
		}

		// Averages each frame in milliseconds. For example, 1,200,000,000 ns over 120 frames gives
		// 10.0 ms.
		RESULTS.add((System.nanoTime() - measureStart) / 1e6 / MEASURE_FRAMES);
		CPU_RESULTS.add(cpuNanos / 1e6 / MEASURE_FRAMES);
		WORST.add(worstFrame / 1e6);
		// restore runs before the next step is applied, and frame goes back to 0 so the new step
		// settles again.
		step++;
		frame = 0;
		restore();
		if (step < STEPS.size()) {
			STEPS.get(step).apply().run();
			return;
		}

		// The settings were already restored by the call above before the report is printed.
		running = false;
		report();
	}

	private static void report() {
		// Every saving is measured against the first row. Example: a first row of 10.00 ms and a
		// row of 8.00 ms prints saves 2.0 ms (20% of the frame) and 125.0 fps.
		double full = RESULTS.get(0);
		say(String.format(Locale.ROOT, "Decocraft PBR profile, %d frames a row. %s", MEASURE_FRAMES, scene));
		for (int i = 0; i < STEPS.size(); i++) {
			double ms = RESULTS.get(i);
			String saved = i == 0 ? "" : String.format(Locale.ROOT, "  saves %.1f ms (%.0f%% of the frame)",
					full - ms, (full - ms) / full * 100);
			say(String.format(Locale.ROOT, "%-42s %6.2f ms  %5.1f fps  worst frame %5.1f ms%s",
					STEPS.get(i).label(), ms, 1000 / ms, WORST.get(i), saved));
		}
		// Only the first row's CPU figure is reported.
		say(String.format(Locale.ROOT,
				"records, upload and shadow map on the CPU: %.3f ms a frame with everything on",
				CPU_RESULTS.get(0)));
	}

	private static void say(String line) {
		Decocraft.LOGGER.info("[profile] {}", line);
		// With no local player the line goes to the log alone.
		LocalPlayer player = Minecraft.getInstance().player;
		if (player != null) {
			player.sendSystemMessage(Component.literal(line));
		}
	}
}
