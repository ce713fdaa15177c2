/*
 * Turns the day-cycle sun angle, the camera, vanilla sky and fog colors and many Config values
 * into one 512-byte block of shader settings, then sends it to a GPU uniform buffer. tick does the
 * slow work: sun and moon direction and strength, sky tint, sky-ambient weights and eye-light
 * exposure. beginLevelFrame records the frame's camera matrices, motion history, sky colors and
 * sun angle, and endLevelFrame clears the level flag again. All state is static and shared, and
 * every path ends in upload, which creates the buffer on first use and rewrites the whole block.
 * captureProjection must run before beginLevelFrame, or the projection stays identity.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.lanvorio.decocraft.Config;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Owns the PBR fragment shader uniform buffer ({@link #UBO_BYTES}) and fills it with the
 * resolved PBR settings, the sun and sky state, the camera matrices and the material atlas
 * page range.
 */
@Environment(EnvType.CLIENT)
public final class DecoPbrSettings {
	/** Size of the settings uniform buffer in bytes. */
	public static final int UBO_BYTES = 512;

	/**
	 * Holds only static state, so it is never instantiated.
	 */
	private DecoPbrSettings() {
	}

	/**
	 * Parallel key/value tables read by lerp with the wrapped day fraction f in [0,1), so keys
	 * must rise. For example, f = 0.5 lies in [0.292, 0.709], where both values are 0, so the sun
	 * strength is 0; f = 0 gives 100, which tick scales to 1.
	 */
	private static final float[] SUN_ILL_KEYS = {0, 0.05f, 0.282f, 0.2915f, 0.292f, 0.709f, 0.719f, 0.95f, 1};
	private static final float[] SUN_ILL = {100, 100, 1f, 0.01f, 0, 0, 1f, 100, 100};
	/**
	 * Ten keys pair with ten 0–255 RGB rows; lerpColor divides the blended row by 255.
	 */
	private static final float[] SUN_COLOR_KEYS = {0, 0.140811f, 0.216944f, 0.242908f, 0.269504f, 0.314561f, 0.506998f, 0.717949f, 0.801062f, 1};
	private static final float[][] SUN_COLOR = {
			{255, 190, 120}, {255, 173, 81}, {255, 155, 82}, {255, 127, 0},
			{255, 127, 0}, {255, 154, 154}, {255, 105, 0}, {255, 133, 133},
			{255, 173, 81}, {255, 190, 120}
	};
	/**
	 * The moon curve peaks at 0.4, which tick rescales so the moon weight tops out at 0.15.
	 */
	private static final float[] MOON_ILL_KEYS = {0, 0.2f, 0.225f, 0.735f, 0.75f, 1};
	private static final float[] MOON_ILL = {0, 0, 0.4f, 0.4f, 0, 0};
	private static final Vector3f MOON_COLOR = new Vector3f(163f, 182f, 255f).div(255f);

	/**
	 * With this at zero, cos(off) is 1 and sin(off) is 0, so the sun direction's z is always 0.
	 */
	private static final float orbitalOffsetDegrees = 0.0f;

	/**
	 * Starting direction until the first tick; sunDirection hands out this live vector, which
	 * changes each tick.
	 */
	private static final Vector3f sunDir = new Vector3f(0.3f, 1f, 0.2f).normalize();
	private static float daylight = 1f;
	private static final Vector3f skyColor = new Vector3f(1f);
	private static float adaptedExposure = 1f;
	/**
	 * The day fraction f shifted by a quarter turn and wrapped back into [0,1).
	 */
	private static float dayFraction = 0.25f;

	/**
	 * True only between beginLevelFrame and endLevelFrame while PBR is on; it is written to the
	 * buffer as 1 or 0 and gates re-uploads from boxFrame.
	 */
	private static boolean levelActive = false;

