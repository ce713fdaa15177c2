/*
 * Runs eligible particle effects on the GPU: each particle's spawn state is packed once into a
 * float records texture, effects whose look changes with age get one shared table in a curves
 * texture, and each emitter gets an id whose anchor, visibility and light go into an emitters
 * texture. spawn claims a slot in the plain or glow layer and an emitter id through idOf, while
 * markShown flags emitters visible in the current frame. draw, once per frame, sweeps expired
 * slots and ids, rebases the clock when needed, uploads changed data, then issues one instanced
 * indexed draw per layer over the slots below that layer's high-water mark. All state is static
 * and shared between these calls; the clock counts game ticks from first use and starts over once
 * nothing is in flight. The first exception in drawing latches broken, after which spawn and
 * drawFrame return at once.
 */
package com.lanvorio.decocraft.client.particles;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.render.DecoDataTexture;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.client.render.mirror.MirrorWorldRenderer;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.system.MemoryUtil;

/**
 * The GPU particle path. Particles of eligible emitters are written once into a records texture;
 * each frame one indexed draw per layer renders them, the vertex shader reading each particle's
 * state back out of that texture.
 */
public final class DecoGpuParticles {

  private DecoGpuParticles() {}

  /** Switches the GPU path on or off. */
  public static volatile boolean enabled = true;

  /** Latched on the first GPU particle failure, so a broken GPU path costs nothing after that. */
  private static boolean broken;

  /**
   * Sampler names the three data textures are bound under in drawFrame.
   */
  public static final String RECORDS_SAMPLER = "DecoParticles";
  public static final String EMITTERS_SAMPLER = "DecoParticleEmitters";
  public static final String CURVES_SAMPLER = "DecoParticleCurves";

  // -- records texture ------------------------------------------------------------------------

  /** Texels per texture row. */
  private static final int WIDTH = 1024;
  /** One slot is eight RGBA32F texels of packed particle state. */
  private static final int TEXELS = 8;

  /** Particles kept in flight per layer — one {@code drawIndexed} draws at most this many. */
  public static final int LAYER_SLOTS = 8192;

  /**
   * 16384 slots: layer 0 holds plain particles in slots 0..8191, layer 1 holds glowing ones in
   * 8192..16383.
   */
  private static final int SLOTS = LAYER_SLOTS * 2; // plain 0..M-1, glow M..2M-1
  /**
   * 16384 slots × 8 texels / 1024 = 128 rows. A row holds exactly 128 slots, so a slot never
   * straddles two rows.
   */
  private static final int RECORD_ROWS = SLOTS * TEXELS / WIDTH;
  /**
   * One RGBA texel per emitter id, so 4096 ids fill 4096 / 1024 = 4 rows.
   */
  private static final int EMITTER_IDS = 4096;
  private static final int EMITTER_ROWS = EMITTER_IDS / WIDTH;
  /** Padding around an emitter's anchor for the render distance and frustum tests. */
  private static final double REACH = 4;

  /**
   * One game tick is 0.05 s; every time in this class is in these seconds.
   */
  private static final float TICK = 1 / 20f;
  /** Rebase at one hour — simulation runs in seconds since then, always small enough for float. */
  private static final float REBASE_SECONDS = 3600f;

  /**
   * CPU copy of the records texture, four floats per texel, allocated off-heap on the first
   * successful slot claim in spawn.
   */
  private static FloatBuffer records;
  /**
   * Per-slot expiry in simulation seconds; sweep frees the slot once the frame time reaches it.
   */
  private static final float[] expiry = new float[SLOTS];
  /**
   * Set bits mark slots holding a live particle; the clear bit search in spawn finds free ones.
   */
  private static final BitSet used = new BitSet(SLOTS);
  /** High-water mark per layer; the draw covers the slots below it. */
  private static final int[] high = new int[2];
  /**
   * Range of record rows changed since the last upload; empty whenever dirtyTo < dirtyFrom. spawn
   * widens it, rebase and a fresh texture set it to every row, uploadRecords resets it.
   */
  private static int dirtyFrom = Integer.MAX_VALUE;
  private static int dirtyTo = -1;
  /**
   * The three textures and the emitter buffer are created together in ensureTextures on the first
   * frame with particles in flight.
   */
  private static DecoDataTexture recordsTexture;
  private static DecoDataTexture emittersTexture;
  private static FloatBuffer emitterData;
  /**
   * Zeroed four-vertex buffer shared by both layers, built once in drawFrame.
   */
  private static GpuBuffer quad;

  // -- curves texture --------------------------------------------------------------------------

