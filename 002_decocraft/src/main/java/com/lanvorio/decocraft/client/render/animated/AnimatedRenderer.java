/*
 * Renders animated block entities in two phases: extractRenderState copies what a frame needs from
 * the block entity and its block into an AnimatedRenderState, and submit draws that state. Drawing
 * resolves a cached part tree through parseModel, poses it from a flat pose table or a keyframe
 * map, and then emits geometry. Output goes to a GPU path, immediate vertices, crumbling cracks,
 * display items and particle emitters. Several static caches are shared by every instance and by
 * the static preview helpers: trees, sprites, texture ids and glass verdicts. clearSpriteCache
 * drops them all together. beginSubmit and endSubmit bracket each submit and hold the recording
 * buffers in a static field.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvorio.decocraft.DecoException;
import com.lanvorio.decocraft.client.music.HeldPose;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.particles.ParticleEmitterManager;
import com.lanvorio.decocraft.client.particles.SnowstormEmitter;
import com.lanvorio.decocraft.client.particles.SnowstormParticleRenderer;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.client.render.mirror.MirrorWorldRenderer;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecoBedBlock;
import com.lanvorio.decocraft.common.blocks.DecoConnectingBlock;
import com.lanvorio.decocraft.common.blocks.DecoLift;
import com.lanvorio.decocraft.common.blocks.DecoLight;
import com.lanvorio.decocraft.common.blocks.RecordPlayerBlock;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.music.DancePlayer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBHiddenFaces;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BlockbenchLoader;
import com.lanvorio.decocraft.models.bbmodel.DecoTranslucency;
import com.lanvorio.decocraft.models.bbmodel.MaterialParts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * BlockEntityRenderer for DecoCraft animated blocks
 */
