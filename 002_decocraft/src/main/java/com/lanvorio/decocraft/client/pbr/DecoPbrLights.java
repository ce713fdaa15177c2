/*
 * Keeps a short, nearest-first list of light-emitting blocks around the camera and packs it into a
 * fixed-size GPU uniform buffer every frame. tick rescans the loaded chunk sections every few
 * ticks, and onBlockChanged patches the list between scans; both fill the shared FOUND list
 * through glowCentre, colorOf and tintOf. uploadFrame then moves Deco lights to their current glow
 * boxes, writes six vec4 arrays and hands the bytes to a cached upload. writeHaloMasks reads the
 * same list to build a per-cell bitmask grid. The buffer is created on the first upload and
 * released by close, which also empties the list.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecoFootprint;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.blocks.RecordPlayerBlock;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BlockbenchBakery;
import com.lanvorio.decocraft.models.bbmodel.BlockbenchLoader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Close-range light for materials: which lights are near the camera right now,
 * uploaded to one uniform buffer the shader reads.
 */
@Environment(EnvType.CLIENT)
public final class DecoPbrLights {

    /**
     * Everything is static, so the class is never instantiated.
     */
    private DecoPbrLights() {}

    /** Writes each light slot's bit into the halo mask grid; skipped when nothing changed. */
    static void writeHaloMasks() {
        // Each slot gets one bit of an int cell mask, so only the first MAX list entries take
        // part. Slot i is the same FOUND index that uploadFrame writes into slot i.
        int n = Math.min(FOUND.size(), MAX);
        BlockPos origin = DecoModelBoxes.gridOrigin();
        // The grid origin and generation are part of the cache key, so a moved or rebuilt grid
        // forces a rebuild even when the lights are unchanged.
        int generation = DecoModelBoxes.gridGeneration();
        var volumes = MASK_VOLUMES;
        // most frames change nothing (camera still, light steady), so compare first
        // and only clear/rebuild the mask grid on a real change
        boolean same = n == maskKeyLights && origin.equals(maskOrigin)
                && generation == maskGeneration;
        for (int i = 0; i < n; i++) {
            Light l = FOUND.get(i);
            // Volumes are compared by reference in the check below, so a newly returned volume
            // object counts as a change even if its contents are equal.
            volumes[i] = l.deco ? DecoModelBoxes.haloVolume(l.pos) : null;
            // maskKey stores each slot's position at index 2i and its volume at index 2i+1.
            same = same && l.pos.equals(maskKey[i * 2])
                    && volumes[i] == maskKey[i * 2 + 1];
        }
        if (same) return;
        // The key is stored before the rebuild, so the next call with identical inputs returns
        // early.
        maskKeyLights = n; maskOrigin = origin; maskGeneration = generation;
        // Clearing first leaves no stale entries past n when the list has shrunk.
        Arrays.fill(maskKey, null);
        for (int i = 0; i < n; i++) {
            maskKey[i * 2] = FOUND.get(i).pos;
            maskKey[i * 2 + 1] = volumes[i];
        }
        // 33 x 17 x 33 cells around the grid origin
        int[] masks = new int[DecoModelBoxes.GRID_X * DecoModelBoxes.GRID_Z * DecoModelBoxes.GRID_Y];
        for (int i = 0; i < n; i++) {
            if (volumes[i] == null) continue;
            BlockPos p = FOUND.get(i).pos;
            // litBlocks is read as x,y,z triples of offsets from the light's block, hence the step
            // of three.
            int[] lit = volumes[i].litBlocks();
            for (int k = 0; k < lit.length; k += 3) {
                int x = p.getX() + lit[k] - origin.getX();
                int y = p.getY() + lit[k + 1] - origin.getY();
                int z = p.getZ() + lit[k + 2] - origin.getZ();
                // only in-grid cells carry the bit
                if (x < 0 || y < 0 || z < 0 || x >= DecoModelBoxes.GRID_X || y >= DecoModelBoxes.GRID_Y
                        || z >= DecoModelBoxes.GRID_Z) continue;
                // Cells are laid out with x fastest, then z, then y. For example, cell (2,1,3) is
                // at index 2 + 33*(3 + 33*1) = 1190. Several lights can OR their bits into the
                // same cell.
                masks[x + DecoModelBoxes.GRID_X * (z + DecoModelBoxes.GRID_Z * y)] |= 1 << i;
            }
        }
        // A fresh array is handed over on every rebuild.
        DecoModelBoxes.putHaloMasks(masks);
    }