	/** 0 while the camera is detached (third person), 1 otherwise. */
	private static float firstPerson = 1f;
	/**
	 * Camera-to-world transform: the full inverted model-view, or only the camera rotation when no
	 * model-view is given.
	 */
	private static final Matrix4f invView = new Matrix4f();
	private static final Matrix4f prevViewProj = new Matrix4f();
	/**
	 * This frame's projection times view, kept so the next frame can copy it into prevViewProj.
	 */
	private static final Matrix4f lastViewProj = new Matrix4f();
	private static double lastCamX;
	private static double lastCamY;
	private static double lastCamZ;
	/**
	 * False until the first beginLevelFrame; close does not reset it.
	 */
	private static boolean haveLastFrame;
	/**
	 * Scratch matrices, reused so the per-frame math allocates nothing.
	 */
	private static final Matrix4f VIEW = new Matrix4f();
	private static final Matrix3f ROTATION = new Matrix3f();
	/**
	 * Both stay identity until captureProjection has been called at least once.
	 */
	private static final Matrix4f proj = new Matrix4f();
	private static final Matrix4f invProj = new Matrix4f();
	/** Last projection handed to {@link #captureProjection}. */
	private static final Matrix4f capturedProjection = new Matrix4f();
	private static boolean projectionCaptured = false;

	/**
	 * Defaults in sRGB until a frame supplies sky and fog colors; computeSkyAmbient linearises
	 * them.
	 */
	private static final Vector3f zenith = new Vector3f(0.47f, 0.65f, 1f);
	private static final Vector3f horizon = new Vector3f(0.75f, 0.83f, 1f);
	private static GpuBuffer ubo;
	/**
	 * Direct, native-order staging buffer of UBO_BYTES, created together with ubo.
	 */
	private static ByteBuffer scratch;

	/**
	 * Null before the first upload and after close.
	 */
	public static @Nullable GpuBuffer ubo() {
		return ubo;
	}

	public static Vector3fc sunDirection() {
		return sunDir;
	}

	/**
	 * Copies the matrix, so the caller may reuse its own; it takes effect at the next
	 * beginLevelFrame.
	 */
	public static void captureProjection(Matrix4fc projection) {
		capturedProjection.set(projection);
		projectionCaptured = true;
	}

	/**
	 * Radians, set by beginLevelFrame, so each tick uses the most recent frame's angle.
	 */
	private static float sunAngle = 0.0f;

	/**
	 * Picks up Config, updates the sun direction, daylight and sky tint from the sun angle,
	 * adapts exposure and uploads (creating the ubo if needed).
	 */
	public static void tick(ClientLevel level) {
		// While disabled, no lighting state changes and nothing is uploaded.
		if (!Config.pbrEnabled) {
			return;
		}
		double off = Math.toRadians(orbitalOffsetDegrees);

		// Sun direction from the sun angle, tilted about the X axis by the orbital offset;
		// below the horizon the opposite (moon) direction is used.
		float sx = -(float) Math.sin(sunAngle);
		float sy = (float) (Math.cos(sunAngle) * Math.cos(off));
		float sz = (float) (Math.cos(sunAngle) * Math.sin(off));
		// Night is when the sun is below the horizon. Example: sunAngle = π gives (≈0, −1, 0),
		// which is flipped to (0, 1, 0), so the light comes from straight above.
		boolean night = sy < 0f;
		if (night) {
			sunDir.set(-sx, -sy, -sz).normalize();
		}
		else {
			sunDir.set(sx, sy, sz).normalize();
		}

		// Fraction of a full turn, wrapped to [0,1). Example: −π/2 gives −0.25, floor −1, so f =
		// 0.75, and dayFraction 1.0 wraps to 0.
		float f = (float) (sunAngle / (2 * Math.PI));
		f -= (float) Math.floor(f);
		dayFraction = f + 0.25f;
		if (dayFraction >= 1f) {
			dayFraction -= 1f;
		}

		// Sun and moon illuminance and the sun's color along the day cycle.
		float sunStrength = lerp(SUN_ILL_KEYS, SUN_ILL, f) / 100f;
		// Maps the moon curve's 0.4 peak to 0.15.
		float moon = lerp(MOON_ILL_KEYS, MOON_ILL, f) / 0.4f * 0.15f;
		sunWeight = sunStrength;
		moonWeight = moon;
		daylight = Math.max(sunStrength, moon);
		Vector3f sunLightColor = lerpColor(SUN_COLOR_KEYS, SUN_COLOR, f);
		// Scales the color so its largest channel is 1; the guard skips the divide for near-black.
		float peak = Math.max(sunLightColor.x, Math.max(sunLightColor.y, sunLightColor.z));
		if (peak > 1e-4f) {
			sunLightColor.div(peak);
		}
		// The sun's share of total light. Example: sun 0.01 and moon 0.15 give s ≈ 0.0625, so the
		// tint is mostly moon color; that tint is blended in from white by pbrSkyColorStrength.
		float s = sunStrength / Math.max(sunStrength + moon, 1e-4f);
		skyColor.set(1f).lerp(new Vector3f(MOON_COLOR).lerp(sunLightColor, s), Config.pbrSkyColorStrength);
		sunLight.set(sunLightColor);
		// Must follow the sunWeight and moonWeight updates above, since the integrals depend on
		// them.
		computeSkyWeights();

		// Runs after daylight is set, because the exposure target reads it.
		adaptExposure(level);
		upload(); // also lazily creates + fills the PBR fragment ubo
	}

