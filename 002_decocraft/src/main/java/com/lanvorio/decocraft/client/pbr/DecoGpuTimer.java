/*
 * Frame timing for /decocraft pbr gputimer, fed by GlCommandEncoderTimerMixin: begin when a render
 * pass is created, end when it is submitted, present at the end of each frame. The classpath has no
 * GL binding for timer queries, so a pass is timed by the wall clock from its creation to the end
 * of its submission (on the GL backend the pass's commands are issued during that span). present
 * sums the frame's passes: every 300 frames the average goes to the log as GPU TIMER, and a frame
 * over 33 ms as GPU SPIKE with its slowest pass. Everything runs on the render thread; nothing is
 * measured while ENABLED is false.
 */
package com.lanvorio.decocraft.client.pbr;

import com.lanvorio.decocraft.Decocraft;

import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Per-frame render pass timing, logged while enabled. */
@Environment(EnvType.CLIENT)
public final class DecoGpuTimer {
	private DecoGpuTimer() {
	}

	public static boolean ENABLED;

	private static final int WINDOW = 300;
	private static final long SPIKE_NANOS = 33_000_000L;

	/** Start of the open pass; 0 while none is open. */
	private static long passStart;
	private static Supplier<String> passLabel;
	private static long frameNanos, slowestNanos, windowNanos;
	private static int framePasses, windowFrames;
	private static Supplier<String> slowestLabel;

	public static void begin(Supplier<String> label) {
		if (!ENABLED) return;
		passLabel = label;
		passStart = System.nanoTime();
	}

	public static void end() {
		if (!ENABLED || passStart == 0L) return;
		long took = System.nanoTime() - passStart;
		passStart = 0L;
		frameNanos += took;
		framePasses++;
		if (took > slowestNanos) {
			slowestNanos = took;
			slowestLabel = passLabel;
		}
	}

	public static void present() {
		if (ENABLED) {
			if (frameNanos > SPIKE_NANOS) {
				Decocraft.LOGGER.info("GPU SPIKE: {} ms in {} passes, slowest {} ({} ms)", ms(frameNanos), framePasses,
						slowestLabel == null ? "?" : slowestLabel.get(), ms(slowestNanos));
			}
			windowNanos += frameNanos;
			if (++windowFrames == WINDOW) {
				Decocraft.LOGGER.info("GPU TIMER: {} ms per frame over {} frames", ms(windowNanos / WINDOW), WINDOW);
				windowNanos = 0L;
				windowFrames = 0;
			}
		}
		// A frame measured only in part (the timer toggled mid-frame) starts the next one clean.
		frameNanos = slowestNanos = 0L;
		framePasses = 0;
		slowestLabel = null;
		passStart = 0L;
	}

	private static String ms(long nanos) {
		return String.format(java.util.Locale.ROOT, "%.2f", nanos / 1_000_000.0);
	}
}