    /**
     * This also bounds the slot bits used in the int masks, since 16 bits fit easily.
     */
    public static final int MAX = 16;
    /** vec4 pos+level[16] + vec4 rgb+soft[16] + vec4 centre+kind[16]
     *  + vec4 tint+flags[16] + vec4 volumeOrigin+cell[16] + vec4 volumeDims+first[16]
     *  = 6 * 256 = 1536. */
    public static final int UBO_BYTES = MAX * 6 * 16;

    /** The light uniform buffer; null until the first upload or after close(). */
    public static @Nullable GpuBuffer ubo() { return ubo; }

    /** Lights uploaded into the current UBO. */
    public static int count() { return uploadedCount; }

    /** Debug value packed into slot 0's flag word. */
    static float debugSkip;

    /** Lights in the last upload that had a baked halo volume. */
    private static int bakedLights;
    /** Cache key for the slot-local halo masks: each slot's position and volume. */
    private static final Object[] maskKey = new Object[MAX * 2];
    /**
     * Starting at -1 means the first call never matches, because n is never negative.
     */
    private static int maskKeyLights = -1;
    /**
     * Starts null, so origin.equals(maskOrigin) is false on the first call.
     */
    private static BlockPos maskOrigin;
    private static int maskGeneration;
    /** Per-slot halo volumes used while building the masks. */
    private static final DecoHaloVolumes.Volume[] MASK_VOLUMES = new DecoHaloVolumes.Volume[MAX];

    /** e.g. "16 lights, 9 with a baked grid". */
    static String stats() {
        // Both counts come from the last uploadFrame call.
        return uploadedCount + " lights, " + bakedLights + " with a baked grid";
    }

    /** Vanilla emitters and their light colors, keyed by block registry path. */
    private static final Map<String, Integer> VANILLA = Map.ofEntries(
            Map.entry("soul_torch", 0x6FB9FF), Map.entry("soul_wall_torch", 0x6FB9FF),
            Map.entry("soul_lantern", 0x6FB9FF), Map.entry("soul_campfire", 0x6FB9FF),
            Map.entry("soul_fire", 0x6FB9FF), Map.entry("redstone_torch", 0xFF6A4A),
            Map.entry("redstone_wall_torch", 0xFF6A4A), Map.entry("redstone_lamp", 0xFFB48C),
            Map.entry("sea_lantern", 0xD8F6FF), Map.entry("end_rod", 0xF2F2FF),
            Map.entry("beacon", 0xFFFFFF), Map.entry("amethyst_cluster", 0xC29BFF),
            Map.entry("large_amethyst_bud", 0xC29BFF), Map.entry("lava", 0xFF8A2A),
            Map.entry("magma_block", 0xFF6A2A), Map.entry("fire", 0xFFA040),
            Map.entry("glow_lichen", 0xB8E8C0), Map.entry("verdant_froglight", 0xC8FFD0),
            Map.entry("pearlescent_froglight", 0xF4D8FF),
            Map.entry("copper_bulb", 0xFFC98C), Map.entry("exposed_copper_bulb", 0xFFC98C),
            Map.entry("weathered_copper_bulb", 0xFFC98C), Map.entry("oxidized_copper_bulb", 0xFFC98C));

    /**
     * This fallback serves both Deco blocks without an authored emissive color and vanilla
     * emitters missing from the table.
     */
    private static final int WARM = 0xEFE39D; // unlisted light emitters: reading warm
    /** One candidate. [x,y,z] is the glow-weighted light position; [bx,by,bz] is the
     *  centre of the emissive box and [hx,hy,hz] its half-extents (a plain block uses
     *  its centre with zero extents). Distance-sorting is by [x,y,z]. */
    private record Light(BlockPos pos, double x, double y, double z,
                 double bx, double by, double bz, double hx, double hy, double hz,
                 int level, int color, int tint, boolean deco) {}
    /**
     * Holds at most MAX entries, sorted by squared distance from the camera at the time of the
     * last sort. It is replaced wholesale by scan, edited in place by onBlockChanged, and has its
     * positions refreshed by uploadFrame.
     */
    private static final List<Light> FOUND = new ArrayList<>();
    /**
     * Starts at 0, so the very first tick decrements it to -1 and runs a scan.
     */
    private static int scanCooldown;
    /**
     * Read back by count() and stats().
     */
    private static int uploadedCount;
    private static @Nullable GpuBuffer ubo;
    /**
     * A direct buffer that is reused for every upload; it exists exactly when ubo does.
     */
    private static ByteBuffer scratch;