	/**
	 * Captures this frame's camera state (inverse view, projection, motion data) and the
	 * vanilla sky and fog colors, then uploads the frame's lights and the settings buffer.
	 * Does nothing while PBR is disabled.
	 */
	public static void beginLevelFrame(Camera camera, @Nullable Matrix4fc modelView, int skyColorArgb, Vector4f fogColor, float sunAngleRadians) {
		// No state is captured while PBR is disabled.
		levelActive = Config.pbrEnabled;
		if (!levelActive || camera == null) {
			return;
		}
		// Without a model-view only the rotation is kept, so the translation column is zero.
		if (modelView != null) {
			invView.set(modelView).invert();
		}
		else {
			invView.identity().set(ROTATION.rotation(camera.rotation()));
		}
		firstPerson = camera.isDetached() ? 0f : 1f;
		// Use the captured projection, if any.
		if (projectionCaptured) {
			proj.set(capturedProjection);
			invProj.set(capturedProjection).invert();
		}
		// Motion-vector state: the previous frame's view-projection and the camera movement
		// since then. History only counts from the second frame on.
		Vec3 cam = camera.position();
		// History is valid from the second recorded frame onward.
		if (haveLastFrame) {
			prevViewProj.set(lastViewProj);
			camDelta.set((float) (cam.x - lastCamX), (float) (cam.y - lastCamY), (float) (cam.z - lastCamZ));
			historyValid = 1f;
		}
		else {
			historyValid = 0f;
		}
		// Stores proj × view only after the old value was copied to prevViewProj, so the previous
		// frame is kept.
		lastViewProj.set(proj).mul(VIEW.set(invView).invert());
		lastCamX = cam.x;
		lastCamY = cam.y;
		lastCamZ = cam.z;
		haveLastFrame = true;
		sunAngle = sunAngleRadians;
		// Unpacks ARGB and drops alpha: 0xFF8040FF gives (128, 64, 255) / 255.
		zenith.set(((skyColorArgb >> 16) & 0xFF) / 255f, ((skyColorArgb >> 8) & 0xFF) / 255f, (skyColorArgb & 0xFF) / 255f);
		// A null fog color keeps the previous horizon.
		if (fogColor != null) {
			horizon.set(fogColor.x, fogColor.y, fogColor.z);
		}
		// Lights are uploaded against this frame's camera position.
		DecoPbrLights.uploadFrame(camera.position());
		upload();
	}

	/** Ends the level pass and re-uploads with the level flag cleared. */
	public static void endLevelFrame() {
		// Only a frame that beginLevelFrame opened is closed; the upload then writes the level
		// flag as 0.
		if (!levelActive) {
			return;
		}
		levelActive = false;
		if (ubo != null) {
			upload();
		}
	}

	/**
	 * 0 on the first recorded frame and 1 after that; uploaded next to camDelta.
	 */
	private static float historyValid;
	private static final Vector3f camDelta = new Vector3f();

