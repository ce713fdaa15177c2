/*
 * Turns the model blocks near the camera and the animated entity models drawn each frame into one
 * off-heap RGBA float buffer, which a pair of data textures mirror for the shaders. A client tick
 * scans the nearby blocks in the mod's namespace and looks up each state's geometry. Geometry
 * missing from the cache is queued for a single background thread, whose results come back through
 * a concurrent queue. When the set of finds changes, the static records are marked dirty.
 * beginFrame rebuilds those records and the block grid if needed, writes camera-relative headers,
 * flips to the other texture and uploads only the rows that changed. Between frames, beginModel,
 * beginBox and quad append entity boxes and quads after the static records.
 */
package com.lanvorio.decocraft.client.pbr;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.render.DecoDataTexture;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.common.blocks.DecoFootprint;
import com.lanvorio.decocraft.models.bbmodel.SharedVariantModel;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

/**
 * Packs model geometry into a float data texture for the PBR shaders: the boxes and quads of animated entity
 * models, recorded every frame, and the cached element, quad and glow records of the static model blocks around
 * the camera, with a coarse grid over them.
 * <p>
 * Layout:
 * <ul>
 *   <li>texel 0: static block count and the grid origin relative to the camera.</li>
 *   <li>texels 1..2047: one header per entity model (first element, element count).</li>
 *   <li>texels 2048..: one header per static block (4 texels each).</li>
 *   <li>texels 4096..: element boxes with their quad ranges, static first, animated after (2 texels each).</li>
 *   <li>texels 20480..: quads (5 texels each).</li>
 *   <li>texels 140480..: glowing cubes of the static geometry (2 texels each).</li>
 *   <li>texels 148672..: the block grid, then its occupied bounds, then the per-model glow grids.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class DecoModelBoxes {

    private DecoModelBoxes() {}

    /**
     * Cached once so that the per-face culled quad lists can be walked without allocating a new
     * array on every build.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    public static final String SAMPLER = "DecoBoxes";
    /**
     * Texels per texture row, and every region base is a texel index, so base / WIDTH gives the
     * region's first row: QUAD_BASE 20480 / 1024 is row 20.
     */
    static final int WIDTH = 1024;
    /**
     * Entity id n keeps its header at texel n, so ids 1..MAX_ENTITY fill texels 1..2047 and stop
     * just short of STATIC_HEADER_BASE.
     */
    static final int ENTITY_HEADER_BASE = 1;
    static final int MAX_ENTITY = 2047;
    static final int STATIC_HEADER_BASE = 2048;
    /**
     * 512 blocks at 4 texels each fill texels 2048..4095, which ends exactly where ELEMENT_BASE
     * starts.
     */
    static final int STATIC_HEADER_TEXELS = 4;
    static final int MAX_STATIC = 512;
    static final int ELEMENT_BASE = 4096;
    /**
     * 8192 elements at 2 texels each take 16384 texels, and 4096 + 16384 = 20480 = QUAD_BASE.
     */
    static final int ELEMENT_TEXELS = 2;
    static final int MAX_ELEMENTS = 8192;
    static final int QUAD_BASE = 20480;
    /**
     * 24000 quads at 5 texels each take 120000 texels, and 20480 + 120000 = 140480 = GLOW_BASE.
     */
    static final int QUAD_TEXELS = 5;
    static final int MAX_QUADS = 24000;
    static final int GLOW_BASE = 140480;
    /**
     * 4096 glowing cubes at 2 texels each take 8192 texels, and 140480 + 8192 = 148672 =
     * GRID_BASE.
     */
    static final int GLOW_TEXELS = 2;
    static final int MAX_GLOW = 4096;
    // A grid over the scanned region: each cell names up to three block slots, offset by one so zero means empty.
    static final int GRID_X = 33;
    /**
     * These sizes match the inclusive scan window around the camera block: 2 * 16 + 1 = 33 across
     * x and z, and 2 * 8 + 1 = 17 in y.
     */
    static final int GRID_Y = 17;
    static final int GRID_Z = 33;
    static final int GRID_BASE = 148672;
    /**
     * 33 * 17 * 33 = 18513 cells, so the two bounds texels sit at 167185 and 167186.
     */
    static final int GRID_BOUNDS = GRID_BASE + GRID_X * GRID_Y * GRID_Z;
    static final int GLOW_GRID_BASE = GRID_BOUNDS + 2;
    /**
     * All the per-model glow grids share this one pool of 32768 texels, handed out in
     * rebuildStatic until it is full.
     */
    static final int MAX_GLOW_GRID_TEXELS = 4 * 8192;
    /**
     * TEXELS is 167187 + 32768 = 199955, and rounding up to whole rows gives ROWS = 196. The
     * buffer therefore holds 1024 * 196 * 4 floats.
     */
    private static final int TEXELS = GLOW_GRID_BASE + MAX_GLOW_GRID_TEXELS;
    private static final int ROWS = (TEXELS + WIDTH - 1) / WIDTH;
    /**
     * Bit 14, which is set in the overlay u of every recorded entity id.
     */
    private static final int ID_MARK = 16384;
    private static final int SCAN_XZ = 16;
    private static final int SCAN_Y = 8;
    /**
     * A scan covers 16 blocks either side in x and z and 8 in y, and repeats every 8 enabled ticks
     * unless something forces it sooner.
     */
    private static final int SCAN_INTERVAL = 8;
    /**
     * Four positions of three floats, then four UV pairs: 12 + 8 = 20 floats per quad.
     */
    private static final int QUAD_FLOATS = 20;
    private static final int GLOW_FLOATS = 8;
    /**
     * The octahedral direction is normally in 0..1, so 2.0 can never be a real direction and marks
     * a cube that shines all ways.
     */
    private static final float GLOW_OMNI = 2.0F;
    /**
     * This is the least ratio of summed exposed-face normals to exposed glow area at which a cube
     * counts as shining one way.
     */
    private static final float GLOW_DIRECTED = 0.3F;
    private static final float GLOW_AREA_MAX = 0.25F;
    /**
     * These clamp each glowing cube's stored half-area: a raw 0.5 becomes 0.25, and a raw 0.001
     * becomes 0.012.
     */
    private static final float GLOW_AREA_MIN = 0.012F;
    private static final int GLOW_GRID_MIN = 16; // fewer glowing cubes than this get no grid
    private static final int GLOW_GRID_N = 10;
    /**
     * The reach grows as five times the square root of the packed area, clamped to 0.4..3.0. The
     * largest packed area, 0.25, gives 0.5 * 5 = 2.5 blocks. The smallest, 0.012, gives about
     * 0.55.
     */
    static float cubeReach(float packedArea) {
        return Math.max(0.4F, Math.min(3.0F, (float) Math.sqrt(packedArea) * 5.0F));
    }
    /**
     * Holds the baked records of one block state at one turn, in block-local coordinates. Elements
     * take 8 floats each: min xyz, first quad, max xyz, quad count. Quads take 20 floats, glowing
     * cubes 8 floats and occluders 6 floats. The glow grid is stored 4 floats per texel. glowBox
     * holds either 9 floats or none.
     */
    private static record StaticGeometry(float[] elements, float[] quads, float[] bounds, float[] glow,
                                         float[] glowGrid, float[] glowBox, float[] occluders) {

        int glowCount() {
            return glow.length / GLOW_FLOATS;
        }

        int glowGridTexels() {
            return glowGrid.length / 4;
        }

        /**
         * Every count is an array length divided by its stride. For example, 80 element floats / 8
         * gives 10 elements, and 200 quad floats / 20 gives 10 quads.
         */
        int elementCount() {
            return elements.length / (ELEMENT_TEXELS * 4);
        }

        int quadCount() {
            return quads.length / QUAD_FLOATS;
        }
    }

    
    /**
     * Several positions may point at the same geometry instance, which rebuildStatic uses to write
     * shared records only once.
     */
    private static record StaticBlock(BlockPos pos, StaticGeometry geometry) {}

    /**
     * Allocated off-heap with LWJGL. All regions of both textures are staged here, and every
     * texture upload reads from this one buffer.
     */
    private static final FloatBuffer DATA = MemoryUtil.memAllocFloat(WIDTH * ROWS * 4);
    // Element runs of each registered model's unculled quads.
    private static final Map<List<BakedQuad>, int[]> MODEL_ELEMENTS = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Increments before use, so the first key is 2 or 3, and every key from newGroup is positive.
     */
    private static final AtomicInteger groupCounter = new AtomicInteger();

    // Built geometry per block state, one slot per turn.
    private static final Map<BlockState, StaticGeometry[]> STATIC_CACHE = new IdentityHashMap<>();
    /**
     * The blocks laid out in the records, nearest first. A block's position in this list is its
     * header slot, and the list's index plus one is what the block grid stores.
     */
    private static final List<StaticBlock> STATIC_FOUND = new ArrayList<>();
    // The last scan's finds by position.
    private static final Map<BlockPos, StaticGeometry> LAST_SCAN = new HashMap<>();
    /**
     * Maps each laid-out block's position to the header slot it was given in the last
     * rebuildStatic.
     */
    private static final Map<BlockPos, Integer> STATIC_INDEX = new HashMap<>();
    /**
     * foundOrigin is the camera block of the last scan that changed the finds. gridOrigin is
     * derived from it only when the grid is rebuilt, so the grid stays put until then.
     */
    private static BlockPos foundOrigin = BlockPos.ZERO;
    private static BlockPos gridOrigin = BlockPos.ZERO;
    // The occupied grid cells; inverted (min above max) while there is nothing.
    private static final int[] OCCUPIED = {1, 1, 1, 0, 0, 0};
    /**
     * Set by tick when the finds change, and cleared by rebuildStatic. The counts that follow are
     * the sizes of the static regions, after which the entity records begin.
     */
    private static boolean staticDirty;
    private static int staticElementCount;
    private static int staticQuadCount;
    private static int staticGlowCount;
    private static int staticGlowGridTexels;
    /**
     * Counts down once per enabled tick, and a scan runs when it reaches zero or below.
     * ticksSinceScan counts ticks since the last scan.
     */
    private static int scanCooldown;
    private static int ticksSinceScan;
    /**
     * The smallest number of ticks between a scan and a rescan forced by a block change.
     */
    private static final int MIN_FORCED_GAP = 4;

    /**
     * Per-frame entity recording state. currentElement is the texel of the box being filled, or -1
     * while quads must be ignored.
     */
    private static int entityCount;
    private static int currentModel;
    private static int currentElement = -1;
    private static int elementCursor;
    private static int quadCursor;

    /**
     * beginFrame flips current before each upload, so consecutive frames write to alternating
     * textures. staticVersion rises with every static rebuild.
     */
    private static final DecoDataTexture[] TEXTURES = new DecoDataTexture[2];
    private static int current;
    private static int staticVersion;
    // Per texture slot: the static version last uploaded there.
    private static final int[] staticVersionUploaded = {-1, -1};

    /**
     * Scratch storage for quad on the calling thread. buildGeometry makes its own copies instead.
     */
    private static final Vector3f[] POSED = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
    private static final Vector3f TMP_A = new Vector3f();
    private static final Vector3f TMP_B = new Vector3f();
    private static final Vector3f TMP_N = new Vector3f();
    private static final float[] QUAD_UV = new float[8];
    private static final float[] QUAD_DATA = new float[QUAD_FLOATS];
    private static final int[] ORDER_FORWARD = {0, 1, 2, 3};
    /**
     * The flipped order keeps vertex 0 and walks the others backwards, which reverses the winding.
     */
    private static final int[] ORDER_FLIPPED = {0, 3, 2, 1};

    /**
     * True only when PBR is on, its strength is positive, and reflections or glow bounce are above
     * zero.
     */
    public static boolean enabled() {
        return Config.pbrEnabled && Config.pbrStrength > 0.0F && (Config.pbrReflections > 0.0F || Config.pbrGlowBounce > 0.0F);
    }

    /** A new group key; odd keys mark moving groups. */
    public static int newGroup(boolean moving) {
        // For example, starting from 0, a moving group gets 1 * 2 + 1 = 3, and the next still
        // group gets 2 * 2 = 4. buildGeometry treats positive keys as element groups and negative
        // ones as its own loose quads.
        return groupCounter.incrementAndGet() * 2 + (moving ? 1 : 0);
    }

    /** Remembers which quad ranges of a model are elements and which group key each carries. */
    public static void registerModel(List<BakedQuad> quads, int[] runs) {
        // runs holds pairs: runs[2k] is the exclusive end index of run k, and runs[2k+1] is its
        // key. The map uses identity, so only the very list object a part returns for its unculled
        // quads is matched. An empty list or empty runs is not stored.
        if (!quads.isEmpty() && runs.length > 0) MODEL_ELEMENTS.put(quads, runs);
    }

    public static void clearModels() {
        MODEL_ELEMENTS.clear();
    }

    /**
     * Raising buildGeneration makes takeBuilt drop builds queued before this call. A zero cooldown
     * becomes -1 on the next tick's decrement, so that tick scans.
     */
    public static void clearCache() {
        STATIC_CACHE.clear();
        STALE.clear();
        LAST_SCAN.clear();
        buildGeneration++;
        DecoHaloVolumes.clear();
        scanCooldown = 0;
    }

    /**
     * Each state's turn array is cloned into STALE, so STALE never shares arrays with the cache.
     */
    public static void refreshForMaterials() {
        // Keep the current geometry as a fallback until the rebuilds arrive.
        STATIC_CACHE.forEach((state, byTurn) -> STALE.merge(state, byTurn.clone(), (old, now) -> {
            // Turns that already had a build overwrite the older stale copy. Turns still null keep
            // whatever stale copy they had before.
            for (int i = 0; i < now.length; i++) {
                if (now[i] != null) old[i] = now[i];
            }
            return old;
        }));
        STATIC_CACHE.clear();
        LAST_SCAN.clear();
        DecoHaloVolumes.clear();
        buildGeneration++;
        scanCooldown = 0;
    }
    // Geometry kept from before a material refresh, used until the state's new geometry is built.
    private static final Map<BlockState, StaticGeometry[]> STALE = new IdentityHashMap<>();

    /**
     * A change within 24 blocks of the camera can only shorten the cooldown, never lengthen it.
     * For example, with ticksSinceScan at 1 the cooldown drops to at most max(1, 4 - 1) = 3. The
     * rescan then lands on the fourth tick after the last scan.
     */
    public static void onBlockChanged(BlockPos pos, BlockState previous, BlockState state) {
        // Only our blocks can start or stop being a model, so vanilla's own churn never waits on the scanner.
        if (!isOurs(previous) && !isOurs(state)) return;
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        if (pos.distToCenterSqr(camera) <= 24.0 * 24.0) {
            scanCooldown = Math.min(scanCooldown, Math.max(1, MIN_FORCED_GAP - ticksSinceScan));
        }
    }

    /**
     * This runs per block while scanning and as the section filter in maybeHas. Air is rejected
     * before the registry lookup.
     */
    private static boolean isOurs(BlockState state) {
        if (state.isAir()) return false;
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id != null && "decocraft".equals(id.getNamespace());
    }

    /**
     * Builds are taken in even while disabled. When disabled, the finds are emptied and LAST_SCAN
     * is cleared, so the first scan after re-enabling always counts as a change.
     */
    public static void tick(ClientLevel level) {
        takeBuilt();
        if (!enabled()) {
            if (!STATIC_FOUND.isEmpty()) {
                STATIC_FOUND.clear();
                staticDirty = true;
            }
            LAST_SCAN.clear();
            return;
        }
        ticksSinceScan++;
        // After a scan the cooldown restarts at SCAN_INTERVAL. onBlockChanged and takeBuilt may
        // lower it in the meantime.
        if (--scanCooldown > 0) return;
        scanCooldown = SCAN_INTERVAL;
        ticksSinceScan = 0;

        // Walk only the chunk sections around the camera that may hold our blocks.
        Vec3 camera = Minecraft.getInstance().gameRenderer.mainCamera().position();
        // The window is inclusive around the camera block: 33 * 17 * 33 positions, matching the
        // grid's dimensions.
        BlockPos origin = BlockPos.containing(camera);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        List<StaticBlock> found = new ArrayList<>();
        int minX = origin.getX() - SCAN_XZ;
        int maxX = origin.getX() + SCAN_XZ;
        int minY = origin.getY() - SCAN_Y;
        int maxY = origin.getY() + SCAN_Y;
        int minZ = origin.getZ() - SCAN_XZ;
        int maxZ = origin.getZ() + SCAN_XZ;
        // The arithmetic shift floors negative coordinates: block -1 gives chunk -1, and block -17
        // gives chunk -2.
        for (int sx = minX >> 4; sx <= maxX >> 4; sx++) {
            for (int sz = minZ >> 4; sz <= maxZ >> 4; sz++) {
                // With false the chunk is not loaded, so chunks that are not present are skipped.
                LevelChunk chunk = level.getChunkSource().getChunk(sx, sz, false);
                if (chunk == null) continue;
                for (int sy = minY >> 4; sy <= maxY >> 4; sy++) {
                    // Skip section indices outside the level's height range.
                    int index = level.getSectionIndexFromSectionY(sy);
                    if (index < 0 || index >= chunk.getSections().length) continue;
                    LevelChunkSection section = chunk.getSections()[index];
                    // Empty sections, and sections whose states cannot match isOurs, are skipped
                    // without any per-block reads.
                    if (section == null || section.hasOnlyAir() || !section.maybeHas(DecoModelBoxes::isOurs)) continue;
                    // The loops clamp the section's 16 blocks to the scan window, so edge sections
                    // only read the overlapping part.
                    for (int y = Math.max(minY, sy << 4); y <= Math.min(maxY, (sy << 4) + 15); y++) {
                        for (int z = Math.max(minZ, sz << 4); z <= Math.min(maxZ, (sz << 4) + 15); z++) {
                            for (int x = Math.max(minX, sx << 4); x <= Math.min(maxX, (sx << 4) + 15); x++) {
                                // Masking with 15 gives the local coordinate for negative
                                // positions as well: -1 & 15 = 15.
                                BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                                if (!isOurs(state)) continue;
                                pos.set(x, y, z);
                                // A null result, for a build still pending or a model with no
                                // quads, leaves the block out of this scan. takeBuilt shortens the
                                // cooldown once the build arrives.
                                StaticGeometry geometry = geometryOf(state, DecoFootprint.subRotation(level, pos));
                                // The position is a mutable cursor, so each find stores an
                                // immutable copy.
                                if (geometry != null) found.add(new StaticBlock(pos.immutable(), geometry));
                            }
                        }
                    }
                }
            }
        }
        // Nearest first, so a cap only ever drops the far ones.
        found.sort(Comparator.comparingDouble(b -> b.pos().distToCenterSqr(camera)));
        // Only the nearest MAX_STATIC finds are kept, and the cap is applied again in
        // rebuildStatic.
        List<StaticBlock> next = found.subList(0, Math.min(MAX_STATIC, found.size()));
        // The finds count as unchanged only when the size matches and every position maps to the
        // very same geometry instance as last time.
        boolean same = next.size() == LAST_SCAN.size();
        // Geometry is cached and shared, so identity is the test.
        for (int i = 0; same && i < next.size(); i++) same = LAST_SCAN.get(next.get(i).pos()) == next.get(i).geometry();
        // Returning here keeps foundOrigin, so the grid stays anchored to the camera block of the
        // last changing scan while the camera moves.
        if (same) return;
        LAST_SCAN.clear();
        for (StaticBlock block : next) LAST_SCAN.put(block.pos(), block.geometry());
        STATIC_FOUND.clear();
        STATIC_FOUND.addAll(next);
        foundOrigin = origin;
        staticDirty = true;
        DecoPbrLights.rescanSoon();
    }

    /** The state's geometry at that turn, or null while it is not built yet or has no quads. */
    private static StaticGeometry geometryOf(BlockState state, int subRotation) {
        // Turns 1..8 keep their own slot. Zero, negative and larger values all share slot 0.
        int turn = subRotation > 0 && subRotation < 9 ? subRotation : 0;
        StaticGeometry[] byTurn = STATIC_CACHE.computeIfAbsent(state, k -> new StaticGeometry[9]);
        StaticGeometry cached = byTurn[turn];
        if (cached == null) {
            buildLater(state, turn);
            // Until the build arrives, fall back to the geometry kept from before the last material refresh.
            StaticGeometry[] stale = STALE.get(state);
            StaticGeometry old = stale != null ? stale[turn] : null;
            // A stale copy is offered only if it has quads. Otherwise the block is simply absent
            // until its build lands.
            return old != null && old.quads.length != 0 ? old : null;
        }
        // Geometry without quads stays cached, so it is not rebuilt, but it is reported as null
        // like a missing build.
        return cached.quads.length == 0 ? null : cached;
    }

    // One low-priority daemon thread builds the geometry off the client thread.
    private static final ExecutorService GEOMETRY_BUILDER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Decocraft model records");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });
    // Finished builds come back through BUILT and are taken in on the client thread.
    private static final Map<BlockState, boolean[]> BUILDING = new IdentityHashMap<>();
    /**
     * Each entry is {state, turn, geometry or null, generation}, and takeBuilt unpacks it in that
     * order.
     */
    private static final ConcurrentLinkedQueue<Object[]> BUILT = new ConcurrentLinkedQueue<>();
    // Bumped on cache clears: builds started before are dropped.
    private static int buildGeneration;
    /**
     * gridGeneration rises with every block-grid rebuild. masksVersion rises with every halo-mask
     * write, and upload compares it per texture slot.
     */
    private static int gridGeneration;
    private static int masksVersion;

    /** Queues a build of the state's geometry at that turn, unless one is already pending. */
    private static void buildLater(BlockState state, int turn) {
        boolean[] pending = BUILDING.computeIfAbsent(state, k -> new boolean[9]);
        if (pending[turn]) return;
        pending[turn] = true;
        // The generation is captured at queue time, so a clear between queueing and taking in
        // makes the result stale.
        int generation = buildGeneration;
        GEOMETRY_BUILDER.execute(() -> {
            StaticGeometry built;
            try {
                built = buildGeometry(state, turn);
            } catch (RuntimeException e) {
                // A failed build hands back null. Its pending flag is cleared when taken in, and
                // the still-empty cache slot makes the next scan queue it again.
                Decocraft.LOGGER.debug("Decocraft PBR: a model's records failed to build, again later", e);
                built = null;
            }
            BUILT.add(new Object[]{state, turn, built, generation});
        });
    }

    /** Takes finished builds in, on the client thread, and wakes the scan if any arrived. */
    private static void takeBuilt() {
        boolean any = false;
        Object[] done;
        while ((done = BUILT.poll()) != null) {
            BlockState state = (BlockState) done[0];
            int turn = (Integer) done[1];
            boolean[] pending = BUILDING.get(state);
            // The flag is cleared for stale and failed results too; otherwise such a state and
            // turn could never be queued again.
            if (pending != null) pending[turn] = false;
            // Only results from the current generation that did build are cached. Anything else is
            // discarded.
            if ((Integer) done[3] == buildGeneration && done[2] != null) {
                STATIC_CACHE.computeIfAbsent(state, k -> new StaticGeometry[9])[turn] = (StaticGeometry) done[2];
                any = true;
            }
        }
        if (any) {
            // Clearing LAST_SCAN makes the next scan's identity test fail, so the new geometry is
            // laid out. A cooldown of 1 makes that scan run on the next tick.
            LAST_SCAN.clear();
            scanCooldown = Math.min(scanCooldown, 1);
        }
    }

    /**
     * Rotates the corners about the vertical axis through the block centre (0.5, 0.5). At 90
     * degrees (cos 0, sin 1), corner (1, y, 0.5) becomes (0.5, y, 1). The face direction is turned
     * the same way and snapped to the nearest axis, while UVs and material are kept.
     */
    private static BakedQuad turned(BakedQuad quad, float cos, float sin) {
        Vector3f[] p = new Vector3f[4];
        for (int v = 0; v < 4; v++) {
            Vector3fc q = quad.position(v);
            float x = q.x() - 0.5F;
            float z = q.z() - 0.5F;
            p[v] = new Vector3f(x * cos - z * sin + 0.5F, q.y(), x * sin + z * cos + 0.5F);
        }
        Vector3fc d = quad.direction().getUnitVec3f();
        Direction direction = Direction.getApproximateNearest(
                d.x() * cos - d.z() * sin, d.y(), d.x() * sin + d.z() * cos);
        return new BakedQuad(p[0], p[1], p[2], p[3], quad.packedUV(0), quad.packedUV(1), quad.packedUV(2), quad.packedUV(3), direction, quad.materialInfo());
    }

    private static StaticGeometry buildGeometry(BlockState state, int subRotation) {
        // Runs on the builder thread, so it uses its own scratch vectors rather than the shared ones.
        Vector3f[] posed = {new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f()};
        Vector3f tmpA = new Vector3f();
        Vector3f tmpB = new Vector3f();
        Vector3f tmpN = new Vector3f();
        // This runs on the builder thread and reads the block state's baked model from the model
        // manager.
        BlockStateModel model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
        List<BlockStateModelPart> parts = new ArrayList<>();
        // A shared variant model gives only its base part, and each quad is passed through place.
        // Other models are collected with a fixed seed, so every build of a state picks the same
        // parts.
        SharedVariantModel shared = model instanceof SharedVariantModel s ? s : null;
        if (shared != null) parts.add(shared.base());
        else model.collectParts(RandomSource.create(42L), parts);
        // Quads grouped by their element's key; quads outside every run get a negative key of their own.
        Map<Integer, List<BakedQuad>> groups = new LinkedHashMap<>();
        List<BakedQuad> quads = new ArrayList<>();
        int loose = 0;
        for (BlockStateModelPart part : parts) {
            // Only the unculled list is matched against MODEL_ELEMENTS; face-culled quads further
            // down always stay loose.
            List<BakedQuad> unculled = part.getQuads(null);
            int[] runs = MODEL_ELEMENTS.get(unculled);
            int run = 0;
            for (int i = 0; i < unculled.size(); i++) {
                while (runs != null && run < runs.length && i >= runs[run]) run += 2;
                // Each loose quad takes a fresh negative key, so each becomes a one-quad element
                // of its own.
                int key = runs != null && run < runs.length ? runs[run + 1] : -(++loose);
                BakedQuad quad = shared != null ? shared.place(unculled.get(i)) : unculled.get(i);
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(quad);
            }
            for (Direction direction : DIRECTIONS) {
                for (BakedQuad q : part.getQuads(direction)) {
                    groups.computeIfAbsent(-(++loose), k -> new ArrayList<>()).add(shared != null ? shared.place(q) : q);
                }
            }
        }
        // The LinkedHashMap keeps keys in first-seen order. The flattened list serves only to size
        // the quad array.
        for (List<BakedQuad> group : groups.values()) quads.addAll(group);
        if (subRotation > 0) {
            // Turn the quads by the yaw difference between the sub-rotation and the plain facing.
            float facingYaw = DecoFootprint.yaw(state, 0);
            double rad = Math.toRadians(DecoFootprint.yaw(state, subRotation) - facingYaw);
            float cos = (float) Math.cos(rad);
            float sin = (float) Math.sin(rad);
            // The turn is skipped only when it is effectively zero. A 180-degree difference has a
            // near-zero sine but a negative cosine, so it is still applied.
            if (Math.abs(sin) > 1.0e-6F || cos < 0.0F) {
                List<BakedQuad> all = new ArrayList<>(quads.size());
                for (List<BakedQuad> group : groups.values()) {
                    // replaceAll rewrites the group lists in place, so the ordering, the solids
                    // and the records below all see the turned quads.
                    group.replaceAll(original -> turned(original, cos, sin));
                    all.addAll(group);
                }
                quads = all;
            }
        }
        // One element per group, at 8 floats each.
        float[] elements = new float[groups.size() * ELEMENT_TEXELS * 4];
        float[] quadData = new float[quads.size() * QUAD_FLOATS];
        float[] bounds = {
            Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
            -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE
        };
        List<float[]> glow = new ArrayList<>();
        // Boxes of closed, opaque, axis-aligned cubes that do not glow.
        List<float[]> occluders = new ArrayList<>();
        // Area-weighted centre of the glowing cubes, then their min and max.
        float[] glowBox = {0, 0, 0,
            Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
            -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        double glowWeight = 0;
        List<List<BakedQuad>> ordered = new ArrayList<>(groups.values());
        // Groups are collected by list identity. A group counts as moving when its key is positive
        // and odd, as from newGroup(true).
        Set<List<BakedQuad>> moving = Collections.<List<BakedQuad>>newSetFromMap(new IdentityHashMap<>());
        for (Map.Entry<Integer, List<BakedQuad>> entry : groups.entrySet()) {
            if (entry.getKey() > 0 && (entry.getKey() & 1) == 1) moving.add(entry.getValue());
        }
        // Groups are sorted by their largest bounding-box face, descending, so larger elements
        // come first in the element list.
        ordered.sort(Comparator.comparingDouble(g -> -largestFace(g)));
        // Six-quad groups are taken as closed cubes: six outward planes each, for the burial test.
        List<float[]> solids = new ArrayList<>();
        List<Integer> solidOf = new ArrayList<>();
        for (int gi = 0; gi < ordered.size(); gi++) {
            List<BakedQuad> group = ordered.get(gi);
            if (group.size() != 6) continue;
            // Each of the six faces gives a point on its plane and a unit outward normal: 6 floats
            // per face, 36 in all.
            float[] planes = new float[36];
            for (int f = 0; f < 6; f++) {
                BakedQuad quad = group.get(f);
                outwardNormal(quad, tmpN);
                Vector3fc corner = quad.position(0);
                planes[f * 6] = corner.x();
                planes[f * 6 + 1] = corner.y();
                planes[f * 6 + 2] = corner.z();
                planes[f * 6 + 3] = tmpN.x;
                planes[f * 6 + 4] = tmpN.y;
                planes[f * 6 + 5] = tmpN.z;
            }
            solids.add(planes);
            solidOf.add(gi);
        }
        int e = 0;
        int q = 0;
        int groupIndex = -1;
        for (List<BakedQuad> group : ordered) {
            groupIndex++;
            // Emission-weighted sum of the exposed glowing faces' normals.
            double shineX = 0, shineY = 0, shineZ = 0;
            double openArea = 0;
            float[] mn = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
            float[] mx = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            // first is the index of this group's first quad within this geometry. rebuildStatic
            // later adds the geometry's base quad offset.
            int first = q;
            double area = 0;
            float bestEmission = 0, bestU = 0, bestV = 0;
            for (BakedQuad quad : group) {
                int o = q * QUAD_FLOATS;
                for (int v = 0; v < 4; v++) {
                    Vector3fc p = quad.position(v);
                    posed[v].set(p);
                }
                float[] uv = new float[8];
                for (int v = 0; v < 4; v++) {
                    long packed = quad.packedUV(v);
                    // Each packed UV carries u's float bits in the upper 32 bits and v's in the
                    // lower 32.
                    uv[v * 2] = Float.intBitsToFloat((int) (packed >> 32));
                    uv[v * 2 + 1] = Float.intBitsToFloat((int) packed);
                }
                Vector3fc outward = quad.direction().getUnitVec3f();
                // writeQuad reorders the corners so their winding agrees with the face direction.
                writeQuad(quadData, o, posed, uv, outward, tmpA, tmpB, tmpN);
                // The lookup uses the quad's UV rectangle. A null result means the face does not
                // glow. Otherwise [0] is the strength and [1], [2] is a UV.
                float[] emission = DecoMaterialAtlas.emission(
                        Math.min(Math.min(uv[0], uv[2]), Math.min(uv[4], uv[6])),
                        Math.min(Math.min(uv[1], uv[3]), Math.min(uv[5], uv[7])),
                        Math.max(Math.max(uv[0], uv[2]), Math.max(uv[4], uv[6])),
                        Math.max(Math.max(uv[1], uv[3]), Math.max(uv[5], uv[7])));
                if (emission != null) {
                    tmpA.set(posed[1]).sub(posed[0]);
                    tmpB.set(posed[3]).sub(posed[0]);
                    // The cross product's length is the area of the quad's parallelogram. A 1 x 1
                    // face at strength 0.5 adds 0.5.
                    double faceGlow = tmpA.cross(tmpB, tmpN).length() * emission[0];
                    area += faceGlow;
                    // Test a point just outside the face against the other cubes.
                    outwardNormal(quad, tmpN);
                    // The centroid is pushed 0.004 along the outward normal, so the test asks what
                    // lies just in front of the face.
                    float mx0 = (posed[0].x + posed[1].x + posed[2].x + posed[3].x) * 0.25F + tmpN.x * 0.004F;
                    float my0 = (posed[0].y + posed[1].y + posed[2].y + posed[3].y) * 0.25F + tmpN.y * 0.004F;
                    float mz0 = (posed[0].z + posed[1].z + posed[2].z + posed[3].z) * 0.25F + tmpN.z * 0.004F;
                    // A covered face still adds to the cube's glow area, but not to its shine
                    // direction or open area.
                    if (!buried(mx0, my0, mz0, solids, solidOf, groupIndex)) {
                        shineX += tmpN.x * faceGlow;
                        shineY += tmpN.y * faceGlow;
                        shineZ += tmpN.z * faceGlow;
                        openArea += faceGlow;
                    }
                    if (emission[0] > bestEmission) {
                        bestEmission = emission[0];
                        bestU = emission[1];
                        bestV = emission[2];
                    }
                }
                for (int v = 0; v < 4; v++) {
                    for (int c = 0; c < 3; c++) {
                        float value = posed[v].get(c);
                        mn[c] = Math.min(mn[c], value);
                        mx[c] = Math.max(mx[c], value);
                    }
                }
                q++;
            }
            int eo = e * ELEMENT_TEXELS * 4;
            for (int c = 0; c < 3; c++) {
                // The element box is padded by 0.001 on every side.
                elements[eo + c] = mn[c] - 0.001F;
                elements[eo + 3 + c] = mx[c] + 0.001F;
                bounds[c] = Math.min(bounds[c], mn[c]);
                bounds[3 + c] = Math.max(bounds[3 + c], mx[c]);
            }
            elements[eo + 6] = first;
            elements[eo + 7] = q - first;
            boolean moves = moving.contains(group);
            // Only still, six-faced, non-glowing groups whose faces are all opaque and
            // axis-aligned are kept as occluders.
            if (area <= 1.0e-6 && !moves && group.size() == 6 && opaque(group, tmpN)) {
                occluders.add(new float[]{mn[0], mn[1], mn[2], mx[0], mx[1], mx[2]});
            }
            if (area > 1.0e-6 && !moves) {
                double shine = Math.sqrt(shineX * shineX + shineY * shineY + shineZ * shineZ);
                float octX = GLOW_OMNI, octY = GLOW_OMNI; // outside the unit range: shines all ways
                // A cube glowing on one open face has a ratio of 1 and shines one way. Six equally
                // glowing open faces cancel to 0, so that cube stays omnidirectional.
                if (openArea > 0 && shine / openArea >= GLOW_DIRECTED) {
                    double nx = shineX / shine, ny = shineY / shine, nz = shineZ / shine;
                    // Octahedral encoding of the shine direction, mapped to 0..1.
                    double l1 = Math.abs(nx) + Math.abs(ny) + Math.abs(nz);
                    nx /= l1;
                    ny /= l1;
                    nz /= l1;
                    double ex = nx, ey = ny;
                    if (nz < 0) {
                        // For n = (0, 0, -1) the folded values are ex = 1 and ey = 1, which map to
                        // (1, 1). For n = (1, 0, 0), nz is not negative, so the result is (1,
                        // 0.5).
                        ex = (1 - Math.abs(ny)) * (nx >= 0 ? 1 : -1);
                        ey = (1 - Math.abs(nx)) * (ny >= 0 ? 1 : -1);
                    }
                    octX = (float) (ex * 0.5 + 0.5);
                    octY = (float) (ey * 0.5 + 0.5);
                }
                // Centre, half the weighted area, the brightest texel's UV, and the direction.
                glow.add(new float[]{
                    (mn[0] + mx[0]) * 0.5F, (mn[1] + mx[1]) * 0.5F, (mn[2] + mx[2]) * 0.5F,
                    (float) (area * 0.5), bestU, bestV, octX, octY
                });
                for (int c = 0; c < 3; c++) {
                    // The centre is summed with area weights here, and the sum is divided by
                    // glowWeight once every group is done.
                    glowBox[c] += ((mn[c] + mx[c]) * 0.5) * area;
                    glowBox[3 + c] = Math.min(glowBox[3 + c], mn[c]);
                    glowBox[6 + c] = Math.max(glowBox[6 + c], mx[c]);
                }
                glowWeight += area;
            }
            e++;
        }
        float[] glowData = new float[glow.size() * GLOW_FLOATS];
        for (int i = 0; i < glow.size(); i++) {
            float[] g = glow.get(i);
            // The stored half-area is clamped to 0.012..0.25 before copying, and cubeReach depends
            // on that range.
            g[3] = Math.max(GLOW_AREA_MIN, Math.min(g[3], GLOW_AREA_MAX));
            System.arraycopy(g, 0, glowData, i * GLOW_FLOATS, GLOW_FLOATS);
        }
        if (glowWeight > 0) {
            for (int c = 0; c < 3; c++) glowBox[c] /= (float) glowWeight;
        } else {
            // No glowing cubes: an empty box.
            glowBox = new float[0];
        }
        float[] occluderData = new float[occluders.size() * 6];
        for (int i = 0; i < occluders.size(); i++) System.arraycopy(occluders.get(i), 0, occluderData, i * 6, 6);
        return new StaticGeometry(elements, quadData, bounds, glowData, buildGlowGrid(glowData),
            glowBox, occluderData);
    }

    /** Whether every face is non-translucent and axis-aligned. */
    private static boolean opaque(List<BakedQuad> faces, Vector3f tmpN) {
        for (BakedQuad quad : faces) {
            if (quad.materialInfo().layer() == ChunkSectionLayer.TRANSLUCENT) return false;
            outwardNormal(quad, tmpN);
            if (Math.max(Math.abs(tmpN.x), Math.max(Math.abs(tmpN.y), Math.abs(tmpN.z))) < 0.999F) return false;
        }
        return true;
    }

    /**
     * A 10x10x10 grid over the glowing cubes' reach: grid origin at texel 0, cell size at texel 1, then per cell
     * the first index and count, then the indices of the glowing cubes reaching each cell. Empty below
     * GLOW_GRID_MIN cubes.
     */
    private static float[] buildGlowGrid(float[] glowData) {
        int n = glowData.length / GLOW_FLOATS;
        // Below sixteen cubes the grid is empty, so rebuildStatic writes no grid and leaves the
        // grid pointer at zero.
        if (n < GLOW_GRID_MIN) return new float[0];
        float[] mn = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] mx = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // The grid spans the union of every cube's reach around its centre.
        for (int i = 0; i < n; i++) {
            float r = cubeReach(glowData[i * GLOW_FLOATS + 3]);
            for (int c = 0; c < 3; c++) {
                mn[c] = Math.min(mn[c], glowData[i * GLOW_FLOATS + c] - r);
                mx[c] = Math.max(mx[c], glowData[i * GLOW_FLOATS + c] + r);
            }
        }
        float[] size = new float[3];
        // The cell size is the extent over 10 with a floor of 0.001, so a flat axis never gives
        // zero-size cells. An extent of 5 gives cells of 0.5.
        for (int c = 0; c < 3; c++) size[c] = Math.max((mx[c] - mn[c]) / GLOW_GRID_N, 0.001F);
        List<List<Integer>> cells = new ArrayList<>(GLOW_GRID_N * GLOW_GRID_N * GLOW_GRID_N);
        for (int k = 0; k < GLOW_GRID_N * GLOW_GRID_N * GLOW_GRID_N; k++) cells.add(new ArrayList<>());
        int total = 0;
        for (int i = 0; i < n; i++) {
            int o = i * GLOW_FLOATS;
            float r = cubeReach(glowData[o + 3]);
            // This is a sphere-against-box test: the distance from the cube's centre to each cell
            // box, clamped per axis, against the reach. Each cube is tested against all 1000
            // cells.
            for (int z = 0; z < GLOW_GRID_N; z++) for (int y = 0; y < GLOW_GRID_N; y++) for (int x = 0; x < GLOW_GRID_N; x++) {
                float d2 = 0;
                int[] cell = {x, y, z};
                for (int c = 0; c < 3; c++) {
                    float lo = mn[c] + size[c] * cell[c];
                    float hi = lo + size[c];
                    float p = glowData[o + c];
                    float d = p < lo ? lo - p : (p > hi ? p - hi : 0);
                    d2 += d * d;
                }
                if (d2 <= r * r) {
                    cells.get(x + GLOW_GRID_N * (y + GLOW_GRID_N * z)).add(i);
                    total++;
                }
            }
        }
        // Four header texels, two range values per cell packed two cells to a texel, then the indices.
        int rangeTexels = (GLOW_GRID_N * GLOW_GRID_N * GLOW_GRID_N) / 2;
        // Four header texels, then 500 range texels, then the indices packed four to a texel. A
        // total of 37 gives 4 + 500 + 10 = 514 texels.
        int texels = 4 + rangeTexels + (total + 3) / 4;
        float[] out = new float[texels * 4];
        // Texel 0 holds the origin and texel 1 the cell size. Texels 2 and 3 are left zero for
        // rebuildStatic to fill with the halo volume.
        out[0] = mn[0]; out[1] = mn[1]; out[2] = mn[2];
        out[4] = size[0]; out[5] = size[1]; out[6] = size[2];
        int cursor = 0;
        int indexBase = (4 + rangeTexels) * 4;
        for (int k = 0; k < GLOW_GRID_N * GLOW_GRID_N * GLOW_GRID_N; k++) {
            List<Integer> list = cells.get(k);
            // Cell k's range sits at floats 16 + 2k and 17 + 2k. The cursor runs across cells, so
            // each cell's indices form a contiguous run from indexBase.
            out[16 + k * 2] = cursor;
            out[16 + k * 2 + 1] = list.size();
            for (int i : list) out[indexBase + cursor++] = i;
        }
        return out;
    }

    /**
     * Returns the largest face area of the group's bounding box: a 1 x 2 x 0.5 box gives max(2, 1,
     * 0.5) = 2.
     */
    private static double largestFace(List<BakedQuad> group) {
        float[] mn = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] mx = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (BakedQuad quad : group) for (int v = 0; v < 4; v++) {
            Vector3fc p = quad.position(v);
            for (int c = 0; c < 3; c++) {
                mn[c] = Math.min(mn[c], p.get(c));
                mx[c] = Math.max(mx[c], p.get(c));
            }
        }
        double dx = mx[0] - mn[0], dy = mx[1] - mn[1], dz = mx[2] - mn[2];
        return Math.max(dx * dy, Math.max(dy * dz, dx * dz));
    }

    /** A quad's outward direction, as the face it closes rather than the way it happens to be wound. */
    private static void outwardNormal(BakedQuad quad, Vector3f out) {
        Vector3fc origin = quad.position(0);
        float ax = quad.position(1).x() - origin.x(), ay = quad.position(1).y() - origin.y(), az = quad.position(1).z() - origin.z();
        float bx = quad.position(3).x() - origin.x(), by = quad.position(3).y() - origin.y(), bz = quad.position(3).z() - origin.z();
        out.set(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx);
        float len = out.length();
        if (len < 1.0e-9F) { out.set(quad.direction().getUnitVec3f()); return; }
        out.div(len);
        if (out.dot(quad.direction().getUnitVec3f()) < 0) out.negate();
    }

    /** Whether a point sits inside (within a small tolerance) any of the given closed solids other than own. */
    private static boolean buried(float x, float y, float z, List<float[]> solids, List<Integer> solidOf, int own) {
        for (int i = 0; i < solids.size(); i++) {
            if (solidOf.get(i) == own) continue;
            float[] planes = solids.get(i);
            boolean inside = true;
            for (int f = 0; f < 6 && inside; f++) {
                int o = f * 6;
                inside = (x - planes[o]) * planes[o + 3] + (y - planes[o + 1]) * planes[o + 4] + (z - planes[o + 2]) * planes[o + 5] <= 1.0e-4F;
            }
            if (inside) return true;
        }
        return false;
    }

    /**
     * Writes 12 position floats, then 8 UV floats. A flipped quad writes corners 0, 3, 2, 1 with
     * their UVs, so the winding follows outward.
     */
    private static void writeQuad(float[] out, int o, Vector3f[] p, float[] uv, Vector3fc outward, Vector3f tmpA, Vector3f tmpB, Vector3f tmpN) {
        tmpA.set(p[1]).sub(p[0]);
        tmpB.set(p[3]).sub(p[0]);
        tmpA.cross(tmpB, tmpN);
        int[] order = tmpN.dot(outward) < 0 ? ORDER_FLIPPED : ORDER_FORWARD;
        for (int i = 0; i < 4; i++) {
            Vector3f v = p[order[i]];
            out[o + i * 3] = v.x;
            out[o + i * 3 + 1] = v.y;
            out[o + i * 3 + 2] = v.z;
            out[o + 12 + i * 2] = uv[order[i] * 2];
            out[o + 12 + i * 2 + 1] = uv[order[i] * 2 + 1];
        }
    }

    /**
     * beginFrame calls this, so rebuilds happen on the frame path rather than in the scan tick.
     */
    public static void prepareStatic() {
        if (staticDirty) rebuildStatic();
    }

    /**
     * The world-space region of the occupied grid cells, as (minX, minY, minZ, maxX, maxY, maxZ), or null while
     * nothing is occupied.
     */
    public static double @Nullable [] occupiedWorldBounds() {
        // Returns null when no block is laid out, or when any axis is still inverted, as it is in
        // the initial {1, 1, 1, 0, 0, 0}.
        if (STATIC_FOUND.isEmpty() || OCCUPIED[0] > OCCUPIED[3] || OCCUPIED[1] > OCCUPIED[4] || OCCUPIED[2] > OCCUPIED[5]) return null;
        // The maxima are inclusive cell indices, so one is added. Cells 3..5 from origin x 100
        // give 103..106.
        return new double[]{
            gridOrigin.getX() + OCCUPIED[0], gridOrigin.getY() + OCCUPIED[1], gridOrigin.getZ() + OCCUPIED[2],
            gridOrigin.getX() + OCCUPIED[3] + 1.0, gridOrigin.getY() + OCCUPIED[4] + 1.0, gridOrigin.getZ() + OCCUPIED[5] + 1.0};
    }

    static BlockPos gridOrigin() { return gridOrigin; }

    public static String stats() {
        return STATIC_FOUND.size() + " model blocks in reach, " + staticElementCount + " cubes and " + staticQuadCount + " quads recorded, " + staticGlowCount + " glowing cubes";
    }

    public static int staticVersion() {
        return staticVersion;
    }

    /**
     * The glowing cubes of the model at that position: their area-weighted centre, then their minimum and maximum.
     * Null when the model has none.
     */
    public static float @Nullable [] glowBox(BlockPos pos) {
        // Hands back the geometry's own array, not a copy.
        StaticGeometry g = LAST_SCAN.get(pos);
        return g == null || g.glowBox().length == 0 ? null : g.glowBox();
    }

    // Per texture slot: the masks version last uploaded there.
    private static final int[] masksUploaded = {-1, -1};

    private static boolean capturing;

    static int gridGeneration() {
        return gridGeneration;
    }

    /** Writes the halo masks into the w channel of the grid cells. */
    static void putHaloMasks(int[] masks) {
        // Each mask is written into the w channel of grid cell i as a float, so values are exact
        // up to 2^24.
        for (int i = 0; i < masks.length; i++) DATA.put((GRID_BASE + i) * 4 + 3, masks[i]);
        // The new version makes upload send the grid rows to each texture slot once.
        masksVersion++;
    }

    /** The halo volume of the model at that position, if one exists. */
    public static DecoHaloVolumes.@Nullable Volume haloVolume(BlockPos pos) {
        StaticGeometry g = LAST_SCAN.get(pos);
        return g == null ? null : DecoHaloVolumes.get(g);
    }

    /**
     * Returns -1 for a position that got no header in the last rebuild.
     */
    public static int staticIndex(BlockPos pos) {
        Integer index = STATIC_INDEX.get(pos);
        return index != null ? index : -1;
    }

    /**
     * Rebuilds the static records if needed, writes the camera-relative positions, uploads into the next of the
     * two textures and resets the per-frame entity recording.
     */
    public static void beginFrame(Vec3 camera) {
        // Newly finished halo volumes force a rebuild, because rebuildStatic is where their texels
        // are written.
        if (DecoHaloVolumes.finishReady()) staticDirty = true;
        prepareStatic();
        DecoPbrLights.writeHaloMasks();
        // The grid origin is subtracted from the camera in double before narrowing, so the floats
        // stay small and precise far from the world origin.
        put(0, STATIC_FOUND.size(), (float) (gridOrigin.getX() - camera.x), (float) (gridOrigin.getY() - camera.y), (float) (gridOrigin.getZ() - camera.z));
        for (int i = 0; i < STATIC_FOUND.size(); i++) {
            StaticBlock block = STATIC_FOUND.get(i);
            int header = STATIC_HEADER_BASE + i * STATIC_HEADER_TEXELS;
            int hi = header * 4;
            // Floats 0..2 of the header are the block's camera-relative position. Float 11 is the
            // w of header texel 2, which rebuildStatic leaves zero.
            DATA.put(hi, (float) (block.pos().getX() - camera.x));
            DATA.put(hi + 1, (float) (block.pos().getY() - camera.y));
            DATA.put(hi + 2, (float) (block.pos().getZ() - camera.z));
            // The current frame of the block's halo sprite, if it has an animated one.
            DecoHaloVolumes.Volume volume = DecoHaloVolumes.get(block.geometry());
            // floorMod keeps the frame in 0..frames-1: frame 7 of 5 frames gives 2.
            DATA.put(hi + 11, volume != null && volume.sprite() != null
                ? Math.floorMod(DecoSpriteFrames.frame(volume.sprite()), volume.frames()) : 0F);
        }
        if (enabled()) {
            // Nothing is uploaded while disabled, but the header data above is still written into
            // the buffer.
            current ^= 1;
            upload();
            DecoPbrSettings.boxFrame(DATA, 0);
        }
        entityCount = 0;
        currentModel = 0;
        currentElement = -1;
        // Entity records start right after the static ones, so each frame overwrites the previous
        // frame's entity records.
        elementCursor = staticElementCount;
        quadCursor = staticQuadCount;
    }

    private static void rebuildStatic() {
        int e = 0;
        int q = 0;
        int gl = 0;
        int gridTexels = 0;
        int written = 0;
        STATIC_INDEX.clear();
        // Blocks sharing a geometry share its records; each block only brings its own header.
        Map<StaticGeometry, int[]> shared = new IdentityHashMap<>();
        for (StaticBlock block : STATIC_FOUND) {
            StaticGeometry g = block.geometry();
            int[] at = shared.get(g);
            if (at == null) {
                // Layout stops at the first new geometry that would overflow. Every later block is
                // then dropped, even one that reuses geometry already written.
                if (e + g.elementCount() > MAX_ELEMENTS || q + g.quadCount() > MAX_QUADS) break;
                // A geometry that would overflow the glow region loses all its glowing cubes, but
                // its elements and quads are still written.
                int glowCount = gl + g.glowCount() > MAX_GLOW ? 0 : g.glowCount();
                int gridAt = 0;
                if (glowCount > 0 && g.glowGridTexels() > 0 && gridTexels + g.glowGridTexels() <= MAX_GLOW_GRID_TEXELS) {
                    for (int t = 0; t < g.glowGridTexels(); t++) put(GLOW_GRID_BASE + gridTexels + t, g.glowGrid[t * 4], g.glowGrid[t * 4 + 1], g.glowGrid[t * 4 + 2], g.glowGrid[t * 4 + 3]);
                    // The halo volume goes into the glow grid's two spare header texels.
                    DecoHaloVolumes.Volume volume = DecoHaloVolumes.of(g, g.glow, g.occluders);
                    if (volume != null) {
                        // Texel 2 takes the halo volume's min and cell size, and texel 3 its
                        // dimensions and first index plus one, so zero there means no volume.
                        put(GLOW_GRID_BASE + gridTexels + 2, volume.min()[0], volume.min()[1], volume.min()[2], volume.cell());
                        put(GLOW_GRID_BASE + gridTexels + 3, volume.dims()[0], volume.dims()[1], volume.dims()[2], volume.first() + 1F);
                    }
                    // Offset by one so zero means no grid.
                    gridAt = gridTexels + 1;
                    gridTexels += g.glowGridTexels();
                }
                for (int i = 0; i < glowCount; i++) {
                    int go = i * GLOW_FLOATS;
                    int texel = GLOW_BASE + (gl + i) * GLOW_TEXELS;
                    put(texel, g.glow[go], g.glow[go + 1], g.glow[go + 2], g.glow[go + 3]);
                    put(texel + 1, g.glow[go + 4], g.glow[go + 5], g.glow[go + 6], g.glow[go + 7]);
                }
                for (int i = 0; i < g.elementCount(); i++) {
                    int eo = i * ELEMENT_TEXELS * 4;
                    int texel = ELEMENT_BASE + (e + i) * ELEMENT_TEXELS;
                    // w is shifted into an absolute quad index: geometry placed at q = 120 with a
                    // local first of 4 gives 124.
                    put(texel, g.elements[eo], g.elements[eo + 1], g.elements[eo + 2], q + g.elements[eo + 6]);
                    put(texel + 1, g.elements[eo + 3], g.elements[eo + 4], g.elements[eo + 5], g.elements[eo + 7]);
                }
                for (int i = 0; i < g.quadCount(); i++) putQuad(q + i, g.quads, i * QUAD_FLOATS);
                // Remembers first element, first glowing cube, glow count written, and grid offset
                // plus one, for the next block sharing this geometry.
                at = new int[]{e, gl, glowCount, gridAt};
                shared.put(g, at);
                gl += glowCount;
                e += g.elementCount();
                q += g.quadCount();
            }
            // Texel 0 carries the first element in w, and beginFrame fills its xyz. Texel 1 holds
            // the element count, glow start, glow count and grid pointer. Texels 2 and 3 hold
            // block-local bounds padded by 0.01.
            int header = STATIC_HEADER_BASE + written * STATIC_HEADER_TEXELS;
            put(header, 0, 0, 0, at[0]);
            put(header + 1, g.elementCount(), at[1], at[2], at[3]);
            put(header + 2, g.bounds[0] - 0.01F, g.bounds[1] - 0.01F, g.bounds[2] - 0.01F, 0);
            put(header + 3, g.bounds[3] + 0.01F, g.bounds[4] + 0.01F, g.bounds[5] + 0.01F, 0);
            STATIC_INDEX.put(block.pos(), written);
            written++;
        }
        // Drop the blocks that did not fit.
        while (STATIC_FOUND.size() > written) STATIC_FOUND.remove(STATIC_FOUND.size() - 1);
        // The grid is rebuilt after trimming, so every stored slot index names a block that has a
        // header.
        rebuildGrid();
        staticElementCount = e;
        staticQuadCount = q;
        staticGlowCount = gl;
        staticGlowGridTexels = gridTexels;
        staticDirty = false;
        // A new version makes upload send every static region to each texture slot.
        staticVersion++;
    }

    private static void rebuildGrid() {
        // The grid is anchored at the scan window's lowest corner, so cell (0, 0, 0) is
        // foundOrigin minus (16, 8, 16).
        gridOrigin = foundOrigin.offset(-SCAN_XZ, -SCAN_Y, -SCAN_XZ);
        gridGeneration++;
        int cells = GRID_X * GRID_Y * GRID_Z;
        // Up to three block slots per cell in xyz, each the block's index plus one; further blocks are left out.
        for (int i = 0; i < cells; i++) put(GRID_BASE + i, 0, 0, 0, 0);
        // The occupied box starts inverted, so it stays inverted when no block covers a cell.
        int[] occupied = {GRID_X, GRID_Y, GRID_Z, -1, -1, -1};
        for (int b = 0; b < STATIC_FOUND.size(); b++) {
            StaticBlock block = STATIC_FOUND.get(b);
            float[] bounds = block.geometry().bounds;
            int bx = block.pos().getX() - gridOrigin.getX();
            int by = block.pos().getY() - gridOrigin.getY();
            int bz = block.pos().getZ() - gridOrigin.getZ();
            int x0 = Math.max(0, bx + (int) Math.floor(bounds[0]));
            // Subtracting 1e-4 keeps a box that ends exactly on a block face in its own cell. With
            // bx = 5, bounds 0..1 give cells 5..5, and bounds 0..1.5 give 5..6.
            int x1 = Math.min(GRID_X - 1, bx + (int) Math.floor(bounds[3] - 1.0E-4F));
            int y0 = Math.max(0, by + (int) Math.floor(bounds[1]));
            int y1 = Math.min(GRID_Y - 1, by + (int) Math.floor(bounds[4] - 1.0E-4F));
            int z0 = Math.max(0, bz + (int) Math.floor(bounds[2]));
            int z1 = Math.min(GRID_Z - 1, bz + (int) Math.floor(bounds[5] - 1.0E-4F));
            if (x0 <= x1 && y0 <= y1 && z0 <= z1) {
                occupied[0] = Math.min(occupied[0], x0); occupied[1] = Math.min(occupied[1], y0); occupied[2] = Math.min(occupied[2], z0);
                occupied[3] = Math.max(occupied[3], x1); occupied[4] = Math.max(occupied[4], y1); occupied[5] = Math.max(occupied[5], z1);
            }
            for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) {
                // This grid is ordered x, then z, then y, unlike the glow grid's x, y, z order.
                int i = (GRID_BASE + x + GRID_X * (z + GRID_Z * y)) * 4;
                for (int slot = 0; slot < 3; slot++) {
                    // The first empty slot takes b + 1, so block 0 is stored as 1. A fourth block
                    // covering the same cell is left out.
                    if (DATA.get(i + slot) == 0) {
                        DATA.put(i + slot, b + 1);
                        break;
                    }
                }
            }
        }
        System.arraycopy(occupied, 0, OCCUPIED, 0, 6);
        // The maxima are written exclusive. With nothing laid out this writes (33, 17, 33) and (0,
        // 0, 0).
        put(GRID_BASE + cells, occupied[0], occupied[1], occupied[2], 0);
        put(GRID_BASE + cells + 1, occupied[3] + 1, occupied[4] + 1, occupied[5] + 1, 0);
    }

    /**
     * Texels 0..3 hold each corner's xyz plus its u (source floats 12, 14, 16, 18). Texel 4
     * gathers the four v values (floats 13, 15, 17, 19).
     */
    private static void putQuad(int index, float[] src, int o) {
        int texel = QUAD_BASE + index * QUAD_TEXELS;
        put(texel, src[o], src[o + 1], src[o + 2], src[o + 12]);
        put(texel + 1, src[o + 3], src[o + 4], src[o + 5], src[o + 14]);
        put(texel + 2, src[o + 6], src[o + 7], src[o + 8], src[o + 16]);
        put(texel + 3, src[o + 9], src[o + 10], src[o + 11], src[o + 18]);
        put(texel + 4, src[o + 13], src[o + 15], src[o + 17], src[o + 19]);
    }

    /**
     * Starts recording an entity model and returns the overlay value carrying its id, or no overlay while
     * capturing or when the shading is not ours.
     */
    public static int beginModelOverlay() {
        // With currentModel at 0, the beginBox calls that follow record nothing.
        if (capturing || !DecoBlockRenderTypes.shadingIsOurs()) { currentModel = 0; return OverlayTexture.NO_OVERLAY; }
        return overlay(beginModel());
    }

    public static void setCapturing(boolean value) { capturing = value; }

    /**
     * Clearing both makes stray beginBox and quad calls after a model a no-op.
     */
    public static void endModel() {
        currentModel = 0;
        currentElement = -1;
    }

    /**
     * Returns 0 while disabled or once 2047 models are recorded this frame. The header's x is the
     * absolute first element, static elements included.
     */
    public static int beginModel() {
        if (!enabled() || entityCount >= MAX_ENTITY) {
            currentModel = 0;
            return 0;
        }
        int id = ++entityCount;
        currentModel = id;
        currentElement = -1;
        // The element count is raised as each box starts.
        put(ENTITY_HEADER_BASE + id - 1, elementCursor, 0, 0, 0);
        return id;
    }

    // The id's low 14 bits with a marker bit go in u, the rest in v.
    public static int overlay(int id) {
        if (id <= 0) return OverlayTexture.NO_OVERLAY;
        int u = ID_MARK | (id & 16383);
        int v = id >> 14;
        return u | (v << 16);
    }

    /**
     * With no current model, or the element region full, currentElement stays -1 and the next
     * quads are ignored.
     */
    public static void beginBox() {
        currentElement = -1;
        if (currentModel <= 0 || elementCursor >= MAX_ELEMENTS) return;
        currentElement = ELEMENT_BASE + elementCursor * ELEMENT_TEXELS;
        elementCursor++;
        // Inverted bounds, widened by each quad; w holds the first quad, then the quad count.
        put(currentElement, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, quadCursor);
        put(currentElement + 1, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, 0);
        int header = (ENTITY_HEADER_BASE + currentModel - 1) * 4;
        // Raises the element count kept in the y of the model's header.
        DATA.put(header + 1, DATA.get(header + 1) + 1);
    }

    /** Records one quad of the current box, transformed by the pose, and widens the box around it. */
    public static void quad(Matrix4f pose, float[] v1, float[] v2, float[] v3, float[] v4,
                            float u0, float v0, float u1, float v1tex, Vector3fc outward) {
        // Quads are dropped once no box is open or the quad region is full. The box's bounds are
        // then left as they are.
        if (currentElement < 0 || quadCursor >= MAX_QUADS) return;
        POSED[0].set(v1[0], v1[1], v1[2]);
        POSED[1].set(v2[0], v2[1], v2[2]);
        POSED[2].set(v3[0], v3[1], v3[2]);
        POSED[3].set(v4[0], v4[1], v4[2]);
        // transformPosition applies the whole pose, translation included, so the records hold
        // posed positions.
        for (Vector3f p : POSED) pose.transformPosition(p);
        float[] uv = QUAD_UV;
        // The UV rectangle is assigned to the corners in the order (u0, v0), (u1, v0), (u1, v1),
        // (u0, v1).
        uv[0] = u0; uv[1] = v0;
        uv[2] = u1; uv[3] = v0;
        uv[4] = u1; uv[5] = v1tex;
        uv[6] = u0; uv[7] = v1tex;
        writeQuad(QUAD_DATA, 0, POSED, uv, outward, TMP_A, TMP_B, TMP_N);
        putQuad(quadCursor, QUAD_DATA, 0);
        quadCursor++;
        // e is the box's first float. Its min xyz sit at +0..2, max xyz at +4..6, and the quad
        // count at +7, next to the first quad written by beginBox.
        int e = currentElement * 4;
        for (Vector3f p : POSED) {
            DATA.put(e, Math.min(DATA.get(e), p.x - 0.001F));
            DATA.put(e + 1, Math.min(DATA.get(e + 1), p.y - 0.001F));
            DATA.put(e + 2, Math.min(DATA.get(e + 2), p.z - 0.001F));
            DATA.put(e + 4, Math.max(DATA.get(e + 4), p.x + 0.001F));
            DATA.put(e + 5, Math.max(DATA.get(e + 5), p.y + 0.001F));
            DATA.put(e + 6, Math.max(DATA.get(e + 6), p.z + 0.001F));
        }
        DATA.put(e + 7, DATA.get(e + 7) + 1);
    }

    private static void put(int texel, float a, float b, float c, float d) {
        int i = texel * 4;
        DATA.put(i, a).put(i + 1, b).put(i + 2, c).put(i + 3, d);
    }

    /**
     * Each texture is created on first use, as a WIDTH x ROWS RGBA32 float texture.
     */
    private static DecoDataTexture texture(int index) {
        if (TEXTURES[index] == null) {
            TEXTURES[index] = DecoDataTexture.create("Decocraft model boxes " + index, GpuFormat.RGBA32_FLOAT, WIDTH, ROWS);
        }
        return TEXTURES[index];
    }

    private static void upload() {
        int elementEnd = ELEMENT_BASE + Math.max(elementCursor, staticElementCount) * ELEMENT_TEXELS;
        int quadEnd = QUAD_BASE + Math.max(quadCursor, staticQuadCount) * QUAD_TEXELS;
        // A slot behind on the static version gets every region whole; otherwise only the headers and the
        // per-frame entity records go up.
        if (staticVersionUploaded[current] != staticVersion) {
            // Rows 0..3 hold every header. The other ranges end at the last written texel, rounded
            // up to whole rows.
            uploadRows(0, ELEMENT_BASE / WIDTH);
            uploadRows(ELEMENT_BASE / WIDTH, rowsTo(elementEnd));
            uploadRows(QUAD_BASE / WIDTH, rowsTo(quadEnd));
            if (staticGlowCount > 0) uploadRows(GLOW_BASE / WIDTH, rowsTo(GLOW_BASE + staticGlowCount * GLOW_TEXELS));
            uploadRows(GRID_BASE / WIDTH, rowsTo(GLOW_GRID_BASE + staticGlowGridTexels));
            staticVersionUploaded[current] = staticVersion;
        } else {
            // Rows 0 and 1 are the entity headers. The static-header rows go up every frame,
            // because beginFrame rewrites their camera-relative positions.
            uploadRows(0, STATIC_HEADER_BASE / WIDTH);
            uploadRows(STATIC_HEADER_BASE / WIDTH, rowsTo(STATIC_HEADER_BASE + STATIC_FOUND.size() * STATIC_HEADER_TEXELS));
            // The halo masks live in the grid cells.
            if (masksUploaded[current] != masksVersion) {
                uploadRows(GRID_BASE / WIDTH, rowsTo(GLOW_GRID_BASE));
            }
            // Entity records go up from the row holding the first non-static element, so a row
            // shared with static data is re-sent with the same values.
            uploadRows((ELEMENT_BASE + staticElementCount * ELEMENT_TEXELS) / WIDTH,
                Math.min(ROWS, (elementEnd + WIDTH - 1) / WIDTH));
            uploadRows((QUAD_BASE + staticQuadCount * QUAD_TEXELS) / WIDTH,
                Math.min(ROWS, (quadEnd + WIDTH - 1) / WIDTH));
        }
        // Set in both branches, since the full upload already includes the grid rows that carry
        // the masks.
        masksUploaded[current] = masksVersion;
    }

    /**
     * Rounds up to whole rows and clamps to ROWS: texel 20485 gives (20485 + 1023) / 1024 = 21
     * rows.
     */
    private static int rowsTo(int end) {
        return Math.min(ROWS, (end + WIDTH - 1) / WIDTH);
    }

    private static void uploadRows(int from, int to) {
        // from is inclusive and to exclusive. Empty or reversed ranges upload nothing.
        if (to > from) texture(current).upload(DATA, from, to - from);
    }

    public static GpuTextureView view() {
        return texture(current).view();
    }

    /**
     * Resetting the uploaded versions makes textures created later receive a full upload.
     */
    public static void close() {
        for (int i = 0; i < TEXTURES.length; i++) {
            if (TEXTURES[i] != null) {
                TEXTURES[i].close();
                TEXTURES[i] = null;
            }
        }
        staticVersionUploaded[0] = staticVersionUploaded[1] = -1;
    }
}