    /** Incremental update: re-evaluate only the block that changed instead of the
     *  whole scan window. Changes farther than 24 blocks are dropped - the periodic
     *  full scan adds them if they're actually near. */
    public static void onBlockChanged(BlockPos pos, BlockState previous, BlockState state) {
        // Only skips changes where neither the old nor the new state emits light. Removing an
        // emitter still passes, so its entry is dropped.
        if (previous.getLightEmission() <= 0 && state.getLightEmission() <= 0) return;
        ClientLevel level = Minecraft.getInstance().level;
        // This is the same gate tick uses; while it is closed, tick keeps the list empty.
        if (level == null || !Config.pbrEnabled
                || (Config.pbrLampSpecular <= 0 && Config.pbrGlowBounce <= 0)) return;
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // Compares against the squared distance from the block centre, 24*24 = 576.
        if (pos.distToCenterSqr(camera) > 24.0 * 24.0) return;
        // The old entry for this position is dropped first, so a changed emitter never appears
        // twice and a removed one disappears.
        FOUND.removeIf(l -> l.pos.equals(pos));
        int emission = state.getLightEmission();
        if (emission > 0) {
            double[] at = glowCentre(level, pos, state);
            // A Deco block without emissive geometry ends up with no entry, because its old entry
            // was already removed.
            if (at == null) return;
            FOUND.add(new Light(pos.immutable(), pos.getX() + at[0], pos.getY() + at[1], pos.getZ() + at[2],
                    pos.getX() + at[3], pos.getY() + at[4], pos.getZ() + at[5], at[6], at[7], at[8],
                    emission, colorOf(state), tintOf(state), decorefOf(state.getBlock()) != null));
            // Re-sorts the whole list for the current camera and trims it to MAX. A far addition
            // can be trimmed straight away.
            FOUND.sort(Comparator.comparingDouble(l -> distanceSq(l, camera)));
            while (FOUND.size() > MAX) FOUND.remove(FOUND.size() - 1);
        }
    }

    /** Force a full rescan on the next tick. */
    static void rescanSoon() { scanCooldown = 0; }

    /** Scan window half-extents and the rescan interval in ticks; ticks in between
     *  reuse the last list. */
    private static final int SCAN_XZ = 16, SCAN_Y = 8, SCAN_INTERVAL = 8;

    public static void tick(ClientLevel level) {
        // When PBR lighting is off, the list is emptied so uploadFrame writes zero lights.
        if (!Config.pbrEnabled || (Config.pbrLampSpecular <= 0 && Config.pbrGlowBounce <= 0)) {
            FOUND.clear();
            return;
        }
        // With the pre-decrement and SCAN_INTERVAL 8, a scan runs on every eighth tick. rescanSoon
        // sets the counter to 0, so the next tick reaches -1 and scans.
        if (--scanCooldown > 0) return;
        scanCooldown = SCAN_INTERVAL;
        scan(level);
    }

    private static void scan(ClientLevel level) {
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // The window spans ±16 blocks in x and z and ±8 in y around this block: 33 x 17 x 33
        // blocks.
        BlockPos origin = BlockPos.containing(camera);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        List<Light> found = new ArrayList<>();
        // walk the loaded chunk sections directly: unloaded chunks and sections that
        // are empty or hold no emitter are skipped in one test
        int minX = origin.getX() - SCAN_XZ, maxX = origin.getX() + SCAN_XZ;
        int minY = origin.getY() - SCAN_Y, maxY = origin.getY() + SCAN_Y;
        int minZ = origin.getZ() - SCAN_XZ, maxZ = origin.getZ() + SCAN_XZ;
        // Shifting right by 4 turns block coordinates into section coordinates and floors negative
        // values. For example, -1 >> 4 = -1, which is the section covering -16..-1.
        for (int sx = minX >> 4; sx <= maxX >> 4; sx++)
        for (int sz = minZ >> 4; sz <= maxZ >> 4; sz++) {
            // Passing false means chunks are not loaded for the scan; a null result is skipped.
            LevelChunk chunk = level.getChunkSource().getChunk(sx, sz, false);
            if (chunk == null) continue;
            for (int sy = minY >> 4; sy <= maxY >> 4; sy++) {
                int index = level.getSectionIndexFromSectionY(sy);
                // Section Y values outside the world's height give an index outside the array and
                // are skipped.
                if (index < 0 || index >= chunk.getSections().length) continue;
                LevelChunkSection section = chunk.getSections()[index];
                // The palette test rejects a section cheaply before any per-block reads.
                if (section == null || section.hasOnlyAir()
                        || !section.maybeHas(b -> b.getLightEmission() > 0)) continue;
                // The loops cover only the overlap of the window and this section. For example,
                // with minX = -20 and sx = -2, the section covers -32..-17, so x runs from -20 to
                // -17.
                for (int y = Math.max(minY, sy << 4); y <= Math.min(maxY, (sy << 4) + 15); y++)
                for (int z = Math.max(minZ, sz << 4); z <= Math.min(maxZ, (sz << 4) + 15); z++)
                for (int x = Math.max(minX, sx << 4); x <= Math.min(maxX, (sx << 4) + 15); x++) {
                    // Masking with 15 gives the in-section coordinate, which is also correct for
                    // negative coordinates.
                    BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                    int emission = state.getLightEmission();
                    if (emission <= 0) continue;
                    // The mutable position is reused across iterations; each record stores an
                    // immutable copy.
                    pos.set(x, y, z);
                    double[] at = glowCentre(level, pos, state);
                    if (at == null) continue;
                    found.add(new Light(pos.immutable(),
                            pos.getX() + at[0], pos.getY() + at[1], pos.getZ() + at[2],
                            pos.getX() + at[3], pos.getY() + at[4], pos.getZ() + at[5],
                            at[6], at[7], at[8], emission, colorOf(state), tintOf(state),
                            decorefOf(state.getBlock()) != null));
                }
            }
        }
        // Keeps the MAX nearest by glow-weighted position and replaces FOUND in one step.
        found.sort(Comparator.comparingDouble(l -> distanceSq(l, camera)));
        FOUND.clear();
        FOUND.addAll(found.subList(0, Math.min(MAX, found.size())));
    }