	/**
	 * Slowly adapts exposure to the block and sky light at the player's eye; brightening is
	 * slower than darkening.
	 */
	private static void adaptExposure(ClientLevel level) {
		// With auto-exposure off, the config exposure applies at once, without adaptation.
		if (!Config.pbrAutoExposure) {
			adaptedExposure = Config.pbrExposure;
			return;
		}
		Minecraft mc = Minecraft.getInstance();
		// Without a player, the last adapted exposure is kept.
		if (mc.player == null) {
			return;
		}
		BlockPos eye = mc.player.blockPosition().above();
		float block = level.getBrightness(LightLayer.BLOCK, eye) / 15f;
		// Sky light counts only as much as the daylight allows, with a small floor.
		float sky = level.getBrightness(LightLayer.SKY, eye) / 15f;
		// At night sky light still counts at 5%: block 0, sky 1, daylight 0 gives loc = 0.05.
		float loc = Math.max(block, sky * Math.max(daylight, 0.05f));
		// Target is clamp(0.62 / max(0.08, loc), 0.55, 2.2) × pbrExposure. Example: loc 0.05 gives
		// 7.75, clamped to 2.2; loc 1 gives 0.62.
		float targetExposure = Math.max(0.55f, Math.min(2.2f, 0.62f / Math.max(0.08f, loc))) * Config.pbrExposure;
		// Moves 2% of the gap per tick when brightening and 6% when darkening, so it approaches
		// the target without overshooting.
		float rate = targetExposure > adaptedExposure ? 0.02f : 0.06f;
		adaptedExposure += (targetExposure - adaptedExposure) * rate;
	}

	/**
	 * Set each tick from the illuminance curves and read by computeSkyWeights.
	 */
	private static float sunWeight = 1f;
	private static float moonWeight = 0f;
	private static final Vector3f sunLight = new Vector3f(1f);
	/** Hemisphere-averaged sky light, partly desaturated; recomputed on each upload from the
	 *  live zenith and horizon colors. */
	private static final Vector3f skyAmbient = new Vector3f(0.4f);
	/**
	 * Keeps 40% of the sky color's chroma.
	 */
	private static final float SKY_LIGHT_SATURATION = 0.4f;

	private static final float skyMie = 0.02f;
	/**
	 * 8 × 12 = 96 samples over the upper hemisphere.
	 */
	private static final int SKY_RINGS = 8;
	private static final int SKY_SEGMENTS = 12;

	/**
	 * Ring cosines/sines of the hemisphere quadrature about +Y and the gradient weight
	 * {@code sqrt(cos)}. They depend only on fixed data, so they are precomputed once.
	 */
	private static final float[] RING_COS = new float[SKY_RINGS];
	private static final float[] RING_SIN = new float[SKY_RINGS];
	private static final float[] RING_GRAD = new float[SKY_RINGS];

	/** Per-ring horizon term, pre-cubed: {@code (1 − smoothstep(cos/0.5))³}. */
	private static final float[] RING_HORIZON = new float[SKY_RINGS];
	private static final float[] SEGMENT_COS = new float[SKY_SEGMENTS];
	private static final float[] SEGMENT_SIN = new float[SKY_SEGMENTS];

	static {
		for (int i = 0; i < SKY_RINGS; i++) {
			// cos θ = sqrt(u) gives cosine-weighted rings: ring 0 gets 0.25, ring 7 about 0.968.
			float ct = (float) Math.sqrt((i + 0.5f) / SKY_RINGS);
			RING_COS[i] = ct;
			RING_SIN[i] = (float) Math.sqrt(Math.max(0f, 1f - ct * ct));
			RING_GRAD[i] = (float) Math.sqrt(ct);
			// Only rings with cos below 0.5 get a horizon term: ring 0 (0.25) gives (1 − 0.5)³ =
			// 0.125, ring 1 (≈0.433) about 0.0001, and higher rings 0.
			float h = 1f - smoothstep(ct / 0.5f);
			RING_HORIZON[i] = h * h * h;
		}
		for (int j = 0; j < SKY_SEGMENTS; j++) {
			// Evenly spaced azimuths, offset by half a step.
			double phi = ((j + 0.5) * Math.PI * 2.0) / SKY_SEGMENTS;
			SEGMENT_COS[j] = (float) Math.cos(phi);
			SEGMENT_SIN[j] = (float) Math.sin(phi);
		}
	}

	private static float skyRay = 1f;
	private static float skyRayGrad = 1f;
	private static float skySunMie;
	private static float skyMoonMie;
	private static boolean skyWeightsReady;

	/** Last seen sky colors and their linear versions, so the conversion only reruns on change. */
	private static final Vector3f zenithSeen = new Vector3f(-1f);
	private static final Vector3f horizonSeen = new Vector3f(-1f);
	private static final Vector3f zenithLinear = new Vector3f();
	private static final Vector3f horizonLinear = new Vector3f();

	private static final Vector3f skySun = new Vector3f();