  /** Rows of the curves texture. */
  private static final int CURVE_ROWS = 64;
  /**
   * 64 rows × 1024 = 65536 texels of curve space, handed out linearly and never reclaimed.
   */
  private static final int CURVE_TEXELS = CURVE_ROWS * WIDTH;
  private static final int SHARE_ROWS = 64;
  /** Upper bound on the rows of a table sampled per tick. */
  private static final int MAX_TICK_ROWS = 512;
  /**
   * CPU copy of the curves texture, allocated in buildCurve on the first table.
   */
  private static FloatBuffer curves;
  /**
   * Next free curve texel; it starts at 1 so that offset 0 can mean "no table" in the value
   * curveFor returns.
   */
  private static int curveNext = 1;
  /**
   * Set when a table is written or the texture is recreated; uploadCurves clears it.
   */
  private static boolean curvesDirty;
  private static DecoDataTexture curvesTexture;

  /** The emitter owning each id; id 0 is never handed out. */
  private static final Object[] owner = new Object[EMITTER_IDS];
  /**
   * World x, y, z per id, fixed when the id is claimed; records store particle positions relative
   * to it so they fit float precision.
   */
  private static final double[] anchor = new double[EMITTER_IDS * 3];
  /** When the id's last particle expires, in simulation seconds. */
  private static final float[] idExpiry = new float[EMITTER_IDS];
  /** The frame the emitter was last marked shown in, and the light it was shown with. */
  private static final long[] shownFrame = new long[EMITTER_IDS];
  /**
   * Packed light per id, read only when shownFrame matches the current frame.
   */
  private static final int[] shownLight = new int[EMITTER_IDS];
  /**
   * One past the highest id that may be in use; sweep and uploadEmitters stop their loops here.
   */
  private static int idHigh = 1;
  /**
   * Starts at 1 so that a shownFrame of 0, written when an id is claimed, never counts as shown.
   */
  private static long frame = 1;
  /** Game tick at first use; simulation age is measured from it. */
  private static long base = Long.MIN_VALUE;

  /**
   * Fixed inputs for writeTransform: white colour, no offset and an identity texture matrix.
   */
  private static final Vector4f WHITE = new Vector4f(1, 1, 1, 1);
  private static final Vector3f ZERO_OFFSET = new Vector3f();
  private static final Matrix4f IDENTITY_TEX = new Matrix4f();
  private static final Identifier PARTICLE_ATLAS =
      Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/particles.png");

  /**
   * Whether this effect's particles can be simulated on the GPU: a textured billboard moving with
   * velocity, acceleration and linear drag only, without collision, parametric motion, local space,
   * early removal, rotation acceleration or drag, other facing modes or a flipbook.
   */
  static boolean eligible(SnowstormParticle data) {
    // Missing particle data or components means no GPU path.
    if (data == null || data.particleEffect == null || data.particleEffect.components == null) return false;
    SnowstormParticle.ParticleEffect effect = data.particleEffect;
    SnowstormParticle.Components c = effect.components;
    // the particle needs a texture to draw with
    if (effect.description == null || effect.description.basicRenderParameters == null
        || effect.description.basicRenderParameters.texture == null) return false;
    // anything that makes a particle's state depend on more than its own clock
    if (c.particleMotionCollision != null || c.particleMotionParametric != null
        || c.emitterLocalSpace != null) return false;
    // anything that removes particles early
    if (c.particleExpireIfInBlocks != null || c.particleExpireIfNotInBlocks != null
        || c.particleKillPlane != null) return false;
    // an expiration expression needs evaluating every tick
    if (c.particleLifetimeExpression != null && c.particleLifetimeExpression.expirationExpression != null)
      return false;
    // rotation acceleration and drag are not simulated
    if (c.particleMotionDynamic != null && (c.particleMotionDynamic.rotationAcceleration != null
        || c.particleMotionDynamic.rotationDragCoefficient != null)) return false;
    // only billboards facing rotate_xyz or lookat_xyz, without a flipbook
    SnowstormParticle.ParticleAppearanceBillboard billboard = c.particleAppearanceBillboard;
    // Only billboard particles can be drawn by the GPU path.
    if (billboard == null) return false;
    String mode = billboard.facingCameraMode;
    // A null facing mode is accepted along with the two named modes, compared ignoring case.
    if (mode != null && !mode.equalsIgnoreCase("rotate_xyz")
        && !mode.equalsIgnoreCase("lookat_xyz")) return false;
    // Eligible only when there is no uv block or it has no flipbook.
    return billboard.uv == null || billboard.uv.flipbook == null;
  }