public class AnimatedRenderer
        implements BlockEntityRenderer<AnimatedTileEntity, AnimatedRenderer.AnimatedRenderState> {

    /**
     * Name of the synthetic root node, which also starts every node path built in buildOutliners.
     */
    private static final String ROOT = "ROOT";
    /**
     * Used both to find the block atlas in spriteFor and to build the opaque and translucent
     * render types.
     */
    private static final Identifier BLOCK_ATLAS =
            Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    /**
     * Material name to sprite; holds only lookups made after the atlas was found.
     */
    private static final Map<String, TextureAtlasSprite> SPRITE_CACHE = new HashMap<>();
    /**
     * Full part-texture id to sprite, filled by spriteFor(Identifier) for per-face textures.
     */
    private static final Map<Identifier, TextureAtlasSprite> PART_SPRITES = new HashMap<>();
    /**
     * Material name to its decocraft block/ id, so repeated lookups do not rebuild the Identifier.
     */
    private static final Map<String, Identifier> TEX_ID_CACHE = new HashMap<>();
    /**
     * One parsed tree per key, shared by every block entity that uses it; each parseModel call
     * re-poses the shared tree, so a caller must draw before the next parse changes it.
     */
    private static final Map<CacheKey, CachedModel> MODEL_CACHE = new HashMap<>();

    /**
     * Record equality compares all four components, so the same model at another scale, material
     * or part set gets its own tree.
     */
    private record CacheKey(BBModel model, float scale, String material, String parts) {
    }

    /**
     * Drop all render caches: parsed models, glass verdicts, GPU renderer state and sprites.
     * They are rebuilt on demand.
     */
    public static void clearSpriteCache() {
        // Cleared together because cached trees hold hidden-face masks and part sprites resolved
        // from the textures being dropped.
        MODEL_CACHE.clear();
        GLASS.clear();
        AnimatedGpuRenderer.reset();
        SPRITE_CACHE.clear();
        PART_SPRITES.clear();
        TEX_ID_CACHE.clear();
        // Forces the next spriteFor call to fetch the atlas again from the texture manager.
        cachedAtlas = null;
    }

    /**
     * Per-model cache entry: the parsed part tree, flattened for per-frame posing, plus the pose
     * source it was last posed from, so an unchanged pose skips re-applying.
     */
    private static class CachedModel {
        final BBModel model;
        final JsonContainer.Entry meta;
        final BlockbenchLoader.BlockbenchSetting settings;
        /**
         * The decocraft models/block/<model>.bbmodel id built in parseModel.
         */
        final Identifier location;
        final AnimatedModelRenderer renderer;
        /** Every node, renderer first, depth-first — the flat tree {@link #applyPose} walks. */
        final AnimatedModelRenderer[] nodes;
        /** Parent's index in {@link #nodes}, −1 for the renderer. */
        final int[] parents;
        /** The flat-pose layout {@link #slots} was bound to (by identity). */
        AnimatedTileEntity.@Nullable PoseLayout boundLayout;
        /** Node → pose slot in the bound layout; negative = the node has no slot. */
        int[] slots;
        /**
         * Last pose source applied to this tree: a FlatPose, the REST marker, or null after
         * keyframes. Together with appliedVersion it lets a repeat call return early.
         */
        @Nullable Object applied;
        int appliedVersion;

        CachedModel(BBModel model, JsonContainer.Entry meta, BlockbenchLoader.BlockbenchSetting settings,
                Identifier location, AnimatedModelRenderer renderer) {
            this.model = model;
            this.meta = meta;
            this.settings = settings;
            this.location = location;
            this.renderer = renderer;
            // Flattening once at build time means each pose pass is a plain loop over arrays
            // rather than a recursive walk.
            List<AnimatedModelRenderer> order = new ArrayList<>();
            List<Integer> parentOf = new ArrayList<>();
            // For a root with children A and B, where A holds A1, nodes becomes [root, A, A1, B]
            // and parents becomes [-1, 0, 1, 0].
            flatten(renderer, -1, order, parentOf);
            nodes = order.toArray(new AnimatedModelRenderer[0]);
            parents = new int[parentOf.size()];
            for (int i = 0; i < parents.length; i++) parents[i] = parentOf.get(i);
        }

        /**
         * Pre-order walk: a node's index is taken before its children are visited, so every parent
         * index is lower than its children's. applyPose, applyKeyframes and markMovingBranches
         * rely on this.
         */
        private static void flatten(AnimatedModelRenderer node, int parent, List<AnimatedModelRenderer> order,
                List<Integer> parentOf) {
            int self = order.size();
            order.add(node);
            parentOf.add(parent);
            for (AnimatedModelRenderer child : node.children) flatten(child, self, order, parentOf);
        }
    }

    /** Receives the geometry and matrix of each moving bone walked by {@link #bones}. */
    public interface BoneSink {
        /**
         * Called for each bone just before its cubes are written, once per layer when a glass
         * layer splits the bone.
         */
        VertexConsumer buffer(RenderType type);

        /**
         * Receives a copy of the bone's pose matrix after its cubes were written to the buffer
         * from buffer().
         */
        void bone(Matrix4f matrix);
    }

    /**
     * Shared default for absent rotation or position channels; it is only read here.
     */
    private static final float[] ZERO3 = {0.0F, 0.0F, 0.0F};
    /**
     * Compared by identity in renderDisplayItems to tell a slot with no pose from one with a pose
     * of its own.
     */
    private static final Map<UUID, Map<BBModelParts.Channel, float[]>> EMPTY_KEYFRAMES = Collections.emptyMap();
    /**
     * Lazily fetched block atlas, shared by both spriteFor overloads and by glass.
     */
    private static TextureAtlas cachedAtlas = null;

    public AnimatedRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public AnimatedRenderState createRenderState() {
        // A fresh state object; extractRenderState fills it and submit reads it.
        return new AnimatedRenderState();
    }

    @Override
    public void extractRenderState(AnimatedTileEntity te, AnimatedRenderState state, float partialTick, Vec3 cameraPos,
                                    ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        // Fills the base state fields, including breakProgress, which submitCracks reads.
        BlockEntityRenderer.super.extractRenderState(te, state, partialTick, cameraPos, crumblingOverlay);
        // Publishes the frame's partial tick through the static field on DancePlayer.
        DancePlayer.framePartial = partialTick;
        // A removed block entity still being rendered: switch to the live one at the same position.
        if (te.isRemoved() && te.hasLevel()
                && te.getLevel().getBlockEntity(te.getBlockPos()) instanceof AnimatedTileEntity live
                && !live.isRemoved()) {
            // The rest of extraction then reads the live entity, so its timer, state and items are
            // current.
            te = live;
        }
        // mirror pass: never tick here, the shared block entity is ticked by the main pass
        boolean mirrorPass = MirrorWorldRenderer.RENDERING_MIRROR;
        // Advances the block's animation clock; doing this in the mirror pass too would move the
        // clock twice per frame.
        if (!mirrorPass) te.updateTimer();

        // Checked after the swap, so a removed entity without a live replacement draws nothing.
        if (!te.hasLevel() || te.isRemoved()) {
            state.isValid = false;
            return;
        }

        BlockState blockState = te.getBlockState();
        // Facing is required because the block transform rotates by it; blocks without it are not
        // drawn.
        if (!blockState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            state.isValid = false;
            return;
        }

        state.facing = blockState.getValue(BlockStateProperties.HORIZONTAL_FACING);
        // Only a block with a LIT property that is false counts as off; blocks without the
        // property always draw on.
        state.off = blockState.hasProperty(DecoLight.LIT) && !blockState.getValue(DecoLight.LIT);
        state.lifted = DecoLift.lifted(blockState);
        // rest offset supplied by the block (DecoAnimatedBlock.restOffset)
        state.rest = blockState.getBlock() instanceof DecoAnimatedBlock rests
                ? rests.restOffset(te.getLevel(), te.getBlockPos())
                : 0.0;
        // A positive sub-rotation overrides facing in applyBlockTransform.
        state.subRotation = te.getSubRotation();
        // Cleared here so that only the connecting-block branch below turns it on.
        state.displayOnly = false;
        // Four block kinds carry meta and model; any other block leaves them unset, and the null
        // check below rejects the block.
        if (blockState.getBlock() instanceof DecoAnimatedBlock block) {
            state.meta = block.meta;
            state.model = block.model;
        } else if (blockState.getBlock() instanceof DecoConnectingBlock connecting) {
            state.meta = connecting.meta;
            state.model = connecting.model;
            state.displayOnly = true; // no geometry — display items and particles only
        } else if (blockState.getBlock() instanceof RecordPlayerBlock recordPlayerBlock) {
            state.meta = recordPlayerBlock.meta;
            state.model = recordPlayerBlock.model;
        } else if (blockState.getBlock() instanceof DecoBedBlock bedBlock) {
            state.meta = bedBlock.meta;
            state.model = bedBlock.model;
        }
        if (state.meta == null || state.model == null) {
            state.isValid = false;
            return;
        }

        BlockPos pos = te.getBlockPos();
        // Throttled blocks reuse the previous frame's keyframes; the mirror pass never substitutes.
        state.keyframes = !mirrorPass && !samplesThisFrame(te, state.meta, pos, cameraPos)
                ? te.lastKeyframes() : te.getKeyframes();
        // A non-null flat pose takes precedence over keyframes in parseModel.
        state.pose = te.flatPose();
        state.blockPos = pos;
        state.packedLight = LightCoordsUtil.getLightCoords(te.getLevel(), pos);
        // Levels that are not a BlockAndTintGetter fall back to default cardinal lighting, as in
        // cardinalLightingOf.
        state.cardinalLighting = te.getLevel() instanceof BlockAndTintGetter tintGetter
                ? tintGetter.cardinalLighting() : CardinalLighting.DEFAULT;
        // Node hidden because a held-pose actor carries it (see {@link HeldPose}).
        state.excludeNode = HeldPose.carriedBone(te);
        state.cameraPos = cameraPos;

        // Display maps are built only for blocks with display slots and at least one item; the
        // items and rotations are copied into new maps for this frame.
        if (te.hasDisplaySlots() && !te.getDisplayItems().isEmpty()) {
            state.displayItems = new LinkedHashMap<>(te.getDisplayItems());
            state.displayPoses = new HashMap<>();
            state.displayOff = new HashSet<>();
            state.displaySpots = new HashMap<>();
            for (String slot : state.displayItems.keySet()) {
                // A slot without a world position gets no spot, so it emits no display-item
                // particles.
                Vec3 spot = te.displaySlotPosition(slot);
                if (spot != null) {
                    state.displaySpots.put(slot,
                            new DisplaySpot(spot, te.displayItemYaw(slot), te.modelScale()));
                }
                // Slots without their own block-entity state get no pose, so renderDisplayItems
                // treats them as still items.
                AnimatedTileEntity item = te.displayState(slot);
                if (item == null) continue;
                // As with the main entity, the item's clock ticks only in the main pass.
                if (!mirrorPass) item.updateTimer();
                state.displayPoses.put(slot, item.getKeyframes()); // item drives its own animation
                BlockState itemState = item.getBlockState();
                // An item whose own LIT is false draws with its off texture.
                if (itemState.hasProperty(DecoLight.LIT)
                        && !itemState.getValue(DecoLight.LIT)) {
                    state.displayOff.add(slot);
                }
            }
            state.displayRotations = new LinkedHashMap<>(te.getDisplayRotations());
        } else {
            state.displayItems = Collections.emptyMap();
            state.displayRotations = Collections.emptyMap();
        }
        state.isValid = true;
    }

    /**
     * Whether this block gets a fresh {@code getKeyframes()} pose this frame. Always for stale
     * poses, blocks within 24 blocks of the camera, models with player poses, music or an on_sit
     * script, and blocks the local player uses. Everything else refreshes on a stride (every 2
     * frames within 48 blocks, every 4 beyond), staggered by position.
     */
    private static boolean samplesThisFrame(AnimatedTileEntity te, JsonContainer.Entry meta,
                                            BlockPos pos, @Nullable Vec3 cameraPos) {
        // Without a camera, or when the block entity reports a stale pose, a new pose is always
        // taken.
        if (cameraPos == null || te.poseStale()) return true;
        // Squared distance from the block centre, compared against squared radii so no square root
        // is needed.
        double dx = pos.getX() + 0.5 - cameraPos.x;
        double dy = pos.getY() + 0.5 - cameraPos.y;
        double dz = pos.getZ() + 0.5 - cameraPos.z;
        double d2 = dx * dx + dy * dy + dz * dz;
        // For example, a block 20 blocks away gives 400, below 576, and always samples.
        if (d2 < 24.0 * 24.0) return true;
        // Models with player poses, music or an on_sit script are never throttled.
        if (meta.player_poses != null || meta.music != null
                || (meta.script != null && meta.script.on_sit != null)) return true;
        if (localPlayerUses(te, pos)) return true;
        // throttle: refresh this frame iff the counter lands on the block's stride slot
        int rate = d2 < 48.0 * 48.0 ? 2 : 4;
        // Spreads neighbouring blocks over different frames; for a block at (1, 2, 3) the stagger
        // is 7 + 26 + 9 = 42.
        int stagger = pos.getX() * 7 + pos.getY() * 13 + pos.getZ() * 3;
        // floorMod keeps the result non-negative for negative coordinates; with rate 4 and stagger
        // 42, frames 2, 6, 10 and so on sample.
        return Math.floorMod(AnimatedGpuRenderer.frame() + stagger, rate) == 0;
    }

    /**
     * Whether the local player uses this block: riding a seat sourced from it, being its actor,
     * or aiming at it.
     */
    private static boolean localPlayerUses(AnimatedTileEntity te, BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        // No local player means no use, for example on menus or while the world loads.
        if (mc.player == null) return false;
        // Riding a seat entity whose source is this block counts as use.
        if (mc.player.getVehicle() instanceof DecoSeatEntity seat
                && pos.equals(seat.sourcePos())) return true;
        if (mc.player.getUUID().equals(te.actor())) return true;
        // The crosshair counts only when it hits this exact block position.
        return mc.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK && pos.equals(hit.getBlockPos());
    }

    /**
     * Submit the animated model, its crumbling cracks, and the block's particles.
     *
     * Display-only blocks take an early out: display items + particles, no geometry.
     */
    @Override
    public void submit(AnimatedRenderState state, PoseStack matrices, SubmitNodeCollector queue,
                       CameraRenderState camera) {
        ProfilerFiller prof = Profiler.get();
        // Every push is matched by the pop in the outer finally, including on the early returns.
        prof.push("decocraft_animated");
        try {
            if (!state.isValid || state.meta == null || state.model == null) {
                return;
            }
            // Must pair with endSubmit; the inner finally guarantees the flush even if a draw
            // throws.
            beginSubmit();
            try {
                if (submitDisplayOnly(state, matrices, camera)) return;
                // Geometry, cracks and particles all draw into the same submitBuffers source, so
                // one endSubmit flushes all of them.
                submitGeometry(state, matrices);
                submitCracks(state, matrices);
                renderParticles(state, matrices, submitBuffers(), camera);
            } finally {
                endSubmit(queue);
            }
        } finally {
            prof.pop();
        }
    }

    /** Open recording for the current renderer-state submit. */
    protected static void beginSubmit() {
        // Records the submit into new buffers unless DecoBlockRenderTypes reports the shading as
        // ours, in which case null makes submitBuffers draw immediately.
        submitting = DecoBlockRenderTypes.shadingIsOurs() ? null : new SubmitBuffers();
    }

    /** Close the current submit and flush any recorded geometry onto the collector. */
    protected static void endSubmit(SubmitNodeCollector queue) {
        // The field is cleared before flushing, so any submitBuffers call after this point falls
        // back to immediate drawing.
        SubmitBuffers recorded = submitting;
        submitting = null;
        if (recorded != null) recorded.submitTo(queue);
    }

    /** Buffer source for the current submit: recorded unless shading is ours, else immediate. */
    protected static DecoBuffers submitBuffers() {
        SubmitBuffers recorded = submitting;
        // Only valid between beginSubmit and endSubmit for recording; outside them it always
        // returns the immediate source.
        return recorded != null ? recorded : DecoBuffers.immediate();
    }

    /** true = display-only block: display items + particles, no geometry. */
    protected final boolean submitDisplayOnly(AnimatedRenderState state, PoseStack matrices,
                                              CameraRenderState camera) {
        // Returns false for ordinary blocks so submit goes on to draw geometry.
        if (!state.displayOnly) return false;
        if (!state.displayItems.isEmpty()) {
            // null moving-filter: every display item renders
            renderDisplayItems(state, matrices, submitBuffers(), null);
        }
        // Particles still draw for display-only blocks, since submit returns before its own
        // particle call.
        renderParticles(state, matrices, submitBuffers(), camera);
        return true;
    }

    /** Main model + display items. */
    protected final void submitGeometry(AnimatedRenderState state, PoseStack matrices) {
        // The GPU path returns which part it could not handle; null means it handled everything.
        AnimatedModelRenderer.Part left = AnimatedGpuRenderer.submit(this, state);
        if (left != null) {
            // whatever the GPU path left over is drawn with immediate vertices
            ProfilerFiller prof = Profiler.get();
            prof.push("immediate");
            // The nested profiler section is named after the model, or "?" when the entry has no
            // model name.
            prof.push(state.meta.model != null ? state.meta.model : "?");
            try {
                renderGeometry(state, matrices, submitBuffers(), left);
            } finally {
                prof.pop();
                prof.pop();
            }
        }
        // Moving display items: handed to the GPU frame geometry when it accepts them, drawn now otherwise.
        if (left != AnimatedModelRenderer.Part.ALL && !state.displayPoses.isEmpty() && !AnimatedGpuRenderer.frameGeometry(
                state, buffers -> renderDisplayItems(state, new PoseStack(), buffers, Boolean.TRUE))) {
            renderDisplayItems(state, matrices, submitBuffers(), Boolean.TRUE);
        }
    }

    /** Recording for the current submit; null draws immediately. */
    private static @Nullable SubmitBuffers submitting;

    /** Shared instance for callers without a renderer context. */
    public static final AnimatedRenderer SHARED = new AnimatedRenderer(null);

    /** Pose the model for the block's facing, rest offset, lift and meta scale. */
    protected static void applyBlockTransform(AnimatedRenderState state, PoseStack pose) {
        // sub-rotation overrides facing, in 45° steps
        float yRot = state.subRotation > 0 ? (state.subRotation - 1) * 45.0f : state.facing.toYRot();
        // The rest offset is applied first, straight up in block space, before the lift and the
        // rotation.
        if (state.rest != 0.0) pose.translate(0.0, state.rest, 0.0);
        // The meta scale is taken through entryScale, so a missing or non-positive scale draws at
        // 1.
        applyBlockTransform(pose, yRot, entryScale(state.meta), state.lifted);
    }

    /** Applies the model's +1/16 lift (see DecoLift) before the block transform. */
    public static void applyBlockTransform(PoseStack pose, float yRotDegrees, float scale, boolean lifted) {
        // Translated before the rotation, so the 1/16 lift is always straight up whatever the
        // facing.
        if (lifted) pose.translate(0.0, DecoLift.HEIGHT, 0.0);
        applyBlockTransform(pose, yRotDegrees, scale);
    }

    /** Pose one display item at its slot: the locator position, the item rotation, the meta scale. */
    static void applyDisplayTransform(PoseStack pose, BBModelParts.Locator locator,
                                      @Nullable Float itemRot, JsonContainer.Entry item) {
        // Locator positions are in model pixels, so dividing by 16 turns them into blocks.
        pose.translate(locator.position.x / 16.0f, locator.position.y / 16.0f, locator.position.z / 16.0f);
        if (itemRot != null) {
            // The item yaw uses the same negative-Y axis as the block yaw; a null rotation leaves
            // the item aligned with the block.
            pose.mulPose(Axis.YN.rotationDegrees(itemRot));
        }
        // Scaled last, so the item scales about its own slot position rather than the block
        // origin.
        float scale = entryScale(item);
        if (scale != 1.0f) {
            pose.scale(scale, scale, scale);
        }
    }

    public static void applyBlockTransform(PoseStack pose, float yRotDegrees, float scale) {
        // Yaw first, then half-turns about X and then Z, all about the block origin; the corner
        // offset below is expressed in that rotated frame.
        pose.mulPose(Axis.YN.rotationDegrees(yRotDegrees));
        pose.mulPose(Axis.XN.rotationDegrees(180.0f));
        pose.mulPose(Axis.ZN.rotationDegrees(180.0f));

        // Offset to block corner
        double rad = Math.toRadians(yRotDegrees);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        // Compensates for rotating about the origin so the model stays inside its block. Yaw 0
        // gives (-0.5, 0, -0.5); yaw 90 gives (-0.5, 0, 0.5); yaw 180 gives (0.5, 0, 0.5).
        pose.translate(-0.5 * (cos + sin), 0.0, 0.5 * (sin - cos));

        // Applied after the offset, so scaling happens about the shifted origin; a scale of
        // exactly 1 skips the extra matrix step.
        if (scale != 1.0f) {
            pose.scale(scale, scale, scale);
        }
    }

    /**
     * The entry's authored scale, or 1 when there is no entry or the scale is not positive.
     */
    public static float entryScale(JsonContainer.@Nullable Entry meta) {
        // For example, a scale of 0 or -2 gives 1, and 0.5 stays 0.5.
        return meta != null && meta.scale > 0 ? meta.scale : 1.0f;
    }

    /**
     * Walk the block model's moving bones: their geometry goes to {@code sink}, their matrices to
     * {@code matrices}. False when the state is invalid or the sprite is unavailable.
     */
    public boolean bones(AnimatedRenderState state, boolean rest, @Nullable BoneSink sink,
            @Nullable Consumer<Matrix4f> matrices) {
        if (!state.isValid || state.meta == null || state.model == null) return false;
        // Re-poses the shared cached tree from this state's pose or keyframes before the walk.
        AnimatedModelRenderer tree = parseModel(state.meta, state.model, state.keyframes, state.pose);
        // With a material set, the unlit texture for the on/off state is used; otherwise the model
        // name is the texture name.
        String material = state.meta.material != null ? DecoUnlitSprites.texture(state.meta, state.off)
                : state.meta.model;
        TextureAtlasSprite sprite = spriteFor(material);
        if (sprite == null) return false;
        // For glass models each moving bone is emitted twice, opaque faces first, then translucent
        // faces.
        boolean glass = glass(state.meta, state.model);
        RenderType layer = DecoBlockRenderTypes.forTransparency(BLOCK_ATLAS, false);
        // A new stack, so the bone matrices are relative to the block origin plus the block
        // transform, not to any caller's pose.
        PoseStack pose = new PoseStack();
        pose.pushPose();
        applyBlockTransform(state, pose);
        walkBones(tree, pose, rest, sprite, layer, glass ? DecoBlockRenderTypes.translucent(BLOCK_ATLAS) : null,
                state, sink, matrices);
        pose.popPose();
        return true;
    }

    /**
     * Visit each animated node with cubes; with a glass layer, the opaque and translucent faces are
     * emitted as two bones.
     */
    protected static void walkBones(AnimatedModelRenderer tree, PoseStack pose, boolean rest, TextureAtlasSprite sprite,
            RenderType layer, @Nullable RenderType glassLayer, AnimatedRenderState state, @Nullable BoneSink sink,
            @Nullable Consumer<Matrix4f> matrices) {
        // The walk hands each node with its current pose; nodes that are not animated, or carry no
        // cubes, emit nothing.
        tree.walkMoving(pose, rest, (node, m) -> {
            if (!node.animated || !node.hasCubes()) return;
            if (sink != null) {
                if (glassLayer == null) {
                    node.renderOwnCubes(m, sink.buffer(layer), state.packedLight, OverlayTexture.NO_OVERLAY, sprite,
                            state.cardinalLighting);
                    // Copied because the stack's matrix keeps changing as the walk moves on.
                    sink.bone(new Matrix4f(m.last().pose()));
                } else {
                    try {
                        // Filter 1 writes the opaque faces to the main layer; filter 2 writes the
                        // translucent faces to the glass layer.
                        AnimatedModelRenderer.ModelBox.faceFilter(AnimatedModelRenderer.ModelBox.FACES_OPAQUE);
                        node.renderOwnCubes(m, sink.buffer(layer), state.packedLight, OverlayTexture.NO_OVERLAY,
                                sprite, state.cardinalLighting);
                        sink.bone(new Matrix4f(m.last().pose()));
                        AnimatedModelRenderer.ModelBox.faceFilter(AnimatedModelRenderer.ModelBox.FACES_GLASS);
                        node.renderOwnCubes(m, sink.buffer(glassLayer), state.packedLight,
                                OverlayTexture.NO_OVERLAY, sprite, state.cardinalLighting);
                        sink.bone(new Matrix4f(m.last().pose()));
                    } finally {
                        // Reset to 0 in finally, so later draws see every face even if a render
                        // call throws.
                        AnimatedModelRenderer.ModelBox.faceFilter(AnimatedModelRenderer.ModelBox.FACES_ALL);
                    }
                }
            }
            // The matrix goes out twice for glass, so the count matches the two bones the sink
            // received; it is the live stack matrix, so a consumer that keeps it must copy it.
            if (matrices != null) {
                matrices.accept(m.last().pose());
                if (glassLayer != null) {
                    matrices.accept(m.last().pose());
                }
            }
        });
    }

    /** Crumbling cracks: the whole model once more through the destroy-stage decal. */
    protected void submitCracks(AnimatedRenderState state, PoseStack pose) {
        ModelFeatureRenderer.CrumblingOverlay cracks = state.breakProgress;
        // A missing overlay or a negative progress means the block is not being broken.
        if (cracks == null || cracks.progress() < 0) return;
        // Clamped to the last destroy stage; for example, with ten stages a progress of 12 draws
        // stage 9.
        int stage = Math.min(cracks.progress(), ModelBakery.DESTROY_TYPES.size() - 1);
        // Wraps the destroy-stage buffer so vertices get decal UVs projected through the overlay's
        // camera pose.
        VertexConsumer decal = new SheetedDecalTextureGenerator(
                submitBuffers().getBuffer(ModelBakery.DESTROY_TYPES.get(stage)), cracks.cameraPose(), 1.0F);
        // Every buffer request returns the same decal consumer, so opaque and translucent passes
        // both draw cracks, over the whole model.
        renderGeometry(state, pose, type -> decal, AnimatedModelRenderer.Part.ALL);
    }

    public void renderGeometry(AnimatedRenderState state, PoseStack pose, DecoBuffers bufferSource,
            AnimatedModelRenderer.Part part) {
        if (!state.isValid || state.meta == null || state.model == null) return;
        // Re-poses the shared tree for this state, as bones does.
        AnimatedModelRenderer renderer = parseModel(state.meta, state.model, state.keyframes, state.pose);
        // No sprite means nothing draws, including display items, since the method returns first.
        TextureAtlasSprite sprite = spriteFor(DecoUnlitSprites.texture(state.meta, state.off));
        if (sprite == null) return;
        pose.pushPose();
        applyBlockTransform(state, pose);
        // The excluded node is skipped, so a bone carried by a held-pose actor is not drawn twice.
        drawLayers(renderer, pose, bufferSource, sprite, state.packedLight, state.meta, state.model,
                state.excludeNode, state.cardinalLighting, part);
        pose.popPose();
        // ANIMATED draws no display items; STATIC draws only still ones, and ALL draws all of
        // them, as chosen by displayFilter.
        if (part != AnimatedModelRenderer.Part.ANIMATED) {
            renderDisplayItems(state, pose, bufferSource, displayFilter(part));
        }
    }

    /** Draw the model; glass models split into an opaque pass and a translucent pass. */
    static void drawLayers(AnimatedModelRenderer renderer, PoseStack pose, DecoBuffers bufferSource,
            TextureAtlasSprite sprite, int light, JsonContainer.Entry meta, BBModel model, @Nullable String excludeNode,
            CardinalLighting lighting, AnimatedModelRenderer.Part part) {
        // Opaque buffer taken first; non-glass models draw everything into it.
        VertexConsumer vc = bufferSource.getBuffer(DecoBlockRenderTypes.forTransparency(BLOCK_ATLAS, false));
        // Glass verdicts come from the cached glass lookup, keyed by the entry.
        if (!glass(meta, model)) {
            renderer.renderFiltered(pose, vc, light, OverlayTexture.NO_OVERLAY, sprite, null, excludeNode, 1.0F, 1.0F,
                    1.0F, 1.0F, lighting, part);
            return;
        }
        try {
            // The same two face-filter passes as walkBones, with the translucent pass on its own
            // render type.
            AnimatedModelRenderer.ModelBox.faceFilter(AnimatedModelRenderer.ModelBox.FACES_OPAQUE);
            renderer.renderFiltered(pose, vc, light, OverlayTexture.NO_OVERLAY, sprite, null, excludeNode, 1.0F, 1.0F,
                    1.0F, 1.0F, lighting, part);
            AnimatedModelRenderer.ModelBox.faceFilter(AnimatedModelRenderer.ModelBox.FACES_GLASS);
            renderer.renderFiltered(pose, bufferSource.getBuffer(DecoBlockRenderTypes.translucent(BLOCK_ATLAS)), light,
                    OverlayTexture.NO_OVERLAY, sprite, null, excludeNode, 1.0F, 1.0F, 1.0F, 1.0F, lighting, part);
        } finally {
            // Always reset, so a later draw of any model sees all faces.
            AnimatedModelRenderer.ModelBox.faceFilter(AnimatedModelRenderer.ModelBox.FACES_ALL);
        }
    }

    /** Static geometry takes only still display items; anything else takes all of them. */
    protected static @Nullable Boolean displayFilter(AnimatedModelRenderer.Part part) {
        // Maps STATIC to FALSE (still items only), and every other part to null (all items).
        return part == AnimatedModelRenderer.Part.STATIC ? Boolean.FALSE : null;
    }

    /**
     * Draw the display items at their slot locators. {@code moving}: TRUE = only items with their
     * own pose, FALSE = only items without, null = all.
     */
    protected void renderDisplayItems(AnimatedRenderState state, PoseStack pose, DecoBuffers bufferSource,
            @Nullable Boolean moving) {
        // Nothing to draw without items or without display-slot locators on the block model.
        if (state.displayItems.isEmpty() || state.model.displaySlots == null) return;
        for (Map.Entry<String, ItemStack> entry : state.displayItems.entrySet()) {
            String slotName = entry.getKey();
            ItemStack displayStack = entry.getValue();
            if (displayStack.isEmpty()) continue;
            BBModelParts.Locator locator = state.model.displaySlots.get(slotName);
            // Items whose slot has no locator or no locator position are skipped.
            if (locator == null || locator.position == null) continue;
            // Only the path of the item id is used to find the matching entry and model.
            String itemId = BuiltInRegistries.ITEM.getKey(displayStack.getItem()).getPath();
            JsonContainer.Entry displayEntry = ModuleBlocks.MAT_TO_ENTRY.get(itemId);
            BBModel displayModel = ModuleBlocks.MAT_TO_BB_MODEL.get(itemId);
            if (displayEntry == null || displayModel == null) continue;
            // Slots without a pose get the shared EMPTY_KEYFRAMES instance, which the identity
            // test below relies on.
            Map<UUID, Map<BBModelParts.Channel, float[]>> displayPose = state.displayPoses.getOrDefault(slotName,
                    EMPTY_KEYFRAMES);
            // For example, with moving TRUE, a slot on EMPTY_KEYFRAMES is skipped; with FALSE, a
            // slot with its own pose is skipped.
            if (moving != null && moving.booleanValue() != (displayPose != EMPTY_KEYFRAMES)) continue;
            TextureAtlasSprite displaySprite = spriteFor(DecoUnlitSprites.texture(displayEntry,
                    state.displayOff.contains(slotName)));
            if (displaySprite == null) continue;
            // Parsed without a flat pose, so the item's tree is posed from its keyframes, or at
            // rest when they are empty.
            AnimatedModelRenderer displayRenderer = parseModel(displayEntry, displayModel, displayPose);
            pose.pushPose();
            // Block transform first, then slot, rotation and scale, so items follow the block's
            // facing, lift and rest offset.
            applyBlockTransform(state, pose);
            applyDisplayTransform(pose, locator, state.displayRotations.get(slotName), displayEntry);
            drawLayers(displayRenderer, pose, bufferSource, displaySprite, state.packedLight, displayEntry,
                    displayModel, null, state.cardinalLighting, AnimatedModelRenderer.Part.ALL);
            pose.popPose();
        }
    }

    /** The block's particle emitters, plus those of display items whose models have locators. */
    private void renderParticles(AnimatedRenderState state, PoseStack matrices, DecoBuffers vertexConsumers,
            CameraRenderState camera) {
        // Without a position or model there is no emitter key or anchor to draw from.
        if (state.blockPos == null || state.model == null) return;
        // Block emitters are looked up by position and model, facing and meta scale.
        renderEmitters(ParticleEmitterManager.getOrCreateEmitters(state.blockPos, state.model, state.facing,
                entryScale(state.meta)), state, matrices, vertexConsumers);
        // Only slots with a spot recorded during extraction can emit particles.
        for (Map.Entry<String, DisplaySpot> spot : state.displaySpots.entrySet()) {
            ItemStack stack = state.displayItems.get(spot.getKey());
            if (stack == null || stack.isEmpty()) continue;
            String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
            JsonContainer.Entry itemEntry = ModuleBlocks.MAT_TO_ENTRY.get(itemId);
            BBModel itemModel = ModuleBlocks.MAT_TO_BB_MODEL.get(itemId);
            if (itemEntry != null && itemModel != null && itemModel.locators != null
                    && !itemModel.locators.isEmpty()) {
                // The key joins block position, slot and item id, so two slots, or a changed item,
                // get their own emitters; the scale multiplies slot scale by item scale, for
                // example 0.5 × 2 = 1.
                renderEmitters(ParticleEmitterManager.getOrCreatePlacedEmitters("display:"
                        + state.blockPos.asLong() + ":" + spot.getKey() + ":" + itemId, itemModel,
                        spot.getValue().origin(), spot.getValue().yaw(),
                        spot.getValue().scale() * entryScale(itemEntry)), state, matrices, vertexConsumers);
            }
        }
    }

    private static void renderEmitters(@Nullable Map<String, SnowstormEmitter> emitters, AnimatedRenderState state,
            PoseStack matrices, DecoBuffers vertexConsumers) {
        // A null or empty emitter map draws nothing.
        if (emitters == null || emitters.isEmpty()) return;
        // All emitters of the block, including display-item emitters, are drawn relative to the
        // block's centre.
        Vec3 blockWorldPos = Vec3.atCenterOf(state.blockPos);
        for (SnowstormEmitter emitter : emitters.values()) {
            SnowstormParticleRenderer.render(emitter, matrices, vertexConsumers, state.packedLight, blockWorldPos,
                    state.cameraPos);
        }
    }

    public static AnimatedModelRenderer parseModel(JsonContainer.Entry meta, BBModel model,
            Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes) {
        // No flat pose here, so the tree is posed from the keyframes, or at rest when the map is
        // empty.
        return parseModel(meta, model, keyframes, null);
    }

    /**
     * The cached part tree for the model, posed from {@code pose} if given, else from
     * {@code keyframes}, else at rest.
     */
    public static AnimatedModelRenderer parseModel(JsonContainer.Entry meta, BBModel model,
            Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes,
            AnimatedTileEntity.@Nullable FlatPose pose) {
        // Same fallback as entryScale, so a non-positive scale shares the tree of scale 1.
        float scale = meta.scale > 0 ? meta.scale : 1.0f;
        // Entries without a material share the "default" key and settings.
        String material = meta.material != null ? meta.material : "default";
        CacheKey key = new CacheKey(model, scale, material, MaterialParts.key(meta));

        CachedModel cached = MODEL_CACHE.get(key);
        if (cached == null) {
            // Cache miss: the tree is built once per key and then only re-posed.
            Identifier loc =
                    Identifier.fromNamespaceAndPath("decocraft", "models/block/" + meta.model + ".bbmodel");
            BlockbenchLoader.BlockbenchSetting settings =
                    new BlockbenchLoader.BlockbenchSetting(loc, scale, false, false, material);
            AnimatedModelRenderer root = new AnimatedModelRenderer(
                    model.resolution.width, model.resolution.height, null, ROOT, settings);
            // The material's sprite; parts with their own texture resolve through spriteFor(Identifier).
            TextureAtlasSprite base = spriteFor(material);
            // Without a base sprite no part sprites are resolved, but hidden-face masks are still
            // computed with a null base.
            MaterialParts.FaceSprites partSprites = base == null ? null
                    : MaterialParts.sprites(model, meta, meta.model, base, AnimatedRenderer::spriteFor);
            Map<BBModelParts.Element, Integer> hidden =
                    BBHiddenFaces.masks(model, base, partSprites, MaterialParts.key(meta), meta.transparency);
            // Per-element z-fight offsets, stored on each cube node during the build.
            Map<BBModelParts.Element, float[]> pushes = BBHiddenFaces.pushes(model);
            // A fresh ElementBase is the reference group for top-level pivots; the root becomes
            // the parent of every top-level node.
            buildOutliners(model.resolution.width, model.resolution.height,
                    new BBModelParts.ElementBase(), model.outliner, model.uuidMap, root, ROOT, settings, hidden, pushes,
                    meta, model);
            cached = new CachedModel(model, meta, settings, loc, root);
            MODEL_CACHE.put(key, cached);
        }

        // A flat pose wins; then a non-empty keyframe map; otherwise the tree goes to rest.
        if (pose != null) applyPose(cached, pose);
        else if (keyframes != null && !keyframes.isEmpty()) applyKeyframes(cached, keyframes);
        else applyRest(cached);
        return cached.renderer;
    }

    /**
     * Restore every node to its base pose. Applied only on transition: skipped while the rest pose
     * is already applied.
     */
    private static void applyRest(CachedModel cached) {
        // Repeated rest calls are skipped once REST is latched; any other pose clears or replaces
        // the latch.
        if (cached.applied == REST) return;
        AnimatedModelRenderer[] nodes = cached.nodes;
        // Index 0 is always the root from flatten, so the loops start at 1 and leave the root's
        // pose alone.
        nodes[0].subtreeAnimated = false; // the root is never moving
        for (int i = 1; i < nodes.length; i++) {
            // Zero deltas and unit scale put the node back on its base pivot and rotation, not
            // animated.
            setNode(nodes[i], false, false, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
            nodes[i].subtreeAnimated = false;
        }
        cached.applied = REST;
    }

    /**
     * Pose from a flat pose table: a node with a present slot takes its nine values (rotation,
     * position, scale); every other node resets to base, animated if its parent is. Skipped when
     * this pose at this version is already applied.
     */
    private static void applyPose(CachedModel cached, AnimatedTileEntity.FlatPose pose) {
        // The same FlatPose object at the same version was already written into the tree.
        if (cached.applied == pose && cached.appliedVersion == pose.version()) return; // already posed
        AnimatedTileEntity.PoseLayout layout = pose.layout();
        AnimatedModelRenderer[] nodes = cached.nodes;
        int[] parents = cached.parents;
        // Layouts are compared by identity, so a new layout object forces a rebind even if it has
        // the same slots.
        if (cached.boundLayout != layout) { // rebind slots only when the layout changes
            int[] slots = new int[nodes.length];
            for (int i = 0; i < nodes.length; i++) slots[i] = layout.slot(nodes[i].uuid);
            cached.slots = slots;
            cached.boundLayout = layout;
        }
        int[] slots = cached.slots;
        float[] v = pose.values();
        boolean[] present = pose.present();
        for (int i = 1; i < nodes.length; i++) {
            int s = slots[i];
            int parent = parents[i];
            // parent > 0 skips the root's flag; the parent's flag is already set this pass, since
            // parents come first.
            boolean parentAnimated = parent > 0 && nodes[parent].animated;
            if (s >= 0 && present[s]) {
                // Each slot holds nine floats; for example slot 2 reads values 18 to 26 as
                // rotation, position, then scale.
                int o = s * 9;
                setNode(nodes[i], true, true, v[o], v[o + 1], v[o + 2], v[o + 3], v[o + 4], v[o + 5],
                        v[o + 6], v[o + 7], v[o + 8]);
            } else {
                // A node without a present slot rests at base but inherits animated from its
                // parent, so it still follows a moving parent.
                setNode(nodes[i], parentAnimated, false, 0f, 0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f);
            }
        }
        // Run after every node is set, because a parent's mark depends on all of its children.
        markMovingBranches(nodes, parents);
        cached.applied = pose;
        cached.appliedVersion = pose.version();
    }

    /**
     * Pose from a keyframe map: per node, rotation, position and scale channels each default to
     * rest when absent. Re-applied on every call.
     */
    private static void applyKeyframes(CachedModel cached, Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes) {
        AnimatedModelRenderer[] nodes = cached.nodes;
        int[] parents = cached.parents;
        for (int i = 1; i < nodes.length; i++) {
            AnimatedModelRenderer child = nodes[i];
            int parent = parents[i];
            boolean parentAnimated = parent > 0 && nodes[parent].animated; // parents precede children
            Map<BBModelParts.Channel, float[]> perChannel = child.uuid != null ? keyframes.get(child.uuid) : null;
            // A key present with a null channel map still counts as the node's own entry.
            boolean self = perChannel != null || child.uuid != null && keyframes.containsKey(child.uuid);
            float[] rot = ZERO3;
            float[] pos = ZERO3;
            float[] scale = null; // null = authored size
            if (perChannel != null) {
                float[] r = perChannel.get(BBModelParts.Channel.ROTATION); if (r != null) rot = r;
                float[] p = perChannel.get(BBModelParts.Channel.POSITION); if (p != null) pos = p;
                scale = perChannel.get(BBModelParts.Channel.SCALE);
            }
            // Absent rotation or position channels use ZERO3 and an absent scale uses 1, so only
            // the channels that are present move the node.
            setNode(child, parentAnimated || self, self,
                    rot[0], rot[1], rot[2], pos[0], pos[1], pos[2],
                    scale != null ? scale[0] : 1f, scale != null ? scale[1] : 1f,
                    scale != null ? scale[2] : 1f);
        }
        markMovingBranches(nodes, parents);
        // the map may be mutated in place, so no identity latch
        cached.applied = null;
    }

    /** Marker for "rest pose applied". */
    private static final Object REST = new Object();

    /**
     * Write one node's pose as offsets from its base: position and rotation deltas, absolute scale.
     */
    private static void setNode(AnimatedModelRenderer child, boolean animated, boolean self,
            float rx, float ry, float rz, float px, float py, float pz, float sx, float sy, float sz) {
        // Scale is stored absolute; position and rotation are offsets added to or subtracted from
        // the base values.
        child.animated = animated;
        child.scaleX = sx; child.scaleY = sy; child.scaleZ = sz;
        // X is subtracted while Y and Z are added, and pitch and yaw are subtracted while roll is
        // added; a change here would flip the matching motion.
        child.setPivot(child.basePivotX - px, child.basePivotY + py, child.basePivotZ + pz);
        child.pitch = child.basePitch - rx; child.yaw = child.baseYaw - ry; child.roll = child.baseRoll + rz;
        // at base unless the node has its own keys that move it
        child.atBase = !self
                || rx == 0f && ry == 0f && rz == 0f && px == 0f && py == 0f && pz == 0f
                        && sx == 1f && sy == 1f && sz == 1f;
    }

    /**
     * Recompute the moving marks over the flat tree, after every node is set for the frame: a
     * node's subtree is animated iff it is animated or holds an animated child.
     */
    private static void markMovingBranches(AnimatedModelRenderer[] nodes, int[] parents) {
        nodes[0].subtreeAnimated = false; // the root is never moving
        // First every node's mark is seeded from its own animated flag.
        for (int i = 1; i < nodes.length; i++) nodes[i].subtreeAnimated = nodes[i].animated;
        // Walking backwards visits each child before its parent. With nodes [root, A, A1, B], an
        // animated A1 marks A, and A's mark is then passed on to its parent.
        for (int i = nodes.length - 1; i > 0; i--) { // children sit after their parent → one reverse fold
            if (nodes[i].subtreeAnimated) nodes[parents[i]].subtreeAnimated = true;
        }
    }

    /**
     * {@link DecoTranslucency#glass} verdicts, cached per entry by identity and validated against
     * the model. Verdicts are only cached once the block atlas is available.
     */
    private static final Map<JsonContainer.Entry, Object[]> GLASS = new IdentityHashMap<>();

    /**
     * Verdicts are keyed by entry identity; a hit is used only when it was stored for the same
     * model object.
     */
    static boolean glass(JsonContainer.Entry meta, BBModel model) {
        Object[] known = GLASS.get(meta);
        if (known != null && known[0] == model) return (Boolean) known[1];
        boolean glass = DecoTranslucency.glass(meta, model);
        // Until the block atlas exists the verdict is recomputed on every call, so an early
        // verdict is never stored.
        if (cachedAtlas != null
                || Minecraft.getInstance().getTextureManager()
                        .getTexture(TextureAtlas.LOCATION_BLOCKS) instanceof TextureAtlas) {
            GLASS.put(meta, new Object[]{model, glass});
        }
        return glass;
    }

    /**
     * One builder per thread, reused across the recursion.
     */
    private static final ThreadLocal<StringBuilder> PATH_BUILDER =
            ThreadLocal.withInitial(() -> new StringBuilder(128));

    private static void buildOutliners(int texW, int texH, BBModelParts.ElementBase prevGroup,
                                       List<BBModelParts.OutlinerNode> nodes, Map<UUID, BBModelParts.ElementBase> uuidMap,
                                       AnimatedModelRenderer parent, String parentName,
                                       BlockbenchLoader.BlockbenchSetting setting,
                                       Map<BBModelParts.Element, Integer> hidden,
                                       Map<BBModelParts.Element, float[]> pushes,
                                       JsonContainer.Entry meta, BBModel model) {
        // One path builder, reset and snapshotted per child.
        StringBuilder pathBuilder = PATH_BUILDER.get();
        // Groups, cubes and locators are the only node kinds; any other kind throws a
        // DecoException and aborts the build.
        for (BBModelParts.OutlinerNode node : nodes) {
            BBModelParts.ElementBase elem;
            if (node instanceof BBModelParts.OutlinerGroup outlinerGroup) {
                // A group missing from the uuid map is used as its own element.
                elem = uuidMap.get(outlinerGroup.uuid);
                if (elem == null) elem = outlinerGroup;
            } else if (node instanceof BBModelParts.OutlinerCube) {
                elem = uuidMap.get(((BBModelParts.OutlinerCube) node).uuid);
            } else if (node instanceof BBModelParts.Locator) {
                continue; // Skip locators, handled separately
            } else {
                throw new DecoException("Invalid outliner node");
            }

            pathBuilder.setLength(0);
            // For example, a child "arm" under "ROOT/body" becomes "ROOT/body/arm"; the string is
            // taken before recursing, so the nested call's reset of the builder cannot change it.
            pathBuilder.append(parentName).append('/').append(elem.name);
            String name = pathBuilder.toString();
            // Only elements of type "cube" that are Elements get cube data; groups become empty
            // nodes.
            AnimatedModelRenderer child = new AnimatedModelRenderer(
                    texW, texH,
                    Objects.equals(elem.type, "cube") && elem instanceof BBModelParts.Element ? (BBModelParts.Element) elem : null,
                    name, setting);
            child.uuid = elem.uuid;

            // Pivots are relative to the enclosing group; an element at origin (8, 4, 8) inside a
            // group at (8, 0, 8) gets pivot (0, 4, 0).
            child.basePivotX = elem.origin.x - prevGroup.origin.x;
            child.basePivotY = elem.origin.y - prevGroup.origin.y;
            child.basePivotZ = elem.origin.z - prevGroup.origin.z;

            child.basePitch = elem.rotation.x;
            child.baseYaw = elem.rotation.y;
            child.baseRoll = elem.rotation.z;
            // Current pivot and rotation start equal to the base, so the tree draws at rest before
            // any pose is applied.
            child.setPivot(child.basePivotX, child.basePivotY, child.basePivotZ);
            child.pitch = child.basePitch;
            child.yaw = child.baseYaw;
            child.roll = child.baseRoll;

            parent.addChild(child);

            if (Objects.equals(elem.type, "cube") && elem instanceof BBModelParts.Element e) {
                // per-element hidden faces and z-fight push (see BBHiddenFaces)
                child.hiddenMask = hidden.getOrDefault(e, 0);
                child.facePush = pushes.get(e);
                // per-face textures: only faces with their own texture are recorded; the rest use the model sprite
                if (MaterialParts.any(model, meta) && e.faces != null) {
                    for (Map.Entry<Direction, BBModelParts.Face> fe : e.faces.entrySet()) {
                        Identifier own = MaterialParts.faceTexture(model, e, fe.getValue(), meta);
                        if (own != null) {
                            if (child.faceTextures == null) {
                                child.faceTextures = new Identifier[6];
                            }
                            child.faceTextures[fe.getKey().ordinal()] = own;
                        }
                    }
                }
                // Cubes in outliners become cuboids relative to their origin
                if (node instanceof BBModelParts.OutlinerCube) {
                    // Box offset from the cube's origin, then its size; from (2, 0, 2) to (6, 4,
                    // 6) with origin (4, 0, 4) gives offset (-2, 0, -2) and size (4, 4, 4).
                    child.addCuboid(
                            e.from.x - e.origin.x,
                            e.from.y - e.origin.y,
                            e.from.z - e.origin.z,
                            e.to.x - e.from.x,
                            e.to.y - e.from.y,
                            e.to.z - e.from.z
                    );
                }
            } else if (elem instanceof BBModelParts.OutlinerGroup group) {
                // The group's element becomes the reference for its children's pivots, and its
                // path becomes their prefix.
                buildOutliners(texW, texH, elem, group.children, uuidMap, child, name, setting, hidden, pushes, meta, model);
            }
        }
    }

    // render the model in the display screen
    public static void renderPreview(PoseStack matrixStack, JsonContainer.Entry meta, BBModel model, float yRot, int light) {
        // Draws immediately, since no buffer source is passed.
        AnimatedRenderer.renderPreview(matrixStack, meta, model, light, p -> applyBlockTransform(p, yRot, entryScale(meta)), null);
    }

    /**
     * Draw the model at rest into the caller's buffer source.
     */
    public static void renderPreview(PoseStack matrixStack, JsonContainer.Entry meta, BBModel model,
            float yRot, int light, DecoBuffers into) {
        AnimatedRenderer.renderPreview(matrixStack, meta, model, light, p -> applyBlockTransform(p, yRot, entryScale(meta)), into);
    }

    /**
     * The model in a display slot: parent block transform, then the slot locator, item rotation
     * and item scale.
     */
    public static void renderDisplayPreview(PoseStack matrixStack, float parentYRot, float parentScale,
            boolean parentLifted, BBModelParts.Locator locator, float itemRot,
            JsonContainer.Entry meta, BBModel model, int light) {
        // Parent block transform first, then the slot's own transform, matching the order used by
        // renderDisplayItems.
        AnimatedRenderer.renderPreview(matrixStack, meta, model, light, p -> {
            applyBlockTransform(p, parentYRot, parentScale, parentLifted);
            applyDisplayTransform(p, locator, itemRot, meta);
        }, null);
    }

    /**
     * Shared preview draw: resolve the sprite, parse the model at rest, and draw its layers under
     * the caller's transform — into {@code into}, or immediately when null. Draws nothing while the
     * texture isn't available.
     */
    private static void renderPreview(PoseStack pose, JsonContainer.Entry meta, BBModel model, int light,
            Consumer<PoseStack> transform, @Nullable DecoBuffers into) {
        Minecraft mc = Minecraft.getInstance();
        // Sprite from the entry's texture without an on/off state.
        TextureAtlasSprite sprite = spriteFor(DecoUnlitSprites.texture(meta));
        if (mc == null || sprite == null) return;
        // An empty keyframe map and no flat pose leave the shared tree at rest.
        AnimatedModelRenderer renderer = parseModel(meta, model, EMPTY_KEYFRAMES);
        DecoBuffers bufferSource = into != null ? into : DecoBuffers.immediate();
        pose.pushPose();
        transform.accept(pose);
        // Lighting comes from the client level when there is one, else the default.
        drawLayers(renderer, pose, bufferSource, sprite, light, meta, model, null, cardinalLightingOf(mc.level),
                AnimatedModelRenderer.Part.ALL);
        pose.popPose();
    }

    /**
     * The level's cardinal lighting, or {@link CardinalLighting#DEFAULT} without a level.
     */
    public static CardinalLighting cardinalLightingOf(@Nullable Level level) {
        // Null or non-tint levels give the default lighting.
        return level instanceof BlockAndTintGetter tintGetter
                ? tintGetter.cardinalLighting() : CardinalLighting.DEFAULT;
    }

    /**
     * Per-frame snapshot filled by extractRenderState; submit and the draw helpers read only from
     * it.
     */
    public static class AnimatedRenderState extends BlockEntityRenderState {
        public boolean isValid = false;
        public CardinalLighting cardinalLighting = CardinalLighting.DEFAULT;
        public Direction facing = Direction.NORTH;
        public JsonContainer.Entry meta;
        public BBModel model;
        public Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes;
        /** The flat pose read from the block entity; null = pose from {@code keyframes}. */
        public AnimatedTileEntity.@Nullable FlatPose pose;
        public int packedLight = 15728880;
        public BlockPos blockPos;
        public Vec3 cameraPos;
        public int subRotation = 0;
        public boolean off = false;
        /**
         * Display-only render: no model geometry, only display items + particles draw.
         */
        public boolean displayOnly = false;
        /** Raised by 1/16 — see DecoLift. */
        public boolean lifted = false;
        /** Vertical rest offset from the block (DecoAnimatedBlock.restOffset). 0 = off. */
        public double rest = 0.0;
        public boolean underlay = false;
        public Map<String, ItemStack> displayItems = Collections.emptyMap();
        public Map<String, Float> displayRotations = Collections.emptyMap();
        public Map<String, Map<UUID, Map<BBModelParts.Channel, float[]>>> displayPoses = Collections.emptyMap();
        /** Position, yaw and scale per occupied slot (the display items' particle emitter anchor). */
        public Map<String, DisplaySpot> displaySpots = Collections.emptyMap();
        /** Slots whose display item is switched off. */
        public Set<String> displayOff = Collections.emptySet();
        /** Node carrying a held-pose item, excluded from rendering. */
        public @Nullable String excludeNode;

        /** On/off render differently. */
        public int variantHash() {
            // Returns 1 for off and 0 for on, the only state that changes the variant.
            return off ? 1 : 0;
        }
    }

    /** One display slot's world position, yaw and scale — the display item's particle emitter anchor. */
    public record DisplaySpot(Vec3 origin, float yaw, float scale) {}

    /**
     * Get a texture sprite for a material, cached by material name. The block atlas is looked up
     * once through the TextureManager.
     */
    static TextureAtlasSprite spriteFor(String material) {
        TextureAtlasSprite sprite = SPRITE_CACHE.get(material);
        if (sprite != null) {
            return sprite;
        }
        // The atlas is fetched once, on the first lookup, and shared with the other overload.
        if (cachedAtlas == null) {
            cachedAtlas = (TextureAtlas) Minecraft.getInstance()
                    .getTextureManager()
                    .getTexture(BLOCK_ATLAS);
            // No atlas yet means no sprite; nothing is cached, so a later call tries again.
            if (cachedAtlas == null) return null;
        }

        // For example, a material "chair" resolves to decocraft:block/chair.
        Identifier texId = TEX_ID_CACHE.computeIfAbsent(material,
                mat -> Identifier.fromNamespaceAndPath("decocraft", "block/" + mat));

        // DecoPages sprite first, block atlas second
        sprite = DecoPages.sprite(texId);
        if (sprite == null) {
            sprite = cachedAtlas.getSprite(texId);
        }
        // The result is cached, so later calls for this material skip both lookups.
        SPRITE_CACHE.put(material, sprite);
        return sprite;
    }

    /**
     * Sprite for a fully-qualified part texture, cached by id. Same DecoPages-then-atlas order as
     * {@link #spriteFor(String)}, sharing {@code cachedAtlas}.
     */
    static TextureAtlasSprite spriteFor(Identifier texId) {
        // Same lookup as spriteFor(String), keyed by the full id instead of a material name.
        TextureAtlasSprite sprite = PART_SPRITES.get(texId);
        if (sprite != null) {
            return sprite;
        }
        if (cachedAtlas == null) {
            cachedAtlas = (TextureAtlas) Minecraft.getInstance()
                    .getTextureManager()
                    .getTexture(BLOCK_ATLAS);
            if (cachedAtlas == null) return null;
        }
        // DecoPages first, then the block atlas, as in the material overload.
        sprite = DecoPages.sprite(texId);
        if (sprite == null) {
            sprite = cachedAtlas.getSprite(texId);
        }
        // Cached per id until clearSpriteCache drops the map.
        PART_SPRITES.put(texId, sprite);
        return sprite;
    }
}
