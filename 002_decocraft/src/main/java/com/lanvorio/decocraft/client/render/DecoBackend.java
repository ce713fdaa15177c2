/*
 * Reports whether rendering goes through Vulkan. Once a device exists, its answer is cached;
 * before then, the config answers.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;

import java.util.Locale;

/**
 * The graphics backend the game actually ended up on.
 *
 * The game can fall back to Vulkan after OpenGL was configured, so the config
 * alone can't be trusted; the device is asked once it exists.
 */
public final class DecoBackend {

	/**
	 * null until a device has been asked.
	 */
	private static volatile Boolean vulkan;

	private DecoBackend() {
	}


	/** Whether the game is drawing through Vulkan; before the device exists, the configured backend. */
	public static boolean vulkan() {
		Boolean known = vulkan;
		// Once cached, the device's answer wins over the config for the rest of the run.
		if (known != null) return known;
		GpuDevice device = RenderSystem.tryGetDevice();
		// No device yet: answer from the config without caching it.
		if (device == null) return Config.vulkanBackend;
		// Matched case-insensitively on the backend name, lowercased with the root locale.
		var onVulkan = device.getDeviceInfo().backendName().toLowerCase(Locale.ROOT).contains("vulkan");
		vulkan = onVulkan;
		// Checked only on the call that fills the cache.
		if (onVulkan && !Config.vulkanBackend)
			Decocraft.LOGGER.warn("[Decocraft] The game fell back to Vulkan after OpenGL was chosen at boot: restart to leave out what still needs OpenGL");
		return onVulkan;
	}
}