	/**
	 * Sky ambient: the zenith-to-horizon gradient weighted by the precomputed Rayleigh and Mie
	 * integrals, then desaturated toward its luminance.
	 */
	private static void computeSkyAmbient() {
		if (!skyWeightsReady) {
			computeSkyWeights();
		}
		// pow runs only when a sky color has changed since the last call.
		if (!zenith.equals(zenithSeen) || !horizon.equals(horizonSeen)) {
			zenithSeen.set(zenith);
			horizonSeen.set(horizon);
			toLinear(zenith, zenithLinear);
			toLinear(horizon, horizonLinear);
		}
		Vector3f zen = zenithLinear;
		Vector3f hor = horizonLinear;
		// Per channel: the horizon times the mean Rayleigh weight, plus the zenith-minus-horizon
		// gradient weighted toward high rings, plus the horizon tinted by the sun and moon Mie
		// lobes.
		float zr = hor.x * skyRay + (zen.x - hor.x) * skyRayGrad + hor.x * (sunLight.x * skySunMie + MOON_COLOR.x * skyMoonMie);
		float zg = hor.y * skyRay + (zen.y - hor.y) * skyRayGrad + hor.y * (sunLight.y * skySunMie + MOON_COLOR.y * skyMoonMie);
		float zb = hor.z * skyRay + (zen.z - hor.z) * skyRayGrad + hor.z * (sunLight.z * skySunMie + MOON_COLOR.z * skyMoonMie);
		// Rec. 709 luminance weights.
		float lum = 0.2126f * zr + 0.7152f * zg + 0.0722f * zb;
		// Blend toward luminance by SKY_LIGHT_SATURATION.
		skyAmbient.set(lum + (zr - lum) * SKY_LIGHT_SATURATION,
				lum + (zg - lum) * SKY_LIGHT_SATURATION,
				lum + (zb - lum) * SKY_LIGHT_SATURATION);
	}

	/**
	 * Integrates the Rayleigh phase (weighted between sun and moon) and the Henyey-Greenstein
	 * Mie lobes of sun and moon over the upper hemisphere, 8 rings × 12 segments.
	 */
	private static void computeSkyWeights() {
		// Rebuilds the unflipped sun direction from sunAngle, so the moon terms use the opposite
		// cosine.
		double off = Math.toRadians(orbitalOffsetDegrees);
		Vector3f sd = skySun;
		sd.set(-(float) Math.sin(sunAngle),
				(float) (Math.cos(sunAngle) * Math.cos(off)),
				(float) (Math.cos(sunAngle) * Math.sin(off))).normalize();
		// Floor avoids dividing by zero when both weights are 0.
		float total = Math.max(sunWeight + moonWeight, 1e-4f);
		float ray = 0f;
		float rayGrad = 0f;
		float mieSun = 0f;
		float mieMoon = 0f;
		for (int r = 0; r < SKY_RINGS; r++) {
			float ct = RING_COS[r];
			float st = RING_SIN[r];
			float grad = RING_GRAD[r];
			// Horizon falloff for the Mie terms.
			float rh = RING_HORIZON[r];
			for (int s = 0; s < SKY_SEGMENTS; s++) {
				float x = st * SEGMENT_COS[s];
				float z = st * SEGMENT_SIN[s];
				float cs = x * sd.x + ct * sd.y + z * sd.z;
				float csM = -cs;
				// Rayleigh phase 0.75(1 + cos²), blended by normalized sun and moon weights; sun
				// only with cs = 0 gives 0.75.
				float rw = 0.75f * ((1f + cs * cs) * sunWeight + (1f + csM * csM) * moonWeight) / total;
				ray += rw;
				rayGrad += rw * grad;
				mieSun += skyMie * rh * sunWeight * henyeyGreenstein(cs);
				mieMoon += skyMie * rh * moonWeight * henyeyGreenstein(csM);
			}
		}
		// Each sum is averaged over all 96 samples.
		final float n = SKY_RINGS * SKY_SEGMENTS;
		skyRay = ray / n;
		skyRayGrad = rayGrad / n;
		skySunMie = mieSun / n;
		skyMoonMie = mieMoon / n;
		skyWeightsReady = true;
	}