    /**
     * Squared distance gives the same order as true distance without a square root.
     */
    private static double distanceSq(Light l, Vec3 c) {
        double dx = l.x - c.x, dy = l.y - c.y, dz = l.z - c.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The block centre with zero half-extents, in glowCentre's {x,y,z, bx,by,bz, hx,hy,hz} layout.
     * The same shared array is returned for every plain emitter.
     */
    private static final double[] BLOCK_CENTRE = {0.5, 0.5, 0.5, 0.5, 0.5, 0.5, 0, 0, 0};
    // north-facing glow centre and bounds per block, cleared when the material atlas changes
    private static final Map<Block, double[]> GLOW_CENTRES = new HashMap<>();
    /**
     * -1 makes the first glowCentre call clear the cache and store the real key.
     */
    private static int glowGeneration = -1;
    /** {x,y,z, bx,by,bz, hx,hy,hz} relative to the block, rotated to the block's yaw.
     *  null = skip this light: a Deco block without resolved emissive geometry. */
    private static @Nullable double[] glowCentre(ClientLevel level, BlockPos pos, BlockState state) {
        // the key changes with the atlas generation and the materials version
        int glowKey = DecoMaterialAtlas.generation() * 0x10000
                + DecoMaterialAtlas.materialsVersion();
        // The generation is scaled by 65536 and added to the version; for example, generation 3
        // and version 5 give 196613. Any change to this key empties the cache.
        if (glowGeneration != glowKey) { GLOW_CENTRES.clear(); glowGeneration = glowKey; }
        // Empty results are cached too, so blocks without emissive data are not re-measured until
        // the key changes.
        double[] north = GLOW_CENTRES.computeIfAbsent(state.getBlock(), DecoPbrLights::modelGlowCentre);
        if (north.length == 0) {
            var block = state.getBlock();
            // Deco blocks without emissive geometry are skipped instead of being
            // lit from the block centre
            boolean ours = block instanceof DecocraftBlock
                    || block instanceof DecoAnimatedBlock
                    || block instanceof RecordPlayerBlock;
            return ours ? null : BLOCK_CENTRE;
        }
        // The sub-rotation read at this position adds to the state's facing.
        float yaw = DecoFootprint.yaw(
                state, DecoFootprint.subRotation(level, pos));
        // rotate the north-facing offsets and box around the block centre
        double rad = Math.toRadians(yaw - 180.0F), cos = Math.cos(rad), sin = Math.sin(rad);
        // The cached array holds {centre xyz, min xyz, max xyz} in north-facing block space. It is
        // rotated about the vertical axis through (0.5, 0.5). At yaw 180 the angle is 0 and
        // nothing moves; at yaw 270, cos is 0 and sin is 1, so x' = -z and z' = x.
        double x = north[0] - 0.5, z = north[2] - 0.5;
        // The box centre comes from the midpoint of min and max, taken relative to 0.5 so it
        // rotates about the block centre.
        double cx = (north[3] + north[6]) * 0.5 - 0.5, cz = (north[5] + north[8]) * 0.5 - 0.5;
        // Half-extents in x and z before rotation.
        double ex = (north[6] - north[3]) * 0.5, ez = (north[8] - north[5]) * 0.5;
        // |ex·cos| + |ez·sin| is the half-width of the rotated box's axis-aligned bounds. At 90°
        // the x and z extents swap; at 45° each becomes about 0.707·(ex + ez). The y values are
        // not rotated.
        return new double[]{x * cos - z * sin + 0.5, north[1], x * sin + z * cos + 0.5,
                cx * cos - cz * sin + 0.5, (north[4] + north[7]) * 0.5, cx * sin + cz * cos + 0.5,
                Math.abs(ex * cos) + Math.abs(ez * sin), (north[7] - north[4]) * 0.5,
                Math.abs(ex * sin) + Math.abs(ez * cos)};
    }

    /**
     * {centreX, centreY, centreZ, minX..maxZ}: the glow-weighted centre and bounds of
     * the model elements whose faces sample emissive texels of the material, each
     * element weighted by its summed emission. Empty when there are none.
     */
    private static double[] modelGlowCentre(Block block) {
        JsonContainer.Entry meta;
        BBModel model;
        if (block instanceof DecocraftBlock deco) {
            meta = deco.meta; model = deco.model;
        } else if (block instanceof DecoAnimatedBlock animated) {
            meta = animated.meta; model = animated.model;
        } else return new double[0];
        // Any missing model part or a non-positive resolution yields the empty result, which is
        // cached as "no glow".
        if (meta == null || meta.material == null || model == null || model.elements == null
                || model.resolution == null || model.resolution.width <= 0
                || model.resolution.height <= 0) return new double[0];
        // The rect's material array holds w*h ints; bits 8..15 of each int are summed below as
        // that texel's emission.
        DecoMaterialGenerator.Rect rect = DecoMaterialAtlas.emissiveRect(Identifier.fromNamespaceAndPath(
                "decocraft", "block/" + meta.material));
        if (rect == null) return new double[0]; // no emissive texture: caller skips the light
        // model UV units -> emissive texture pixels
        float sx = (float) rect.w() / model.resolution.width;
        float sy = (float) rect.h() / model.resolution.height;
        // The last locator named root_node (case-insensitive) that has a position is the one
        // passed to the corner baking.
        BBModelParts.Locator rootNode = null;
        for (BBModelParts.ElementBase base : model.elements)
            if (base instanceof BBModelParts.Locator loc && loc.name != null
                    && loc.name.equalsIgnoreCase("root_node") && loc.position != null) rootNode = loc;
        // A non-positive scale falls back to 1.
        float scale = meta.scale > 0 ? meta.scale : 1f;
        BlockbenchLoader.BlockbenchSetting settings = new BlockbenchLoader.BlockbenchSetting(
                Identifier.fromNamespaceAndPath("decocraft", "models/block/" + meta.model + ".bbmodel"),
                scale, false, false, meta.material);
        BlockbenchBakery bakery = new BlockbenchBakery();
        List<Vector3f> corners = new ArrayList<>(8);
        double wx = 0, wy = 0, wz = 0, total = 0;
        // Min and max start at the extremes so the first corner sets them. The bounds cover only
        // elements that glow.
        double[] mn = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] mx = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (BBModelParts.ElementBase base : model.elements) {
            // Locators and elements missing faces or from/to coordinates are skipped.
            if (!(base instanceof BBModelParts.Element e) || e.faces == null || e.from == null || e.to == null) continue;
            double glow = 0;
            for (BBModelParts.Face face : e.faces.values())
                if (face != null && face.uv != null && face.texture >= 0) {
                    // floor and ceil count partially covered pixels, and min/max handle flipped
                    // UVs. For example, u0 = 8, u1 = 4 with sx = 2 gives pixels 8 up to 16.
                    int x0 = (int) Math.floor(Math.min(face.uv.u0, face.uv.u1) * sx);
                    int x1 = (int) Math.ceil(Math.max(face.uv.u0, face.uv.u1) * sx);
                    int y0 = (int) Math.floor(Math.min(face.uv.v0, face.uv.v1) * sy);
                    int y1 = (int) Math.ceil(Math.max(face.uv.v0, face.uv.v1) * sy);
                    // Clamping to the rect keeps out-of-range UVs from indexing outside the
                    // material array.
                    for (int ty = Math.max(0, y0); ty < Math.min(rect.h(), y1); ty++)
                        for (int tx = Math.max(0, x0); tx < Math.min(rect.w(), x1); tx++)
                            glow += rect.material()[ty * rect.w() + tx] >> 8 & 0xFF;
                }
            // Elements with no emissive texels add neither weight nor bounds.
            if (glow <= 0) continue;
            corners.clear();
            bakery.addElementCorners(e, settings, rootNode, null, corners);
            double cx = 0, cy = 0, cz = 0;
            for (Vector3f c : corners) {
                // The element centre is the mean of its corners, using a fixed divisor of 8.
                cx += c.x / 8.0; cy += c.y / 8.0; cz += c.z / 8.0;
                mn[0] = Math.min(mn[0], c.x); mn[1] = Math.min(mn[1], c.y); mn[2] = Math.min(mn[2], c.z);
                mx[0] = Math.max(mx[0], c.x); mx[1] = Math.max(mx[1], c.y); mx[2] = Math.max(mx[2], c.z);
            }
            // The result is weighted by glow. For example, glow 100 at cx 0.2 and glow 300 at cx
            // 0.6 give (20 + 180) / 400 = 0.5.
            wx += glow * cx; wy += glow * cy; wz += glow * cz; total += glow;
        }
        // If no element glows, the caller skips the light or uses the block centre.
        if (total <= 0) return new double[0];
        return new double[]{wx / total, wy / total, wz / total, mn[0], mn[1], mn[2], mx[0], mx[1], mx[2]};
    }

