/*
 * Bakes, for each model, a 3D grid of the coloured light its emissive cubes cast into the space
 * around them, and packs all grids into one shared half-float texture. The first call to of() for
 * a key takes a snapshot on the calling thread (prepare) and hands a Job to a single background
 * thread. That thread runs compute, which sums every cube through addCube, walls and blocked, and
 * posts the result to the READY queue. finishReady then uploads each result into the next free
 * texture rows (finish, upload) and records a Volume. The baker's lambda touches only its Job,
 * key, generation and READY; the maps, nextRow and bakeGeneration are left to the callers of of,
 * finishReady and clear.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.render.DecoDataTexture;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Per-model grids of the light that a model's emissive cubes cast around them.
 *
 * <p>Each model's bulbs are baked into one grid of cells holding colour and a packed light
 * direction, one copy per emission frame. Grids are baked on a low-priority background thread
 * and uploaded, as half floats, into rows of a shared data texture on the render thread after
 * {@link #finishReady} hands them back. Until a model's grid arrives, {@link #of} returns null.
 */
@Environment(EnvType.CLIENT)
public final class DecoHaloVolumes {
    public static final String SAMPLER = "DecoHalo";

    /**
     * Each texel holds one cell as four half floats, so one row carries 2048 cells and the whole
     * texture 2048 × 2048 cells, shared by all models; direction() also reuses WIDTH as its
     * offset.
     */
    static final int WIDTH = 2048;
    static final int HEIGHT = 2048;
    /**
     * A cell starts at 1/16 of a block on a side; compute enlarges it only when the grid's box
     * would exceed its cell budget.
     */
    private static final float CELLS_PER_BLOCK = 16.0f;
    /** Cell budget of one model's grid, shared across its frames. */
    private static final int MAX_CELLS = 400_000;
    /** Most emission frames one grid is baked for; longer animations are baked as a single frame. */
    private static final int MAX_FRAMES = 16;
    /** Weakest light a cell must receive to count toward the grid's bounds. */
    private static final float MIN_LIGHT = 0.008f;
    static boolean disabled;
    private static final int GLOW_FLOATS = 8;

    private DecoHaloVolumes() {}

    /**
     * min is the lower corner of the kept box in the glow coordinates, cell the edge length, and
     * dims the cell counts per axis. first is the texel index of frame 0; frame f begins f ×
     * cells() texels later, because compute writes frames back to back with x varying fastest.
     */
    public record Volume(float[] min, float cell, int[] dims, int frames,
                         @Nullable Identifier sprite, int first,
                         /** Blocks the light reaches, x y z interleaved. */
                         int[] litBlocks) {
        int cells() {
            return dims[0] * dims[1] * dims[2];
        }
    }

    /**
     * Identity maps, so two equal but distinct key objects each get their own bake. NONE holds
     * keys that had nothing to bake, failed, or did not fit; they are not retried until clear.
     */
    private static final Map<Object, Volume> VOLUMES = new IdentityHashMap<>();
    private static final Map<Object, Boolean> NONE = new IdentityHashMap<>();
    /**
     * Created by the first upload. nextRow is the first unused row: rows are handed out in order
     * and only reclaimed all at once by clear.
     */
    private static DecoDataTexture texture;
    private static int nextRow;

    public static @Nullable Volume get(Object key) {
        return VOLUMES.get(key);
    }

    /** A key plus its bake, which is null when the bake failed or found nothing to store. */
    private record Ready(Object key, @Nullable Baked baked, int generation) {}
    /**
     * glow and occluders are the caller's arrays themselves, read later on the baker thread, which
     * is why of() requires they never change for a key.
     */
    private record Job(float[] glow, float[] occluders,
                       DecoMaterialAtlas.@Nullable EmissionFrames[] emission,
                       int frames, int spriteFrames,
                       @Nullable Identifier sprite) {}