  // Two sets of probe inputs for deciding what a curve depends on, the shares of a lifetime the
  // probes are read at, and the value ranges of a look that are tested as one group.
  private static final float[] PROBE_A = {0.13f, 0.57f, 0.71f, 0.29f};
  private static final float[] PROBE_B = {0.83f, 0.21f, 0.36f, 0.94f};
  private static final float[] PROBE_SHARES = {0f, 0.05f, 0.2f, 0.45f, 0.7f, 0.95f};
  /**
   * Half-open index ranges over the ten values of a probed look, 0–1, 2–5 and 6–9; each range that
   * changes with age sets its own bit in the table header mask.
   */
  private static final int[][] GROUPS = {{0, 2}, {2, 6}, {6, 10}};

  /**
   * Curve table offset shared by every particle of this emitter's effect: 0 when nothing in the
   * look changes with age, -1 when the effect must stay on the CPU. Cached on the particle data.
   */
  static int curveFor(SnowstormEmitter emitter) {
    SnowstormParticle data = emitter.getParticleData();
    // Integer.MIN_VALUE on the data means not yet computed; any other value, including -1, is
    // returned as cached.
    if (data.gpuCurve != Integer.MIN_VALUE) return data.gpuCurve;
    int stream;
    try {
      stream = buildCurve(emitter);
    } catch (RuntimeException e) {
      // The -1 is cached too, so a failing effect is not probed again.
      stream = -1;  // the probe could not be evaluated — the emitter stays CPU
    }
    return data.gpuCurve = stream;
  }

  /**
   * Probes the emitter's look at a lifetime of 1 to decide, group by group, whether it changes
   * with age and whether it follows age in ticks or age as a share of the lifetime, then writes
   * one table on that axis. Returns the table's texel offset, 0 for no table, or -1 for CPU only.
   */
  private static int buildCurve(SnowstormEmitter emitter) {
    float life = 1f;
    float[] here = emitter.probeLook(0f, life, PROBE_A);
    if (here == null) return -1;
    float[] there = emitter.probeLook(life * 0.45f, life, PROBE_A);
    // the same probe twice must give the same look, else the curve cannot be tabled
    if (there == null || !same(there, emitter.probeLook(life * 0.45f, life, PROBE_A), 0, 10)) return -1;
    // Bit mask of groups that change with age and are written to the table.
    int independent = 0;
    int byInput = 0;  // 1: age in ticks, 2: age as a share of the lifetime
    for (int g = 0; g < GROUPS.length; g++) {
      int offset = GROUPS[g][0], end = GROUPS[g][1];
      boolean varies = false;
      // A group varies when any probed share gives a value differing from its value at age 0.
      for (float share : PROBE_SHARES) {
        if (!same(here, emitter.probeLook(share * life, life, PROBE_A), offset, end)) varies = true;
      }
      if (!varies) continue;  // static over age — no table is spent on it
      boolean needsLifetime = true, needsAge = true;
      // Same age and lifetime with the other input set must match, else the group depends on
      // per-particle inputs and cannot be tabled. needsLifetime survives when a 1.7× lifetime at
      // the same age gives the same look; needsAge survives when age and lifetime both scaled by
      // 1.7 give the same look.
      for (float share : PROBE_SHARES) {
        float[] at = emitter.probeLook(share * life, life, PROBE_A);
        if (!same(at, emitter.probeLook(share * life, life, PROBE_B), offset, end)) return -1;
        if (!same(at, emitter.probeLook(share * life, life * 1.7f, PROBE_A), offset, end)) needsLifetime = false;
        if (!same(at, emitter.probeLook(share * life * 1.7f, life * 1.7f, PROBE_A), offset, end)) needsAge = false;
      }
      // needsLifetime true means the look follows age in ticks (axis 1); otherwise needsAge true
      // means it follows the share of the lifetime (axis 2); neither gives 0.
      int wants = needsLifetime ? 1 : needsAge ? 2 : 0;
      // all groups that change with age must be readable from one table axis
      if (wants == 0 || (byInput != 0 && byInput != wants && !(needsLifetime && needsAge))) return -1;
      // A group that fits both axes keeps an axis already chosen; if it is the first group it
      // picks axis 1.
      if (byInput == 0 || !(needsLifetime && needsAge)) byInput = wants;
      independent |= 1 << g;
    }
    // Nothing in the look changes with age, so no curve space is used.
    if (independent == 0) return 0;
    float tableLife;
    int shares;
    if (byInput == 1) {
      float longest = 0;
      // Lifetime is sampled 32 times and the largest kept, since each draw may differ.
      for (int i = 0; i < 32; i++) longest = Math.max(longest, emitter.probeLifetime());
      tableLife = longest * 1.1f + TICK;  // headroom over the longest sampled lifetime
      // One row per tick up to the table's end plus two, capped at 512 rows. A longest lifetime of
      // 1 s gives tableLife ≈ 1.15 s and about 25 rows.
      shares = Math.min(MAX_TICK_ROWS, (int) Math.ceil(tableLife * 20) + 2);
    } else {
      // On the share axis the table spans a unit lifetime in 64 rows.
      tableLife = 1f;
      shares = SHARE_ROWS;
    }
    // 64 share rows take 1 + 192 = 193 texels.
    int texels = 1 + shares * 3;  // header texel + three texels per row
    if (curves == null) curves = MemoryUtil.memCallocFloat(CURVE_TEXELS * 4);
    // Curve space is never reclaimed, so once full every new effect stays on the CPU.
    if (curveNext + texels > CURVE_TEXELS) return -1;  // out of curve space — stays CPU
    int stream = curveNext;
    curveNext += texels;
    // Header texel: row count, 1 for the share axis or 0 for ticks, the group mask, then a spare
    // zero.
    curves.put(stream * 4, shares).put(stream * 4 + 1, byInput == 2 ? 1 : 0)
        .put(stream * 4 + 2, independent).put(stream * 4 + 3, 0);
    for (int share = 0; share < shares; share++) {
      // On the tick axis row i sits at i × 0.05 s; on the share axis row i sits at i / (shares −
      // 1) of the unit lifetime, so the last row is the end of life.
      float t = byInput == 1 ? share * TICK : (float) share / (shares - 1) * tableLife;
      float[] curve = emitter.probeLook(t, tableLife, PROBE_A);
      if (curve == null) return -1;
      // Float index of the row's first texel: header at stream, then three texels per row.
      int at = (stream + 1 + share * 3) * 4;
      // the first two values are stored halved
      curves.put(at, curve[0] / 2).put(at + 1, curve[1] / 2).put(at + 2, 0).put(at + 3, 0);
      curves.put(at + 4, curve[2]).put(at + 5, curve[3]).put(at + 6, curve[4]).put(at + 7, curve[5]);
      curves.put(at + 8, curve[6]).put(at + 9, curve[7]).put(at + 10, curve[8]).put(at + 11, curve[9]);
    }
    curvesDirty = true;
    return stream;
  }