	/** Henyey-Greenstein style forward lobe (g = 0.9); angles past 90° use the 90° value. */
	private static float henyeyGreenstein(float cs) {
		// cs = 1 gives 0.0361 / 0.01^1.5 = 36.1; cs ≤ 0 gives 0.0361 / 1.81^1.5 ≈ 0.0148.
		float m = Math.max(cs, 0f);
		return 0.0361f / (float) Math.pow(1.81f - 1.8f * m, 1.5);
	}

	private static float smoothstep(float x) {
		float t = Math.max(0f, Math.min(1f, x));
		return t * t * (3f - 2f * t);
	}

	/**
	 * Gamma-2.2 approximation applied to each channel.
	 */
	private static void toLinear(Vector3f srgb, Vector3f out) {
		out.set((float) Math.pow(srgb.x, 2.2), (float) Math.pow(srgb.y, 2.2), (float) Math.pow(srgb.z, 2.2));
	}

	// GPU upload + UBO lifecycle
	private static void upload() {
		// Runs first, so the skyAmbient written below matches the current colors and weights.
		computeSkyAmbient();
		if (ubo == null) {
			ubo = RenderSystem.getDevice().createBuffer(() -> "Decocraft PBR settings ubo", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UBO_BYTES);
			scratch = ByteBuffer.allocateDirect(UBO_BYTES).order(ByteOrder.nativeOrder());
			// A new buffer invalidates SENT before its first write.
			SENT.invalidate();
		}
		// Rows of four floats (16 bytes) in a fixed order that adds up to exactly UBO_BYTES;
		// adding or moving a field shifts every later one.
		scratch.clear();
		scratch.putFloat(Config.pbrStrength).putFloat(Config.pbrNormalScale).putFloat(Config.pbrSpecularScale).putFloat(Config.pbrDeriveStrength);
		scratch.putFloat(1f).putFloat(0f).putFloat(Config.pbrDirectionality).putFloat(adaptedExposure);
		scratch.putFloat(sunDir.x).putFloat(sunDir.y).putFloat(sunDir.z).putFloat(daylight);
		scratch.putFloat(skyColor.x).putFloat(skyColor.y).putFloat(skyColor.z).putFloat(Config.pbrSunIntensity);
		scratch.putFloat(skyAmbient.x).putFloat(skyAmbient.y).putFloat(skyAmbient.z).putFloat(firstPerson);
		// Each row holds one column of the rotation (JOML mColRow) and one translation component.
		scratch.putFloat(invView.m00()).putFloat(invView.m01()).putFloat(invView.m02()).putFloat(invView.m30());
		scratch.putFloat(invView.m10()).putFloat(invView.m11()).putFloat(invView.m12()).putFloat(invView.m31());
		scratch.putFloat(invView.m20()).putFloat(invView.m21()).putFloat(invView.m22()).putFloat(invView.m32());
		scratch.putFloat(Config.pbrEmissiveBoost).putFloat(Config.pbrGlowReflect).putFloat(Config.pbrReflectSpread).putFloat(Config.emissiveLightDesaturation);
		scratch.putFloat(zenith.x).putFloat(zenith.y).putFloat(zenith.z).putFloat(dayFraction);
		scratch.putFloat(horizon.x).putFloat(horizon.y).putFloat(horizon.z).putFloat(Config.pbrReflections);
		scratch.putFloat(1f).putFloat(1f).putFloat(1f).putFloat(Config.pbrAmbient);
		// Feature toggles, viewport size, fade radius and bloom tuning.
		scratch.putFloat(Config.pbrReflectElements);
		scratch.putFloat(Minecraft.getInstance().getWindow().getWidth()).putFloat(Minecraft.getInstance().getWindow().getHeight());
		scratch.putFloat(Config.vehicleFadeRadius);
		scratch.putFloat(Config.pbrBloomStrength).putFloat(Config.pbrBloomRadius).putFloat(Config.pbrEmissiveCap).putFloat(Config.pbrBloomOnEmitter);
		// Sky ambient, level flag and lighting toggles.
		scratch.putFloat(Config.pbrSkyAmbient).putFloat(levelActive ? 1f : 0f).putFloat(Config.pbrTexelSnap).putFloat(Config.pbrSelfReflection);
		scratch.putFloat(Config.pbrLampSpecular).putFloat(DecoPbrLights.count()).putFloat(Config.pbrRelief).putFloat(Config.pbrBedrockLighting);
		// Projection, its inverse and the previous frame's view-projection.
		proj.get(scratch.position(), scratch);
		scratch.position(scratch.position() + 64);
		invProj.get(scratch.position(), scratch);
		scratch.position(scratch.position() + 64);
		prevViewProj.get(scratch.position(), scratch);
		scratch.position(scratch.position() + 64);
		scratch.putFloat(camDelta.x).putFloat(camDelta.y).putFloat(camDelta.z).putFloat(historyValid);
		// Packs two settings into one float: scatter 0.5 with keepSmall 0.25 gives 0.5 + 8 × 25 =
		// 200.5. Light texels 32 give 2, never below 1.
		scratch.putFloat(Config.pbrGlowBounce).putFloat(Config.pbrBloomScatter + 8f * Math.round(Config.pbrBloomKeepSmall * 100f)).putFloat(Config.pbrBloomHdr).putFloat(Math.max(1f, Config.pbrLightTexels / 16f));
		// Box frame values set by boxFrame.
		for (float v : BOX_FRAME) {
			scratch.putFloat(v);
		}
		// Material atlas page range.
		scratch.putFloat(DecoMaterialAtlas.mapFirst()).putFloat(DecoMaterialAtlas.mapPages());
		// Depth range convention of the device: 1 for [0,1], 0 for [-1,1].
		scratch.putFloat(RenderSystem.getDevice().getDeviceInfo().isZZeroToOne() ? 1f : 0f);
		scratch.putFloat(0f); // pad to 512 bytes
		// Sets the limit to the 512 bytes written and rewinds for SENT.write.
		scratch.flip();
		SENT.write(ubo, scratch);
	}