    /**
     * Deco blocks use their material's authored emissive color when it is not black, otherwise
     * WARM. Vanilla blocks use the table entry or WARM.
     */
    private static int colorOf(BlockState state) {
        Block block = state.getBlock();
        String decoref = decorefOf(block);
        if (decoref != null) {
            JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(decoref);
            if (entry != null && entry.material != null) {
                // the authored emissive color of the material, when it has one
                Integer authored = DecoMaterialAtlas.emissiveColor(
                        Identifier.fromNamespaceAndPath("decocraft", "block/" + entry.material));
                // The test ignores the top byte, so a value whose low 24 bits are zero counts as
                // having no color. uploadFrame only reads the low 24 bits.
                if (authored != null && (authored & 0xFFFFFF) != 0) return authored;
            }
            return WARM;
        }
        Identifier key = BuiltInRegistries.BLOCK.getKey(block);
        return key == null ? WARM : VANILLA.getOrDefault(key.getPath(), WARM);
    }

    /** Albedo tint per light: the authored light_color for Deco, vanilla's hue for
     *  listed emitters, white otherwise. */
    private static int tintOf(BlockState state) {
        Block block = state.getBlock();
        String decoref = decorefOf(block);
        // Vanilla blocks absent from the table, or without a registry key, get a white tint.
        if (decoref == null) {
            Identifier key = BuiltInRegistries.BLOCK.getKey(block);
            return key == null ? 0xFFFFFF : VANILLA.getOrDefault(key.getPath(), 0xFFFFFF);
        }
        JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(decoref);
        // A missing entry or missing light_color gives white.
        if (entry == null || entry.light_color == null) return 0xFFFFFF;
        String hex = entry.light_color.trim();
        // A single leading '#' is optional.
        if (hex.startsWith("#")) hex = hex.substring(1);
        try {
            // Only exactly six hex digits are parsed. For example, "#12AB34" gives 0x12AB34, while
            // a three-digit "FFF" or an unparseable string gives white.
            return hex.length() == 6 ? Integer.parseInt(hex, 16) : 0xFFFFFF;
        } catch (NumberFormatException e) {
            return 0xFFFFFF;
        }
    }