  /**
   * Relative tolerance of 1e-5 for values above 1 in size, absolute 1e-5 below. A null look never
   * matches, so a probe returning null fails the check that called it.
   */
  private static boolean same(float[] a, float[] b, int from, int to) {
    if (a == null || b == null) return false;
    for (int g = from; g < to; g++) {
      if (Math.abs(a[g] - b[g]) > 1e-5f * Math.max(1, Math.abs(a[g]))) return false;
    }
    return true;
  }

  /**
   * The closed form of {@code speed = speed * (1 - drag * tick) + accel * tick} summed across
   * {@code steps}, moving the particle from its spawn position.
   */
  static void flight(ParticleInstance p, double steps) {
    double dt = TICK;
    // Per-tick velocity keep factor, clamped to [1e-4, 1]; a drag of 2 gives f = 1 − 2 × 0.05 =
    // 0.9.
    double f = Math.min(1, Math.max(1e-4, 1 - p.linearDragCoefficient * dt));
    Vec3 v0 = p.velocity == null ? Vec3.ZERO : p.velocity;
    Vec3 a = p.acceleration == null ? Vec3.ZERO : p.acceleration;
    Vec3 moved;
    Vec3 velocity;
    // With no effective drag the tick sums are arithmetic: n ticks move v0·dt·n plus
    // a·dt²·n(n+1)/2, since velocity is updated before the move in each tick.
    if (f > 0.99999) {
      moved = v0.scale(dt * steps).add(a.scale(dt * dt * steps * (steps + 1) * 0.5));
      velocity = v0.add(a.scale(dt * steps));
    } else {
      // With drag they are geometric: sum = f + f² + … + fⁿ. For f = 0.9 and two steps, fn = 0.81
      // and sum = 0.9 × 0.19 / 0.1 = 1.71 = 0.9 + 0.81.
      double fn = Math.pow(f, steps);
      double sum = f * (1 - fn) / (1 - f);
      moved = v0.scale(dt * sum).add(a.scale(dt * dt * f / (1 - f) * (steps - sum)));
      velocity = v0.scale(fn).add(a.scale(dt * f * (1 - fn) / (1 - f)));
    }
    // The result is measured from the spawn position, not the current one, so any step count can
    // be asked for directly.
    p.position = p.spawnPosition.add(moved);
    p.velocity = velocity;
  }