	private static final DecoUboUpload SENT = new DecoUboUpload(UBO_BYTES);

	/**
	 * All zero until boxFrame is first called.
	 */
	private static final float[] BOX_FRAME = new float[4];

	/** Stores the four floats of entry {@code quad} in {@code data} and re-uploads during the level pass. */
	static void boxFrame(FloatBuffer data, int quad) {
		// Absolute reads at quad × 4 to quad × 4 + 3 leave data's position unchanged: quad 2 reads
		// 8–11.
		for (int i = 0; i < 4; i++) {
			BOX_FRAME[i] = data.get(quad * 4 + i);
		}
		// Re-uploads only during a level pass once the buffer exists; otherwise the values wait
		// for the next upload.
		if (levelActive && ubo != null) {
			upload();
		}
	}

	/** Piecewise-linear lookup of {@code t} in {@code keys}; falls back to the first value. */
	private static float lerp(float[] keys, float[] vals, float t) {
		// Uses the first interval that holds t, so keys must rise; equal keys yield vals[i], and t
		// outside the range yields vals[0]. Example: t = 0.025 in SUN_ILL gives 100.
		for (int i = 0; i < keys.length - 1; i++) {
			if (t >= keys[i] && t <= keys[i + 1]) {
				float k = (keys[i + 1] - keys[i]);
				float f = k <= 0f ? 0f : (t - keys[i]) / k;
				return vals[i] + (vals[i + 1] - vals[i]) * f;
			}
		}
		return vals[0];
	}

	/**
	 * Same lookup as lerp, but it returns a new vector scaled from 0–255 to 0–1.
	 */
	private static Vector3f lerpColor(float[] keys, float[][] vals, float t) {
		for (int i = 0; i < keys.length - 1; i++) {
			if (t >= keys[i] && t <= keys[i + 1]) {
				float k = (keys[i + 1] - keys[i]);
				float f = k <= 0f ? 0f : (t - keys[i]) / k;
				return new Vector3f((vals[i][0] + (vals[i + 1][0] - vals[i][0]) * f) / 255f, (vals[i][1] + (vals[i + 1][1] - vals[i][1]) * f) / 255f, (vals[i][2] + (vals[i + 1][2] - vals[i][2]) * f) / 255f);
			}
		}
		return new Vector3f(vals[0][0] / 255f, vals[0][1] / 255f, vals[0][2] / 255f);
	}

	/**
	 * Frees the buffer and staging memory; a later upload creates them again.
	 */
	public static void close() {
		if (ubo != null) {
			ubo.close();
			ubo = null;
		}
		scratch = null;
		DecoPbrLights.close();
	}
}