    /** The Deco definition decoref (or material, when it has none) behind a block, whichever base
     *  it extends; null for plain emitters (vanilla torch etc.). */
    private static @Nullable String decorefOf(Block block) {
        // All three Deco bases are checked. A block whose meta is null counts as a plain emitter
        // everywhere this is used.
        if (block instanceof DecocraftBlock deco)
            return DecoBenches.idOf(deco.meta);
        if (block instanceof DecoAnimatedBlock anim)
            return DecoBenches.idOf(anim.meta);
        if (block instanceof RecordPlayerBlock rec)
            return DecoBenches.idOf(rec.meta);
        return null;
    }

    /** Upload the current near lights into the light UBO, in camera-relative
     *  coordinates. */
    public static void uploadFrame(Vec3 camera) {
        // The buffer and scratch space are created together on the first upload or after close.
        // Resetting SENT makes the first write to the new buffer a full one.
        if (ubo == null) {
            // usage 136: uniform + copy destination; the upload cache starts over
            // with the new buffer
            ubo = RenderSystem.getDevice().createBuffer(
                    () -> "Decocraft PBR lights ubo", 136, UBO_BYTES);
            scratch = ByteBuffer.allocateDirect(UBO_BYTES)
                    .order(ByteOrder.nativeOrder());
            SENT.invalidate();
        }
        // Every frame writes exactly UBO_BYTES: six arrays of 16 slots of 16 bytes each.
        scratch.clear();
        // Called before the per-light glowBox, staticIndex and haloVolume lookups below.
        DecoModelBoxes.prepareStatic();
        int n = Math.min(MAX, FOUND.size());
        // refresh each Deco light from its current glow box, so animated models
        // move their light with the pose
        for (int i = 0; i < n; i++) {
            Light l = FOUND.get(i);
            // g is read as a centre followed by min and max corners, like modelGlowCentre's
            // result, and converted the same way but without any rotation. Plain lights and null
            // boxes keep their scanned values.
            float[] g = l.deco ? DecoModelBoxes.glowBox(l.pos) : null;
            if (g == null) continue;
            BlockPos p = l.pos;
            double x = p.getX() + g[0], y = p.getY() + g[1], z = p.getZ() + g[2];
            double bx = p.getX() + (g[3] + g[6]) * 0.5, by = p.getY() + (g[4] + g[7]) * 0.5,
                    bz = p.getZ() + (g[5] + g[8]) * 0.5;
            double hx = (g[6] - g[3]) * 0.5, hy = (g[7] - g[4]) * 0.5, hz = (g[8] - g[5]) * 0.5;
            // A record is replaced only when a value changed; level, color and tint are kept.
            if (l.x != x || l.y != y || l.z != z || l.bx != bx || l.by != by
                    || l.bz != bz || l.hx != hx || l.hy != hy || l.hz != hz)
                FOUND.set(i, new Light(p, x, y, z, bx, by, bz, hx, hy, hz,
                        l.level, l.color, l.tint, true));
        }
        // [MAX*vec4] light position relative to the camera + level + 1
        for (int i = 0; i < MAX; i++) {
            // The fourth component is level + 1; for example, level 15 gives 16. Empty slots write
            // 0.
            if (i < n) {
                Light l = FOUND.get(i);
                scratch.putFloat((float) (l.x - camera.x))
                       .putFloat((float) (l.y - camera.y))
                       .putFloat((float) (l.z - camera.z))
                       .putFloat(l.level + 1f);
            } else {
                scratch.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f);
            }
        }
        // [MAX*vec4] linear light color + (level/15) squared
        for (int i = 0; i < MAX; i++) {
            if (i < n) {
                Light l = FOUND.get(i);
                // Squared softness: level 15 gives 1.0, level 7 gives about 0.218.
                float soft = l.level / 15f;
                // Each 8-bit channel indexes the LINEAR table; the top byte of the color is
                // ignored.
                scratch.putFloat(LINEAR[l.color >> 16 & 255]).putFloat(LINEAR[l.color >> 8 & 255])
                       .putFloat(LINEAR[l.color & 255]).putFloat(soft * soft);
            } else {
                scratch.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f);
            }
        }
        // [MAX*vec4] block centre relative to the camera + kind
        // (0 = plain, 1 = Deco, >= 2 = 2 + static index of a captured model)
        for (int i = 0; i < MAX; i++) {
            // Resetting every slot stops kinds from a longer previous list from leaking into the
            // walked mask.
            KIND[i] = 0f;
            if (i < n) {
                Light l = FOUND.get(i);
                int record = l.deco ? DecoModelBoxes.staticIndex(l.pos) : -1;
                // For example, static index 3 gives kind 5; a Deco light with no static entry
                // gives 1.
                float kind = !l.deco ? 0f : record >= 0 ? 2f + record : 1f;
                KIND[i] = kind;
                // This is the block's centre, not the glow-weighted position written in the first
                // array.
                scratch.putFloat((float) (l.pos.getX() + 0.5 - camera.x))
                       .putFloat((float) (l.pos.getY() + 0.5 - camera.y))
                       .putFloat((float) (l.pos.getZ() + 0.5 - camera.z))
                       .putFloat(kind);
            } else {
                scratch.putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f);
            }
        }
        // Deco lights with a baked halo volume go into bakedMask; other captured
        // models (kind >= 2) into walkedMask
        DecoHaloVolumes.Volume[] volumes = VOLUMES;
        // bakedLights is recounted every frame for stats().
        bakedLights = 0; int bakedMask = 0; int walkedMask = 0;
        for (int i = 0; i < MAX; i++) {
            // When DecoHaloVolumes.disabled is set, no slot gets a volume, so captured models
            // (kind ≥ 2) all move to the walked mask.
            volumes[i] = i < n && FOUND.get(i).deco && !DecoHaloVolumes.disabled
                    ? DecoModelBoxes.haloVolume(FOUND.get(i).pos) : null;
            // The 1.5 threshold separates kind 1 from kinds of 2 and above.
            if (volumes[i] != null) { bakedLights++; bakedMask |= 1 << i; }
            else if (KIND[i] >= 1.5f) walkedMask |= 1 << i;
        }
        // [MAX*vec4] linear tint + flag word: slot 0 carries debugSkip (when any
        // light is present), slot 1 the baked mask, slot 2 the walked mask
        for (int i = 0; i < MAX; i++) {
            // A 16-bit mask fits exactly in a float's 24-bit mantissa; for example, all slots set
            // gives exactly 65535.0.
            float w = i == 1 ? (float) bakedMask
                    : i == 2 ? (float) walkedMask
                    : i == 0 && n > 0 ? debugSkip : 0f;
            if (i < n) {
                Light l = FOUND.get(i);
                scratch.putFloat(LINEAR[l.tint >> 16 & 255])
                        .putFloat(LINEAR[l.tint >> 8 & 255])
                        .putFloat(LINEAR[l.tint & 255])
                        .putFloat(w);
            } else scratch.putFloat(0).putFloat(0).putFloat(0f).putFloat(w);
        }
        // [MAX*vec4] halo volume origin relative to the camera + cell size
        // (1 where the slot has no volume)
        for (int i = 0; i < MAX; i++) {
            // The origin is the light's block plus the volume's min offset, relative to the
            // camera.
            if (volumes[i] != null) {
                BlockPos p = FOUND.get(i).pos;
                DecoHaloVolumes.Volume v = volumes[i];
                scratch.putFloat((float) (p.getX() + v.min()[0] - camera.x))
                        .putFloat((float) (p.getY() + v.min()[1] - camera.y))
                        .putFloat((float) (p.getZ() + v.min()[2] - camera.z))
                        .putFloat(v.cell());
            } else {
                scratch.putFloat(0).putFloat(0).putFloat(0).putFloat(1);
            }
        }
        // [MAX*vec4] halo volume dims + first cell of the current animation frame,
        // offset by one (0 = no volume)
        for (int i = 0; i < MAX; i++) {
            DecoHaloVolumes.Volume v = volumes[i];
            if (v != null) {
                // floorMod keeps the frame in 0..frames-1 even for negative values. For example,
                // dims 4x4x4, first 100 and frame 2 give 100 + 2*64 + 1 = 229.
                int frame = v.sprite() != null
                        ? Math.floorMod(DecoSpriteFrames.frame(v.sprite()), v.frames()) : 0;
                scratch.putFloat(v.dims()[0]).putFloat(v.dims()[1]).putFloat(v.dims()[2])
                        .putFloat(v.first() + (float) frame * v.dims()[0] * v.dims()[1] * v.dims()[2] + 1f);
            } else scratch.putFloat(0).putFloat(0).putFloat(0).putFloat(0);
        }
        // flip sets the limit to the bytes written, which is always UBO_BYTES (1536).
        scratch.flip();
        // The write goes through SENT, which was invalidated whenever the buffer was recreated.
        SENT.write(ubo, scratch);
        // The count is set only after the write, so count() matches the buffer contents.
        uploadedCount = n;
    }

    private static final DecoUboUpload SENT = new DecoUboUpload(UBO_BYTES);
    /**
     * Holds per-frame scratch values that pass each slot's kind from the centre array to the mask
     * step.
     */
    private static final float[] KIND = new float[MAX];
    /**
     * Per-frame scratch for the halo volumes, shared between the mask step and the last two
     * arrays.
     */
    private static final DecoHaloVolumes.Volume[] VOLUMES = new DecoHaloVolumes.Volume[MAX];

    /** sRGB byte -> linear via a 2.2 power, as a table. */
    private static final float[] LINEAR = new float[256];
    static { for (int i = 0; i < 256; i++) LINEAR[i] = (float) Math.pow(i / 255.0, 2.2); }

    /** Tear down with the renderer. */
    public static void close() {
        // After close, the next uploadFrame recreates the buffer and scratch space, and the list
        // refills on the next scan.
        if (ubo != null) { ubo.close(); ubo = null; }
        scratch = null;
        FOUND.clear();
        uploadedCount = 0;
    }

}