  // -- slot and anchor bookkeeping -------------------------------------------------------------

  private static long gameTime(Level level) {
    long t = level.getGameTime();
    // The base is latched on first use and reset to the sentinel by drawFrame when nothing is in
    // flight, and by clear.
    if (base == Long.MIN_VALUE) base = t;
    return t - base;
  }

  private static float tickSeconds(Level level) {
    return gameTime(level) * TICK;
  }

  private static float frameSeconds(Level level) {
    // Adds the partial tick so the draw time moves smoothly between ticks.
    return (gameTime(level) + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true)) * TICK;
  }

  /** Claims a slot and fills it. Returns false when not taken (caller falls back to CPU). */
  static boolean spawn(
      SnowstormEmitter emitter, ParticleInstance p, float[] uv, boolean glow) {
    if (!enabled || broken) return false;
    int curve = curveFor(emitter);
    if (curve < 0) return false;  // no curve for this effect — the particle stays CPU
    Level level = Minecraft.getInstance().level;
    if (level == null || p.position == null) return false;

    int layer = glow ? 1 : 0;
    // First free slot at or after the layer's start; the glow layer starts at 8192.
    int slot = used.nextClearBit(layer * LAYER_SLOTS);
    if (slot >= (layer + 1) * LAYER_SLOTS) return false; // this layer is full — the rest go CPU
    // The id is claimed before anything is written, so a failure here leaves no slot marked used.
    int id = idOf(emitter, p.position, level);
    if (id < 0) return false; // out of anchors — the particle goes CPU

    if (records == null) records = MemoryUtil.memCallocFloat(SLOTS * TEXELS * 4);
    // Spawn time is one tick before the current tick; the particle expires maxLifetime seconds
    // later.
    float t0 = tickSeconds(level) - TICK;
    float end = t0 + p.maxLifetime;
    used.set(slot);
    expiry[slot] = end;
    // The id stays busy until its latest particle has expired.
    idExpiry[id] = Math.max(idExpiry[id], end);
    // High water counts from the layer's start: glow slot 8195 gives 8195 − 8192 + 1 = 4.
    high[layer] = Math.max(high[layer], slot - layer * LAYER_SLOTS + 1);

    // Float index of the slot's first texel: slot 3 starts at 3 × 8 × 4 = 96.
    int at = slot * TEXELS * 4;
    Vec3 v = p.velocity == null ? Vec3.ZERO : p.velocity;
    Vec3 a = p.acceleration == null ? Vec3.ZERO : p.acceleration;
    float[] colour = p.color != null && p.color.length >= 4 ? p.color : new float[] {1, 1, 1, 1};
    float[] size = p.getBillboardSize();
    // Texel 0: position relative to the id's anchor and the spawn time, the w that rebase shifts.
    put(at, (float) (p.position.x - anchor[id * 3]), (float) (p.position.y - anchor[id * 3 + 1]),
        (float) (p.position.z - anchor[id * 3 + 2]), t0);
    // Texels 1 and 2 carry the inputs of flight's motion: velocity with lifetime, acceleration
    // with linear drag.
    put(at + 4, (float) v.x, (float) v.y, (float) v.z, p.maxLifetime);
    put(at + 8, (float) a.x, (float) a.y, (float) a.z, p.linearDragCoefficient);
    put(at + 12, uv[0], uv[1], uv[2], uv[3]);
    // Texel 4: half width and height, the emitter id and the curve offset, all stored as floats;
    // both integers are well under 2²⁴ and therefore exact.
    put(at + 16, size[0] / 2, size[1] / 2, id, curve);
    put(at + 20, colour[0], colour[1], colour[2], colour[3]);
    SnowstormParticle.ParticleEffect effect = emitter.getParticleData().particleEffect;
    // The lit flag is only ever set on the plain layer.
    boolean lit = effect.components.particleAppearanceLighting != null && !glow;
    put(at + 24, p.rotation, p.rotationSpeed, lit ? 1 : 0, 0); // texel 6: rotation, spin and the lit flag; texel 7 is spare
    put(at + 28, 0, 0, 0, 0);

    // With 128 slots per row, firstRow and lastRow are always equal; slot 200 covers texels
    // 1600–1607, both in row 1.
    int firstRow = slot * TEXELS / WIDTH;
    int lastRow = (slot * TEXELS + TEXELS - 1) / WIDTH;
    dirtyFrom = Math.min(dirtyFrom, firstRow);
    dirtyTo = Math.max(dirtyTo, lastRow);
    return true;
  }

  private static void put(int at, float x, float y, float z, float w) {
    records.put(at, x).put(at + 1, y).put(at + 2, z).put(at + 3, w);
  }

  /**
   * The emitter's anchor id. On first use it claims a free id — unowned and with no live particles
   * left — anchored at {@code at}; -1 when none is free.
   */
  private static int idOf(SnowstormEmitter emitter, Vec3 at, Level level) {
    int id = emitter.gpuId;
    // An id still owned by this emitter is reused; an id lost to sweep or release fails this test
    // and a new one is claimed.
    if (id > 0 && id < EMITTER_IDS && owner[id] == emitter) return id;
    float now = tickSeconds(level);
    // Linear scan from 1 for an id with no owner whose last particle has expired.
    for (int i = 1; i < EMITTER_IDS; i++) {
      if (owner[i] == null && idExpiry[i] <= now) {
        owner[i] = emitter;
        // The anchor is the position of the first particle spawned under this id and stays put for
        // the id's lifetime.
        anchor[i * 3] = at.x;
        anchor[i * 3 + 1] = at.y;
        anchor[i * 3 + 2] = at.z;
        // not shown until markShown says so
        shownFrame[i] = 0;
        emitter.gpuId = i;
        idHigh = Math.max(idHigh, i + 1);
        return i;
      }
    }
    return -1;
  }

  /**
   * Drops the emitter's claim on its id. Its live particles run out their own lifetimes; the id is
   * free for another emitter once they have.
   */
  static void release(SnowstormEmitter emitter) {
    int id = emitter.gpuId;
    // Only the current owner's claim is dropped; the gpuId of -1 makes the next spawn claim an id
    // afresh.
    if (id > 0 && id < EMITTER_IDS && owner[id] == emitter) owner[id] = null;
    emitter.gpuId = -1;
  }

  /** Marks an emitter as shown this frame, with the light it draws at. */
  static void markShown(SnowstormEmitter emitter, Vec3 at, int light) {
    int id = emitter.gpuId;
    // Ids that this emitter no longer owns are ignored.
    if (id > 0 && id < EMITTER_IDS && owner[id] == emitter) {
      // mirror passes mark nothing
      if (MirrorWorldRenderer.RENDERING_MIRROR) return;
      Minecraft mc = Minecraft.getInstance();
      Camera camera = mc.gameRenderer.mainCamera();
      // skip emitters beyond the render distance or outside the view frustum
      Vec3 eye = camera.position();
      // Horizontal distance only, render distance in chunks × 16 blocks plus REACH: 12 chunks
      // gives 196 blocks.
      double far = mc.options.getEffectiveRenderDistance() * 16.0 + REACH;
      double dx = at.x - eye.x, dz = at.z - eye.z;
      if (dx * dx + dz * dz > far * far) return;
      // The test box spans REACH in every direction around the given point.
      if (!camera.getCullFrustum().isVisible(new AABB(
          at.x - REACH, at.y - REACH, at.z - REACH, at.x + REACH, at.y + REACH, at.z + REACH))) return;
      // Visibility holds only for this frame number; draw advances it, so emitters must be marked
      // again each frame before draw.
      shownFrame[id] = frame;
      shownLight[id] = light;
    }
  }

  // -- frame ----------------------------------------------------------------------------------

  /** Draws the GPU particles, once per frame; the frame counter advances even when drawing fails. */
  public static void draw() {
    try {
      drawFrame();
    } catch (RuntimeException e) {
      // a GPU path failing must never take the world renderer down with it; after the first failure
      // drawFrame returns at once
      broken = true;
      Decocraft.LOGGER.error("Decocraft: GPU particles failed, back to the CPU path for this session", e);
    } finally {
      // Advancing the frame in finally also expires every mark made during a failed frame.
      frame++;
    }
  }

  private static void drawFrame() {
    Minecraft mc = Minecraft.getInstance();
    if (broken || records == null || mc.level == null) return;
    float now = frameSeconds(mc.level);
    // Sweep first, so expired particles neither drive the high-water marks nor keep the clock from
    // resetting.
    sweep(now);
    if (high[0] == 0 && high[1] == 0) {
      // nothing left in flight — the clock may start over
      if (used.isEmpty()) {
        base = Long.MIN_VALUE;
        Arrays.fill(idExpiry, 0);
      }
      return;
    }
    // the rebase keeps the simulation's seconds small enough for float precision
    if (now > REBASE_SECONDS) { rebase(); now = frameSeconds(mc.level); }
    // Textures must exist before the uploads; emitters are uploaded every frame because their
    // anchors are camera-relative and their shown flags change per frame.
    ensureTextures();
    uploadRecords();
    uploadCurves();
    uploadEmitters(mc, now);

    // the translucent entity type on the particle atlas supplies the textures bound below
    RenderType type = RenderTypes.entityTranslucent(PARTICLE_ATLAS);
    // Textures of the translucent entity type on the particle atlas, prepared once and bound in
    // each layer's pass.
    List<PreparedRenderType.Texture> setupTextures = type.prepare().textures();
    Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrixCopy());
    GpuBufferSlice transform = RenderSystem.getDynamicUniforms()
        .writeTransform(modelView, WHITE, ZERO_OFFSET, IDENTITY_TEX);

    RenderTarget target = mc.gameRenderer.mainRenderTarget();
    // Output overrides, when set, take the place of the main target's colour and depth views;
    // depth is left unbound when the target has none.
    GpuTextureView colorView = RenderSystem.outputColorTextureOverride != null
        ? RenderSystem.outputColorTextureOverride : target.getColorTextureView();
    GpuTextureView depthView = target.useDepth
        ? (RenderSystem.outputDepthTextureOverride != null
            ? RenderSystem.outputDepthTextureOverride : target.getDepthTextureView()) : null;

    // Sized as four vertices of the pipeline's vertex format, all zero.
    if (quad == null) {
      // a zeroed four-vertex buffer; the particle itself comes from the records texture
      ByteBuffer zeros = MemoryUtil.memCalloc(
          DecoBlockRenderTypes.PARTICLE_GPU_PIPELINE.getVertexFormatBinding(0).getVertexSize() * 4);
      try {
        quad = RenderSystem.getDevice().createBuffer(
            () -> "Decocraft GPU particle quad", GpuBuffer.USAGE_VERTEX, zeros);
      } finally {
        MemoryUtil.memFree(zeros);
      }
    }
    // Quad index buffer holding at least six indices, enough for the one quad every instance
    // reuses.
    RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
    GpuBuffer indexBuffer = sequential.getBuffer(6);

    for (int layer = 0; layer < 2; layer++) {
      int count = high[layer];
      if (count == 0) continue;
      // Each layer has its own pipeline; layer 1 uses the glow one.
      RenderPipeline pipeline = layer == 1 ? DecoBlockRenderTypes.PARTICLE_GPU_GLOW_PIPELINE : DecoBlockRenderTypes.PARTICLE_GPU_PIPELINE;
      try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder()
          .createRenderPass(() -> "Decocraft GPU particles", colorView,
              Optional.empty(), depthView, OptionalDouble.empty())) {
        pass.setPipeline(pipeline);
        RenderSystem.bindDefaultUniforms(pass);
        for (PreparedRenderType.Texture tex : setupTextures) {
          pass.bindTexture(tex.name(), tex.textureView(), tex.sampler());
        }
        recordsTexture.bind(pass, RECORDS_SAMPLER);
        emittersTexture.bind(pass, EMITTERS_SAMPLER);
        curvesTexture.bind(pass, CURVES_SAMPLER);
        pass.setIndexBuffer(indexBuffer, sequential.type());
        pass.setVertexBuffer(0, quad.slice());
        pass.setUniform("DynamicTransforms", transform);
        // Six indices of one quad, instanced count times, count being the layer's high-water mark,
        // so free slots below it are instanced too.
        pass.drawIndexed(6, count, 0, 0, 0);
      }
    }
  }

  private static void sweep(float now) {
    for (int layer = 0; layer < 2; layer++) {
      int first = layer * LAYER_SLOTS;
      int top = 0;
      // Walks only the set slots below the layer's current high-water mark.
      for (int slot = used.nextSetBit(first);
           slot >= 0 && slot < first + high[layer];
           slot = used.nextSetBit(slot + 1)) {
        // Live slots lift the new top; if slots 0 and 5 are live and 9 expires, the top becomes 6.
        if (expiry[slot] <= now) used.clear(slot);
        else top = slot - first + 1;
      }
      high[layer] = top;
    }
    int topId = 1; // [0] holds the clock, never an emitter
    for (int id = 1; id < idHigh; id++) {
      // An id whose particles have all expired loses its owner here even if the emitter has not
      // released it; that emitter's next spawn claims an id again in idOf.
      if (idExpiry[id] <= now) owner[id] = null;
      else topId = id + 1;
    }
    idHigh = topId;
  }

  private static void rebase() {
    float shift = REBASE_SECONDS;
    // Moves the base forward by 3600 s × 20 = 72000 ticks, so every stored time drops by 3600 s.
    base += (long) (shift * 20);
    // the w of each slot's first texel is its spawn time
    for (int slot = used.nextSetBit(0); slot >= 0; slot = used.nextSetBit(slot + 1)) {
      // Float index of the w in the slot's first texel.
      int at = slot * TEXELS * 4 + 3;
      records.put(at, records.get(at) - shift);
      expiry[slot] -= shift;
    }
    // Id expiries are clamped at 0 so they stay non-negative.
    for (int id = 1; id < idHigh; id++) idExpiry[id] = Math.max(0, idExpiry[id] - shift);
    // Every live slot's time changed, so the whole records texture is uploaded again.
    dirtyFrom = 0;
    dirtyTo = RECORD_ROWS - 1;
  }

  private static void ensureTextures() {
    if (recordsTexture == null) {
      recordsTexture = makeTexture("Decocraft GPU particle records", RECORD_ROWS);
      // A new texture has no contents yet, so every row is marked for upload.
      dirtyFrom = 0;
      dirtyTo = RECORD_ROWS - 1;
    }
    if (emittersTexture == null) {
      emittersTexture = makeTexture("Decocraft GPU particle emitters", EMITTER_ROWS);
      emitterData = MemoryUtil.memCallocFloat(EMITTER_IDS * 4);
    }
    if (curvesTexture == null) {
      curvesTexture = makeTexture("Decocraft GPU particle curves", CURVE_ROWS);
      curvesDirty = true;  // a new texture needs every table uploaded
    }
  }

  private static DecoDataTexture makeTexture(String label, int rows) {
    return DecoDataTexture.create(label, GpuFormat.RGBA32_FLOAT, WIDTH, rows);
  }

  private static void uploadRecords() {
    // Nothing changed since the last upload.
    if (dirtyTo < dirtyFrom) return;
    recordsTexture.upload(records, dirtyFrom, dirtyTo - dirtyFrom + 1);
    // The range is reset to empty only after a successful upload.
    dirtyFrom = Integer.MAX_VALUE;
    dirtyTo = -1;
  }

  private static void uploadCurves() {
    if (!curvesDirty || curves == null) return;
    // Rows covering every texel handed out so far: curveNext 194 needs one row.
    int rows = (curveNext + WIDTH - 1) / WIDTH;
    curvesTexture.upload(curves, 0, rows);
    curvesDirty = false;
  }

  private static void uploadEmitters(Minecraft mc, float now) {
    Vec3 eye = mc.gameRenderer.mainCamera().position();
    // Texel 0 carries the current simulation time, not an emitter; id 0 is never handed out.
    emitterData.put(0, now).put(1, 0).put(2, 0).put(3, 0);
    for (int id = 1; id < idHigh; id++) {
      int at = id * 4;
      // Shown only when the id is owned and was marked in this same frame.
      boolean shown = owner[id] != null && shownFrame[id] == frame;
      // camera-relative anchor; w is 0 when not shown this frame, else 1 + the packed light
      emitterData.put(at, (float) (anchor[id * 3] - eye.x));
      emitterData.put(at + 1, (float) (anchor[id * 3 + 1] - eye.y));
      emitterData.put(at + 2, (float) (anchor[id * 3 + 2] - eye.z));
      int light = shownLight[id];
      // Low byte of each 16-bit half: light 0x00F000F0 gives 1 + 240 + 256 × 240 = 61681; 0 means
      // hidden.
      emitterData.put(at + 3, shown ? 1 + (light & 0xffff & 0xff) + 256.0f * (light >>> 16 & 0xff) : 0);
    }
    // Only the rows up to idHigh are sent; 4096 ids would take all 4 rows.
    int rows = (idHigh + WIDTH - 1) / WIDTH;
    emittersTexture.upload(emitterData, 0, rows);
  }

  /** Forgets all particles and emitter ids; the textures and buffers stay allocated. */
  public static void clear() {
    // Record and curve contents stay in place: cached curve offsets on particle data remain valid,
    // and records are rewritten before their slots are drawn again.
    used.clear();
    high[0] = high[1] = 0;
    Arrays.fill(owner, null);
    Arrays.fill(idExpiry, 0);
    idHigh = 1;
    base = Long.MIN_VALUE;
  }
}