    /**
     * data is an off-heap buffer of rows × WIDTH × 4 floats; whoever takes the Baked from READY
     * must free it, which finish and the stale branch of finishReady both do.
     */
    private record Baked(FloatBuffer data, int rows, float[] min, float cell, int[] dims, int frames,
                         @Nullable Identifier sprite, int[] litBlocks) {}
    /**
     * One thread, so bakes run one at a time in the order they were queued; as a daemon it does
     * not hold the JVM open at exit.
     */
    private static final ExecutorService BAKER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Decocraft halo baker");
                t.setDaemon(true);
                // Bakes are slow; keep them from competing with the game's threads.
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            });
    /**
     * Keys whose bake is in flight, so calls during a bake queue nothing more; READY is the only
     * hand-off between the threads.
     */
    private static final Set<Object> PENDING =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private static final ConcurrentLinkedQueue<Ready> READY =
            new ConcurrentLinkedQueue<>();
    /** Bumped by {@link #clear}; bakes started before it are dropped when they come back. */
    private static int bakeGeneration;

    /** The grid for {@code key}, queuing a bake on first sight. {@code glow} holds eight floats
     *  per cube: centre xyz, area, two values locating its emission, and an oct-encoded direction
     *  (undirected when the first of them is 1.5 or more). The data must not change for the key.
     *  Returns null until the bake has been recorded by {@link #finishReady}. */
    public static @Nullable Volume of(Object key, float[] glow, float[] occluders) {
        Volume known = VOLUMES.get(key);
        // Either a recorded grid, or null while the bake is pending or after it found nothing.
        if (known != null || NONE.containsKey(key) || PENDING.contains(key)) {
            return known;
        }
        // A null job means glow holds no full eight-float cube; the key goes straight to NONE
        // without involving the baker.
        Job job = prepare(glow, occluders);
        if (job == null) {
            NONE.put(key, Boolean.TRUE);
            return null;
        }
        // Captured now, so a clear() between queueing and finishing marks this bake stale.
        int generation = bakeGeneration;
        PENDING.add(key);
        // The thread only computes; READY is drained by the render thread, which records the
        // grid. A bake from before the last clear() carries the old generation and is dropped.
        BAKER.execute(() -> {
            Baked baked = null;
            try {
                baked = compute(job);
            } catch (RuntimeException e) {
                // A failed bake still queues, so its key leaves PENDING.
                Decocraft.LOGGER.error("Baking a model's halo grids failed; it keeps the walk over its bulbs", e);
            }
            READY.add(new Ready(key, baked, generation));
        });
        return null;
    }

    /** Records the grids the baker finished; a bake with nothing to store lands in NONE.
     *  Returns whether any new grid was stored. */
    public static boolean finishReady() {
        boolean any = false;
        Ready ready;
        while ((ready = READY.poll()) != null) {
            // A stale bake's key was already removed from PENDING by clear(); only its buffer
            // needs freeing. A newer bake of the same key carries the current generation and is
            // kept.
            if (ready.generation() != bakeGeneration) {
                if (ready.baked() != null) {
                    MemoryUtil.memFree(ready.baked().data());
                }
                continue;
            }
            PENDING.remove(ready.key());
            // finish frees the buffer in every case and returns null when the texture is full,
            // which sends the key to NONE.
            Volume volume = ready.baked() == null ? null : finish(ready.baked());
            if (volume == null) {
                NONE.put(ready.key(), Boolean.TRUE);
                continue;
            }
            VOLUMES.put(ready.key(), volume);
            any = true;
        }
        return any;
    }

    /** Forgets every grid and frees the texture rows for reuse; bakes in flight are discarded. */
    public static void clear() {
        // The texture itself is kept; with nextRow at 0, later uploads overwrite old rows from the
        // top. READY is not drained here; leftovers are recognised by their generation.
        VOLUMES.clear();
        NONE.clear();
        PENDING.clear();
        bakeGeneration++;
        nextRow = 0;
    }

    /** The render thread's half: looks up each cube's emission frames and picks how many frames
     *  to bake. Returns null when there is nothing to bake at all. */
    private static @Nullable Job prepare(float[] glow, float[] occluders) {
        // Trailing floats that do not make up a whole cube are ignored.
        int n = glow.length / GLOW_FLOATS;
        if (n == 0) {
            return null;
        }
        DecoMaterialAtlas.EmissionFrames[] emission = new DecoMaterialAtlas.EmissionFrames[n];
        int spriteFrames = 1;
        Identifier sprite = null;
        for (int i = 0; i < n; i++) {
            // May be null for a cube; addCube then adds nothing for it.
            emission[i] = DecoMaterialAtlas.emissionFrames(glow[i * GLOW_FLOATS + 4], glow[i * GLOW_FLOATS + 5]);
            // The cube with the longest animation decides the frame count and sprite; on a tie the
            // earlier cube keeps it.
            if (emission[i] != null && emission[i].emissive().length > spriteFrames) {
                spriteFrames = emission[i].emissive().length;
                sprite = emission[i].sprite();
            }
        }
        // Animations longer than MAX_FRAMES are baked as a single frame.
        int frames = spriteFrames <= MAX_FRAMES ? spriteFrames : 1;
        if (frames == 1) {
            sprite = null;
        }
        return new Job(glow, occluders, emission, frames, spriteFrames, sprite);
    }

    /** The bake itself, run on the baker thread. Returns null when nothing is lit or the grid
     *  would not fit in the texture. */
    private static @Nullable Baked compute(Job job) {
        float[] glow = job.glow();
        float[] occluders = job.occluders();
        DecoMaterialAtlas.EmissionFrames[] emission = job.emission();
        int frames = job.frames();
        int spriteFrames = job.spriteFrames();
        Identifier sprite = job.sprite();
        int n = glow.length / GLOW_FLOATS;
        // prepare guarantees at least one cube, so these end finite: each cube's centre plus and
        // minus its reach.
        float[] mn = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] mx = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < n; i++) {
            float r = DecoModelBoxes.cubeReach(glow[i * GLOW_FLOATS + 3]);
            for (int c = 0; c < 3; c++) {
                mn[c] = Math.min(mn[c], glow[i * GLOW_FLOATS + c] - r);
                mx[c] = Math.max(mx[c], glow[i * GLOW_FLOATS + c] + r);
            }
        }
        float cell = 1.0f / CELLS_PER_BLOCK;
        double volumeBlocks = (double) (mx[0] - mn[0]) * (mx[1] - mn[1]) * (mx[2] - mn[2]);
        // The cell budget is split across frames; cells grow when the box would exceed it.
        int maxCells = MAX_CELLS / frames;
        // Example: a 4 × 4 × 4 block box over 4 frames allows 100000 cells, but 1/16 cells would
        // need 262144, so cell becomes cbrt(64 / 100000) ≈ 0.0862. The ceil below then gives 47
        // per axis, 103823 cells, slightly over budget.
        if (volumeBlocks / (cell * cell * cell) > maxCells) {
            cell = (float) Math.cbrt(volumeBlocks / maxCells);
        }
        int[] dims = new int[3];
        for (int c = 0; c < 3; c++) {
            // At least one cell per axis, even for a flat box.
            dims[c] = Math.max(1, (int) Math.ceil((mx[c] - mn[c]) / cell));
        }
        int cells = dims[0] * dims[1] * dims[2];
        // One light and direction field per frame; a single frame over an animation uses each
        // cube's brightest frame.
        float[][] light = new float[frames][cells * 3];
        float[][] from = new float[frames][cells * 3];
        for (int f = 0; f < frames; f++) {
            for (int i = 0; i < n; i++) {
                // -1 asks addCube for each cube's brightest frame; otherwise frame f of the cycle.
                addCube(glow, i, emission[i], frames == 1 && spriteFrames > 1 ? -1 : f, mn, cell, dims,
                        light[f], from[f], occluders);
            }
        }
        // The region kept is everything some frame lights.
        int[] lo = {dims[0], dims[1], dims[2]};
        // lo starts at dims and hi at -1, so after the scan hi[0] < lo[0] exactly when no cell
        // reached MIN_LIGHT.
        int[] hi = {-1, -1, -1};
        for (int f = 0; f < frames; f++) {
            float[] l = light[f];
            for (int z = 0; z < dims[2]; z++) {
                for (int y = 0; y < dims[1]; y++) {
                    // Float offset of the first cell of row (y, z), three floats per cell.
                    int row = dims[0] * (y + dims[1] * z) * 3;
                    for (int x = 0; x < dims[0]; x++) {
                        int k = row + x * 3;
                        if (Math.max(l[k], Math.max(l[k + 1], l[k + 2])) >= MIN_LIGHT) {
                            lo[0] = Math.min(lo[0], x); hi[0] = Math.max(hi[0], x);
                            lo[1] = Math.min(lo[1], y); hi[1] = Math.max(hi[1], y);
                            lo[2] = Math.min(lo[2], z); hi[2] = Math.max(hi[2], z);
                        }
                    }
                }
            }
        }
        if (hi[0] < lo[0]) {
            return null; // nothing in any frame shines
        }
        int[] kept = {hi[0] - lo[0] + 1, hi[1] - lo[1] + 1, hi[2] - lo[2] + 1};
        int keptCells = kept[0] * kept[1] * kept[2];
        // Rounded up to whole rows; e.g. 100000 kept cells in one frame need 49 rows, since 48
        // rows hold only 98304.
        int rows = (int) (((long) keptCells * frames + WIDTH - 1) / WIDTH);
        // A single bake larger than the whole texture can never be uploaded.
        if (rows > HEIGHT) {
            return null;
        }
        // Zeroed allocation, so the unused tail of the last row stays black.
        FloatBuffer out = MemoryUtil.memCallocFloat(rows * WIDTH * 4);
        for (int f = 0; f < frames; f++) {
            // Frame f starts keptCells × 4 floats in.
            int o = f * keptCells * 4;
            for (int z = 0; z < kept[2]; z++) {
                for (int y = 0; y < kept[1]; y++) {
                    for (int x = 0; x < kept[0]; x++) {
                        int k = (x + lo[0] + dims[0] * (y + lo[1] + dims[1] * (z + lo[2]))) * 3;
                        // Inside the kept box, cells below half of MIN_LIGHT are stored black; the
                        // fourth float is written for every cell.
                        boolean lit = Math.max(light[f][k], Math.max(light[f][k + 1], light[f][k + 2]))
                                >= MIN_LIGHT / 2;
                        out.put(o, lit ? light[f][k] : 0);
                        out.put(o + 1, lit ? light[f][k + 1] : 0);
                        out.put(o + 2, lit ? light[f][k + 2] : 0);
                        // The cell's luminance, with the weights addCube uses, is the total
                        // against which direction() measures how well the incoming directions
                        // agree.
                        out.put(o + 3, direction(from[f][k], from[f][k + 1], from[f][k + 2],
                                0.2126f * light[f][k] + 0.7152f * light[f][k + 1] + 0.0722f * light[f][k + 2]));
                        o += 4;
                    }
                }
            }
        }
        // Lower corner of the kept box, so the Volume's origin matches its first stored cell.
        float[] vmin = {mn[0] + lo[0] * cell, mn[1] + lo[1] * cell, mn[2] + lo[2] * cell};
        // Which blocks the light reaches, in any frame: each lit cell's extent in block space,
        // using the same threshold as the grid.
        LinkedHashSet<Long> blocks = new LinkedHashSet<>();
        for (int f = 0; f < frames; f++) {
            for (int z = 0; z < kept[2]; z++) {
                for (int y = 0; y < kept[1]; y++) {
                    for (int x = 0; x < kept[0]; x++) {
                        int k = (x + lo[0] + dims[0] * (y + lo[1] + dims[1] * (z + lo[2]))) * 3;
                        if (Math.max(light[f][k], Math.max(light[f][k + 1], light[f][k + 2]))
                                < MIN_LIGHT / 2) {
                            continue;
                        }
                        // Each lit cell adds every block its extent touches, edges included. For
                        // example, a cell spanning x 0.9375 to 1.0 yields bx0 = 0 and bx1 = 1.
                        int bx0 = (int) Math.floor(vmin[0] + x * cell);
                        int bx1 = (int) Math.floor(vmin[0] + (x + 1) * cell);
                        int by0 = (int) Math.floor(vmin[1] + y * cell);
                        int by1 = (int) Math.floor(vmin[1] + (y + 1) * cell);
                        int bz0 = (int) Math.floor(vmin[2] + z * cell);
                        int bz1 = (int) Math.floor(vmin[2] + (z + 1) * cell);
                        for (int bz = bz0; bz <= bz1; bz++) {
                            for (int by = by0; by <= by1; by++) {
                                for (int bx = bx0; bx <= bx1; bx++) {
                                    // Each coordinate is offset by 512 into its own 20-bit field
                                    // (x at bit 40, y at 20, z at 0). The LinkedHashSet drops
                                    // duplicates across cells and frames while keeping
                                    // first-reached order.
                                    blocks.add(((long) (bx + 512) << 40) | ((long) (by + 512) << 20) | (bz + 512));
                                }
                            }
                        }
                    }
                }
            }
        }
        int[] litBlocks = new int[blocks.size() * 3];
        int b = 0;
        for (long packed : blocks) {
            // x sits alone in the top bits, so a shift suffices; y and z are masked to their 20
            // bits before the offset is removed.
            litBlocks[b++] = (int) (packed >> 40) - 512;
            litBlocks[b++] = (int) ((packed >> 20) & 0xFFFFF) - 512;
            litBlocks[b++] = (int) (packed & 0xFFFFF) - 512;
        }
        return new Baked(out, rows, vmin, cell, kept, frames, sprite, litBlocks);
    }

    /** The render thread's half: uploads a bake into the next free rows and frees its buffer.
     *  Returns null when the texture has no room left. */
    private static @Nullable Volume finish(Baked baked) {
        try {
            // Out of room: nothing is uploaded, yet the finally below still frees the buffer.
            if (nextRow + baked.rows() > HEIGHT) {
                return null;
            }
            upload(baked.data(), nextRow, baked.rows());
            Volume volume = new Volume(baked.min(), baked.cell(), baked.dims(), baked.frames(),
                    baked.sprite(), nextRow * WIDTH, baked.litBlocks());
            nextRow += baked.rows();
            return volume;
        } finally {
            MemoryUtil.memFree(baked.data());
        }
    }

    /** A summary of the baked grids and their sizes, for debugging. */
    static String stats() {
        // Each grid reads like " 12x8x10x4@16/30blocks": dims, frames, cells per block, blocks
        // lit.
        StringBuilder sizes = new StringBuilder();
        for (Volume v : VOLUMES.values()) {
            sizes.append(' ').append(v.dims()[0]).append('x').append(v.dims()[1]).append('x')
                    .append(v.dims()[2]).append('x').append(v.frames())
                    .append('@').append(Math.round(1 / v.cell())).append('/')
                    .append(v.litBlocks().length / 3).append("blocks");
        }
        return VOLUMES.size() + " baked halo grids (" + NONE.size() + " models without), "
                + nextRow + " of " + HEIGHT + " rows:" + sizes;
    }

    /**
     * Adds one cube's light to a frame's grid: colour into {@code light}, and the
     * luminance-weighted direction toward the cube into {@code from}. A directed cube lights only
     * a cone; cells behind a wall get nothing.
     */
    private static void addCube(float[] glow, int i, DecoMaterialAtlas.@Nullable EmissionFrames emission, int frame,
                                float[] mn, float cell, int[] dims, float[] light, float[] from,
                                float[] occluders) {
        // With no emission data, the cube adds nothing to any frame.
        if (emission == null) {
            return;
        }
        // frame >= 0 lights that frame of the cycle; frame < 0 lights the brightest one.
        int count = emission.emissive().length;
        int f = frame;
        if (f < 0) {
            f = 0;
            // Picks the brightest frame; ties keep the earliest.
            for (int k = 1; k < count; k++) {
                if (emission.emissive()[k] > emission.emissive()[f]) {
                    f = k;
                }
            }
        }
        // Wraps the grid's frame into this cube's own cycle, so shorter cycles repeat.
        f = Math.floorMod(f, count);
        float emissive = emission.emissive()[f] / 255f;
        // Emission is stored as 0 to 255; a cube too dim to light even a stored cell is skipped.
        if (emissive <= MIN_LIGHT / 2) {
            return;
        }
        int argb = emission.albedo()[f];
        // A 2.2 power approximates the sRGB curve to get linear colour.
        float r = (float) Math.pow(((argb >> 16) & 0xFF) / 255.0, 2.2);
        float g = (float) Math.pow(((argb >> 8) & 0xFF) / 255.0, 2.2);
        float b = (float) Math.pow((argb & 0xFF) / 255.0, 2.2);
        // Normalise the linear colour to its brightest channel and scale it by the emission;
        // the floor keeps a black colour from dividing by zero.
        float peak = Math.max(Math.max(r, g), Math.max(b, 0.001f));
        r = r / peak * emissive;
        g = g / peak * emissive;
        b = b / peak * emissive;
        // Luminance of the light the cube adds; it weights its direction in from and matches the
        // total passed to direction().
        float weight = 0.2126f * r + 0.7152f * g + 0.0722f * b;
        int o = i * GLOW_FLOATS;
        float cx = glow[o];
        float cy = glow[o + 1];
        float cz = glow[o + 2];
        float area = glow[o + 3];
        float reach = DecoModelBoxes.cubeReach(area);
        float sharpness = haloSharpness(area);
        float r2 = reach * reach;
        // Values below 1.5 carry an octahedral direction; otherwise the default (0, 0, 1) is never
        // used.
        boolean directed = glow[o + 6] < 1.5f;
        float sx = 0;
        float sy = 0;
        float sz = 1;
        if (directed) {
            // Decode the oct-encoded spot direction.
            float ox = glow[o + 6] * 2 - 1;
            float oy = glow[o + 7] * 2 - 1;
            sx = ox;
            sy = oy;
            sz = 1 - Math.abs(ox) - Math.abs(oy);
            float t = Math.max(0, Math.min(1, -sz));
            sx += sx >= 0 ? -t : t;
            sy += sy >= 0 ? -t : t;
            float len = (float) Math.sqrt(sx * sx + sy * sy + sz * sz);
            sx /= len;
            sy /= len;
            sz /= len;
        }
        // Occluder boxes near the cube that can shadow cells.
        float[] walls = walls(occluders, cx, cy, cz, reach);
        // Only cells within the cube's reach box are visited, clamped to the grid.
        int x0 = Math.max(0, (int) Math.floor((cx - reach - mn[0]) / cell));
        int x1 = Math.min(dims[0] - 1, (int) Math.floor((cx + reach - mn[0]) / cell));
        int y0 = Math.max(0, (int) Math.floor((cy - reach - mn[1]) / cell));
        int y1 = Math.min(dims[1] - 1, (int) Math.floor((cy + reach - mn[1]) / cell));
        int z0 = Math.max(0, (int) Math.floor((cz - reach - mn[2]) / cell));
        int z1 = Math.min(dims[2] - 1, (int) Math.floor((cz + reach - mn[2]) / cell));
        for (int z = z0; z <= z1; z++) {
            float dz = cz - (mn[2] + (z + 0.5f) * cell);
            for (int y = y0; y <= y1; y++) {
                float dy = cy - (mn[1] + (y + 0.5f) * cell);
                for (int x = x0; x <= x1; x++) {
                    float dx = cx - (mn[0] + (x + 0.5f) * cell);
                    // The floor keeps the inverse square root finite in the cell that holds the
                    // centre.
                    float d2 = Math.max(dx * dx + dy * dy + dz * dz, 1e-4f);
                    if (d2 >= r2) {
                        continue;
                    }
                    // Example: with sharpness 1 and a cell where d² equals the area and a quarter
                    // of r², window is 0.75 and share 0.5, so falloff is 0.5625 × 0.5 ≈ 0.28.
                    float window = 1 - d2 / r2;
                    float share = area / (d2 + area);
                    float falloff = window * window * (float) Math.pow(share, sharpness);
                    if (falloff < 2e-4f) {
                        continue;
                    }
                    float inv = (float) (1 / Math.sqrt(d2));
                    float lx = dx * inv;
                    float ly = dy * inv;
                    float lz = dz * inv;
                    if (directed) {
                        // With c the cosine between the spot direction and the cube-to-cell
                        // direction, s = (c + 0.8) / 0.4 clamped. Cells up to c = -0.4 get full
                        // light, those behind at c ≤ -0.8 none, smoothstepped between.
                        float s = Math.max(0, Math.min(1, (-(sx * lx + sy * ly + sz * lz) + 0.8f) / 0.4f));
                        falloff *= s * s * (3 - 2 * s);
                        if (falloff < 2e-4f) {
                            continue;
                        }
                    }
                    // The shadow test runs last, after the cheaper checks have rejected what they
                    // can.
                    if (walls.length > 0 && blocked(walls,
                            mn[0] + (x + 0.5f) * cell, mn[1] + (y + 0.5f) * cell,
                            mn[2] + (z + 0.5f) * cell, cx, cy, cz)) {
                        continue;
                    }
                    int k = (x + dims[0] * (y + dims[1] * z)) * 3;
                    light[k] += r * falloff;
                    light[k + 1] += g * falloff;
                    light[k + 2] += b * falloff;
                    // from sums unit vectors toward the cube weighted by luminance, so its length
                    // equals the cell's luminance only when all cubes lie the same way.
                    float w = weight * falloff;
                    from[k] += lx * w;
                    from[k + 1] += ly * w;
                    from[k + 2] += lz * w;
                }
            }
        }
    }

    /** The falloff exponent for a light of the given area: smaller lights fall off more sharply. */
    static float haloSharpness(float area) {
        // Example: area 0.012 or less gives 2, area 0.031 gives 1.5, and area 0.05 or more gives
        // 1.
        return 1 + Math.max(0, Math.min(1, (0.05f - area) / 0.038f));
    }

    /** Most occluder boxes kept per light. */
    private static final int MAX_WALLS = 32;

    /** The occluder boxes that can shadow a light, flattened to six floats each. */
    private static float[] walls(float[] occluders, float cx, float cy, float cz, float reach) {
        List<float[]> found = new ArrayList<>();
        // Boxes are min xyz then max xyz; a trailing partial box is ignored.
        for (int o = 0; o + 6 <= occluders.length; o += 6) {
            float x0 = occluders[o], y0 = occluders[o + 1], z0 = occluders[o + 2];
            float x1 = occluders[o + 3], y1 = occluders[o + 4], z1 = occluders[o + 5];
            if (x1 < cx - reach || x0 > cx + reach || y1 < cy - reach || y0 > cy + reach
                    || z1 < cz - reach || z0 > cz + reach) {
                continue; // out of the light's reach
            }
            if (cx >= x0 && cx <= x1 && cy >= y0 && cy <= y1 && cz >= z0 && cz <= z1) {
                continue; // the box holding the light casts no shadow on it
            }
            float[] side = {x1 - x0, y1 - y0, z1 - z0};
            Arrays.sort(side);
            // Sorted ascending, side[1] is the middle extent: both longer sides must reach a
            // quarter block, and the shortest must reach 0.02.
            if (side[1] < 0.25f) {
                continue; // too narrow to be a panel
            }
            if (side[0] < 0.02f) {
                continue; // too thin
            }
            // Shrink the box slightly so cells on its surface are not blocked.
            float e = 0.002f;
            found.add(new float[]{x0 + e, y0 + e, z0 + e, x1 - e, y1 - e, z1 - e});
        }
        if (found.size() > MAX_WALLS) {
            // Keep the boxes with the largest faces.
            found.sort(Comparator.comparingDouble(w -> -largestSide(w)));
            found = found.subList(0, MAX_WALLS);
        }
        float[] out = new float[found.size() * 6];
        for (int i = 0; i < found.size(); i++) {
            System.arraycopy(found.get(i), 0, out, i * 6, 6);
        }
        return out;
    }

    /** Area of the box's largest face. */
    private static double largestSide(float[] w) {
        double dx = w[3] - w[0], dy = w[4] - w[1], dz = w[5] - w[2];
        return Math.max(dx * dy, Math.max(dy * dz, dx * dz));
    }

    /** Whether the segment from a point to the light crosses any wall box (slab test). */
    private static boolean blocked(float[] walls, float px, float py, float pz, float cx, float cy, float cz) {
        // The segment is p + t(d) for t from 0 to 1, so boxes beyond the light or behind the point
        // never block.
        float dx = cx - px;
        float dy = cy - py;
        float dz = cz - pz;
        for (int o = 0; o < walls.length; o += 6) {
            float t0 = 0;
            float t1 = 1;
            boolean miss = false;
            for (int a = 0; a < 3 && !miss; a++) {
                float p = a == 0 ? px : a == 1 ? py : pz;
                float d = a == 0 ? dx : a == 1 ? dy : dz;
                float lo = walls[o + a];
                float hi = walls[o + 3 + a];
                // Parallel to this axis: the segment misses unless the point already lies inside
                // the slab.
                if (Math.abs(d) < 1e-7f) {
                    miss = p < lo || p > hi;
                } else {
                    float ta = (lo - p) / d;
                    float tb = (hi - p) / d;
                    if (ta > tb) {
                        float s = ta;
                        ta = tb;
                        tb = s;
                    }
                    t0 = Math.max(t0, ta);
                    t1 = Math.min(t1, tb);
                    // Each axis narrows the shared interval; once it empties, this box misses and
                    // the next is tried.
                    miss = t0 > t1;
                }
            }
            if (!miss) {
                return true;
            }
        }
        return false;
    }

    /** Packs the mean light direction (octahedral, 5 bits per axis) and how concentrated it is
     *  (a level from 0 to 3) into one float, offset by -2048. */
    private static float direction(float x, float y, float z, float total) {
        // Example: a direction of (0, 0, 1) whose length equals total gives level 3 and qx = qy =
        // 16, so 16 + 512 + 3072 - 2048 = 1552.
        float l1 = Math.abs(x) + Math.abs(y) + Math.abs(z);
        if (l1 < 1e-6f || total <= 1e-9f) {
            return -WIDTH; // level 0, no direction
        }
        // Ratio of the summed vector's length to the luminance it came from: 1 when all light
        // arrives from one way, near 0 when it cancels.
        float spread = Math.min(1, (float) Math.sqrt(x * x + y * y + z * z) / total);
        int level = Math.max(0, Math.min(3, Math.round(spread * 3)));
        x /= l1;
        y /= l1;
        z /= l1;
        float ex = x;
        float ey = y;
        // Lower-hemisphere directions are folded over the diagonals so one square covers the whole
        // sphere.
        if (z < 0) {
            ex = (1 - Math.abs(y)) * (x >= 0 ? 1 : -1);
            ey = (1 - Math.abs(x)) * (y >= 0 ? 1 : -1);
        }
        int qx = Math.max(0, Math.min(31, Math.round((ex * 0.5f + 0.5f) * 31)));
        int qy = Math.max(0, Math.min(31, Math.round((ey * 0.5f + 0.5f) * 31)));
        // The result lies between -2048 and 2047, integers a half float holds exactly.
        return qx + qy * 32 + level * 1024 - WIDTH;
    }

    private static void upload(FloatBuffer data, int row, int rows) {
        // Created on the first upload; close() drops it and the next upload makes a new one.
        if (texture == null) {
            texture = DecoDataTexture.create("Decocraft halo grids", GpuFormat.RGBA16_FLOAT, WIDTH, HEIGHT);
        }
        // The texture stores half floats.
        int n = rows * WIDTH * 4;
        ShortBuffer half = MemoryUtil.memAllocShort(n);
        try {
            for (int i = 0; i < n; i++) {
                // Absolute get and put, so neither buffer's position moves.
                half.put(i, Float.floatToFloat16(data.get(i)));
            }
            texture.uploadAt(half, row, rows);
        } finally {
            MemoryUtil.memFree(half);
        }
    }

    public static @Nullable GpuTextureView view() {
        return texture == null ? null : texture.view();
    }

    /**
     * Closing also clears, so every grid that pointed into the old texture is forgotten with it.
     */
    public static void close() {
        if (texture != null) {
            texture.close();
            texture = null;
        }
        clear();
    }
}
