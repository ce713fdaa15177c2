/*
 * Draws the decorative underlays that the per-level manager stores, in two passes each frame.
 * renderUnderlays walks every stored underlay and culls each by distance and frustum. It sends
 * mirror materials to renderMirrorUnderlay and static ones to renderUnderlay, which emits the
 * quads of a baked model cached per material id. submitMirrorFrames walks the same map for mirror
 * frames and animated underlays: it builds a render state, hands it to the GPU renderer, then
 * draws on the CPU whatever part comes back. The crack overlay of the block being broken is drawn
 * last, and one endBatch at the end of renderUnderlays flushes the main pass.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.SheetedDecalTextureGenerator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.UnderlayBreaking;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;
import com.lanvorio.decocraft.client.render.animated.AnimatedModelRenderer;
import com.lanvorio.decocraft.client.render.animated.AnimatedRenderer;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.client.render.mirror.MirrorRenderHooks;
import com.lanvorio.decocraft.client.render.mirror.MirrorRenderer;
import com.lanvorio.decocraft.client.render.mirror.MirrorTextureManager;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BlockbenchLoader;
import com.lanvorio.decocraft.models.bbmodel.BlockbenchModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Renders underlays in the world: uses a per-block distance cull plus the camera
 * frustum, and caches baked models per material id.
 *
 * Mirror-type underlays go through {@link AnimatedRenderer} for the shared
 * geometry render path, followed by {@link MirrorRenderer#emitMirrorPanes}
 * to emit the glass panes sampling the per-position mirror texture.
 */
public class UnderlayWorldRenderer {
    /**
     * Baked models keyed by material id, filled lazily by getBakedModel and never cleared in this
     * class. A material's model is built once and then shared by every position using it and by
     * the crack pass.
     */
    private static final Map<String, BlockbenchModel> MODEL_CACHE = new HashMap<>();
    /**
     * Random source handed to every getQuads call in this class; it is shared across all models
     * and calls.
     */
    private static final RandomSource random = RandomSource.create();

    /**
     * Y rotations that applyDirectionRotation applies about the block centre. NORTH has no entry,
     * so the model's unrotated orientation counts as facing north.
     */
    private static final Quaternionf QUAT_SOUTH = new Quaternionf().rotationY((float) Math.toRadians(180));
    private static final Quaternionf QUAT_WEST  = new Quaternionf().rotationY((float) Math.toRadians(90));
    private static final Quaternionf QUAT_EAST  = new Quaternionf().rotationY((float) Math.toRadians(-90));
    /**
     * Main-pass entry point. It returns before touching any buffer when no level is loaded or no
     * underlays are stored. Invalid entries are skipped. An underlay takes the mirror branch only
     * when its material has metadata, that metadata is flagged mirror, and a BB model exists. A
     * mirror material without a model falls through to the animated check and then the static
     * path.
     */
    public static void renderUnderlays(LevelRenderContext ctx) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;

        UnderlayManager manager = UnderlayManager.get(client.level);
        Map<BlockPos, UnderlayData> underlays = manager.getAllUnderlays();
        if (underlays.isEmpty()) return;

        PoseStack matrices = ctx.poseStack();
        Camera cam = ctx.gameRenderer().mainCamera();
        Vec3 camera = cam.position();
        DecoBuffers.Immediate immediate = DecoBuffers.immediate();
        Frustum frustum = cam.getCullFrustum();

        for (Map.Entry<BlockPos, UnderlayData> e : underlays.entrySet()) {
            BlockPos pos = e.getKey();
            UnderlayData data = e.getValue();
            if (!data.isValid()) continue;

            // Per-block distance cull: skip underlays further than 64 blocks away.
            if (pos.distToCenterSqr(camera) > 64 * 64) continue;

            // Frustum-cull against the block box grown by one block on each side.
            if (frustum != null && !frustum.isVisible(new AABB(pos).inflate(1))) continue;

            // Both maps are keyed by the same material id, so a missing key in either one simply
            // yields null here.
            JsonContainer.Entry meta = ModuleBlocks.MAT_TO_ENTRY.get(data.getMaterialId());
            BBModel mirrorModel = ModuleBlocks.MAT_TO_BB_MODEL.get(data.getMaterialId());
            if (meta != null && meta.mirror && mirrorModel != null) {
                renderMirrorUnderlay(matrices, immediate, pos, data, meta, mirrorModel);
                continue;
            }

            // Animated underlays are drawn by submitMirrorFrames instead.
            if (UnderlayAnimations.animated(data)) continue;

            // Reached only by valid, non-mirror, non-animated underlays that passed both culls.
            renderUnderlay(matrices, immediate, pos, data, camera);
        }

        // Break-animation overlay sits on top of all underlays so the crack
        // texture reads as drawn over the material rather than behind it.
        renderCracks(matrices, immediate, manager, camera);
        // Must run after renderCracks so the crack geometry buffered there is flushed together
        // with the underlay bodies.
        immediate.endBatch();
    }

    /**
     * Draws the break overlay only on the single underlay that UnderlayBreaking reports, and only
     * when its stage is at least 0; a null target or negative stage draws nothing. It uses the
     * same baked model, translation and facing rotation as renderUnderlay, so the cracks line up
     * with the body. Unlike the main loop it applies no distance or frustum cull.
     */
    private static void renderCracks(PoseStack matrices, DecoBuffers.Immediate immediate,
            UnderlayManager manager, Vec3 camera) {
        BlockPos pos = UnderlayBreaking.target();
        int stage = UnderlayBreaking.stage();
        if (pos == null || stage < 0) return;
        UnderlayData data = manager.getUnderlay(pos);
        if (data == null || !data.isValid()) return;
        // Reuse the cached baked model from getBakedModel().
        BlockbenchModel model = getBakedModel(data.getMaterialId());
        if (model == null) return;

        matrices.pushPose();
        matrices.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        applyDirectionRotation(matrices, data.getFacing());

        // Wrap the DESTROY_TYPES buffer in a decal generator so the crack atlas is
        // sampled over the model's own quads, which are emitted one by one here.
        VertexConsumer cracks = new SheetedDecalTextureGenerator(
                immediate.getBuffer(ModelBakery.DESTROY_TYPES.get(stage)), matrices.last(), 1.0f);
        // Light is sampled at the underlay's own block position, as in the other render paths.
        int light = LightCoordsUtil.getLightCoords(Minecraft.getInstance().level, pos);
        // The null face gives every quad of the model once, as in renderUnderlay; the face lists
        // hold the same quads again.
        for (BakedQuad quad : model.getQuads(null, null, random)) {
            renderQuad(matrices.last(), cracks, quad, 1f, 1f, 1f, 1f, light, OverlayTexture.NO_OVERLAY);
        }
        matrices.popPose();
    }

    /**
     * Mirror-kind underlay seen from the main camera. The frame geometry is
     * submitted by {@link #submitMirrorFrames}; this emits the reflective panes
     * driven by the per-position mirror texture manager.
     */
    private static void renderMirrorUnderlay(PoseStack matrices, DecoBuffers.Immediate bufferSource,
                                             BlockPos pos, UnderlayData data, JsonContainer.Entry meta,
                                             BBModel model) {
        // Uses the main camera position as the eye and delegates to the public overload.
        Vec3 camPos = Minecraft.getInstance().gameRenderer.mainCamera().position();
        renderMirrorUnderlay(matrices, bufferSource, pos, data, meta, model, camPos);
    }

    /**
     * Draws a mirror underlay relative to any eye position. For eyes other than the main camera,
     * submitFrame runs before applyBlockTransform, so the frame gets only the translated pose;
     * the main-camera frame comes from submitMirrorFrames. The facing rotation and
     * entry scale then apply only to the panes. The push/pop pair keeps both transforms out of the
     * caller's stack.
     */
    public static void renderMirrorUnderlay(PoseStack matrices, DecoBuffers.Immediate bufferSource,
                                            BlockPos pos, UnderlayData data, JsonContainer.Entry meta,
                                            BBModel model, Vec3 eyePos) {
        Minecraft mc = Minecraft.getInstance();
        Direction facing = data.getFacing();
        int packedLight = LightCoordsUtil.getLightCoords(mc.level, pos);

        matrices.pushPose();
        // Position relative to the given eye position.
        matrices.translate(pos.getX() - eyePos.x, pos.getY() - eyePos.y, pos.getZ() - eyePos.z);
        if (!eyePos.equals(mc.gameRenderer.mainCamera().position())) {
            submitFrame(matrices, bufferSource, pos, data, meta, model, packedLight);
        }

        // Orient and scale the mirror model to the stored facing before emitting the panes.
        AnimatedRenderer.applyBlockTransform(matrices, facing.toYRot(), AnimatedRenderer.entryScale(meta));

        // Emit the reflective panes sampling this position's per-mirror texture.
        // Skipped beyond 20 blocks from the eye position.
        if (Config.mirrorReflections()) {
            // Offsets run from the block centre to the eye. An eye 12 blocks away on x and 16 on z
            // gives 144 + 256 = 400, which equals 20², so the panes are still emitted; anything
            // farther is skipped.
            double dx = pos.getX() + 0.5 - eyePos.x;
            double dy = pos.getY() + 0.5 - eyePos.y;
            double dz = pos.getZ() + 0.5 - eyePos.z;
            if (dx * dx + dy * dy + dz * dz <= MirrorRenderHooks.REFLECTION_SAMPLE_DIST_SQ) {
                // Returns the mirror texture entry for this position, creating one on first use.
                MirrorTextureManager.Entry entry = MirrorTextureManager.getOrCreate(pos);
                MirrorRenderer.emitMirrorPanes(model, matrices.last().pose(), bufferSource, entry, packedLight);
            }
        }
        matrices.popPose();
    }

    /**
     * Submits the frame bodies of mirror underlays and the geometry of animated
     * underlays within 64 blocks of the camera.
     */
    public static void submitMirrorFrames(LevelRenderContext ctx) {
        // Runs as a separate pass from renderUnderlays. It uses a fresh PoseStack, so each
        // underlay is placed only by its own camera-relative translation. It applies the same
        // 64-block distance check but no frustum check. Entries lacking metadata or a model are
        // skipped. Non-mirror underlays that are not animated are left to renderUnderlays.
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) return;
        UnderlayManager manager = UnderlayManager.get(client.level);
        Map<BlockPos, UnderlayData> underlays = manager.getAllUnderlays();
        if (underlays.isEmpty()) return;

        Vec3 camera = ctx.gameRenderer().mainCamera().position();
        DecoBuffers.Immediate immediate = DecoBuffers.immediate();
        PoseStack matrices = new PoseStack();

        for (Map.Entry<BlockPos, UnderlayData> e : underlays.entrySet()) {
            BlockPos pos = e.getKey();
            UnderlayData data = e.getValue();
            if (!data.isValid()) continue;
            if (pos.distToCenterSqr(camera) > 64 * 64) continue;
            JsonContainer.Entry meta = ModuleBlocks.MAT_TO_ENTRY.get(data.getMaterialId());
            BBModel model = ModuleBlocks.MAT_TO_BB_MODEL.get(data.getMaterialId());
            if (meta == null || model == null) continue;

            if (!meta.mirror) {
                if (!UnderlayAnimations.animated(data)) continue;
                // Light, translation and the push/pop pair are set up per entry, so translations
                // never build up across iterations.
                int packedLight = LightCoordsUtil.getLightCoords(client.level, pos);
                matrices.pushPose();
                matrices.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
                // The camera is passed along because submitAnimated stores it in the render state,
                // which submitFrame does not.
                submitAnimated(matrices, immediate, pos, data, meta, model, packedLight, camera);
                matrices.popPose();
                continue;
            }

            int packedLight = LightCoordsUtil.getLightCoords(client.level, pos);
            matrices.pushPose();
            matrices.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
            submitFrame(matrices, immediate, pos, data, meta, model, packedLight);
            matrices.popPose();
        }
    }

    /**
     * Submits one animated underlay: advances its animation timer, builds a render
     * state from its keyframes and pose, and renders whatever part the GPU
     * renderer leaves for the CPU path.
     */
    private static void submitAnimated(PoseStack matricesAtBlock, DecoBuffers.Immediate bufferSource,
            BlockPos pos, UnderlayData data, JsonContainer.Entry meta, BBModel model,
            int packedLight, Vec3 camera) {
        // Returns without drawing when UnderlayAnimations yields no entity for this position. The
        // timer is advanced before keyframes and pose are read, so the frame shows the updated
        // animation time.
        Minecraft mc = Minecraft.getInstance();
        AnimatedTileEntity entity = UnderlayAnimations.of(mc.level, pos, data);
        if (entity == null) return;
        entity.updateTimer();

        AnimatedRenderer.AnimatedRenderState frame = new AnimatedRenderer.AnimatedRenderState();
        frame.isValid = true;
        frame.meta = meta;
        frame.model = model;
        frame.keyframes = entity.getKeyframes();
        frame.pose = entity.flatPose();
        // Only horizontal facings rotate the model; anything else falls back to north.
        frame.facing = data.getFacing().getAxis().isHorizontal() ? data.getFacing() : Direction.NORTH;
        // The values set below match submitFrame's, except for the camera position and the real
        // keyframes and pose.
        frame.packedLight = packedLight;
        frame.blockPos = pos;
        frame.cameraPos = camera;
        frame.cardinalLighting = AnimatedRenderer.cardinalLightingOf(mc.level);
        frame.underlay = true;

        // submit returns the part the GPU path did not handle; null means nothing is left for the
        // CPU path.
        AnimatedModelRenderer.Part left = AnimatedGpuRenderer.submit(
                AnimatedRenderer.SHARED, frame);
        if (left != null) {
            AnimatedRenderer.SHARED.renderGeometry(frame, matricesAtBlock,
                    bufferSource, left);
            // Flushes right away only the render type matching this entry's transparency on the
            // block atlas, once per underlay that had CPU geometry.
            bufferSource.endBatch(
                    DecoBlockRenderTypes.forTransparency(TextureAtlas.LOCATION_BLOCKS, meta.transparency));
        }
    }

    /**
     * Submits one frame's static geometry, leaving out the {@code mirror_pane} node.
     * The matrices pose stack is expected to be positioned at the block.
     */
    private static void submitFrame(PoseStack matricesAtBlock, DecoBuffers.Immediate bufferSource,
            BlockPos pos, UnderlayData data, JsonContainer.Entry meta, BBModel model,
            int packedLight) {
        // Draws a mirror frame in its rest pose: keyframes are empty, and the mirror_pane node is
        // excluded because MirrorRenderer emits the panes separately. Unlike submitAnimated, the
        // stored facing is passed on unchanged, and no camera position is set.
        Minecraft mc = Minecraft.getInstance();
        AnimatedRenderer.AnimatedRenderState frame = new AnimatedRenderer.AnimatedRenderState();
        frame.isValid = true;
        frame.meta = meta;
        frame.model = model;
        frame.keyframes = Collections.emptyMap();
        frame.facing = data.getFacing();
        frame.packedLight = packedLight;
        frame.blockPos = pos;
        frame.cardinalLighting = AnimatedRenderer.cardinalLightingOf(mc.level);
        frame.excludeNode = "mirror_pane";
        frame.underlay = true;

        // Same GPU-first, CPU-remainder pattern as submitAnimated, with the same per-underlay
        // flush.
        AnimatedModelRenderer.Part left = AnimatedGpuRenderer.submit(
                AnimatedRenderer.SHARED, frame);
        if (left != null) {
            AnimatedRenderer.SHARED.renderGeometry(frame, matricesAtBlock,
                    bufferSource, left);
            bufferSource.endBatch(
                    DecoBlockRenderTypes.forTransparency(TextureAtlas.LOCATION_BLOCKS, meta.transparency));
        }
    }

    /**
     * Emits an underlay's static textured body relative to the given camera position,
     * the same way the direct pass renders it.
     */
    public static void renderReflectedUnderlay(PoseStack matrices, DecoBuffers consumers,
                                               BlockPos pos, UnderlayData data, Vec3 cameraPos) {
        // Forwards to the static path unchanged; the caller supplies the buffers and camera
        // position.
        renderUnderlay(matrices, consumers, pos, data, cameraPos);
    }

    /**
     * Draws nothing when getBakedModel returns null, which happens when the material has no BB
     * model or no metadata. The pose is moved to the block corner relative to the camera and then
     * rotated about the block centre. Quads go to the cutout entity render type on the block atlas
     * in opaque white, so vertex colour leaves the textures untinted.
     */
    private static void renderUnderlay(PoseStack matrices, DecoBuffers consumers,
                                       BlockPos pos, UnderlayData data, Vec3 camera) {
        String materialId = data.getMaterialId();
        BlockbenchModel model = getBakedModel(materialId);
        if (model == null) return;

        matrices.pushPose();
        matrices.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        Direction facing = data.getFacing();
        applyDirectionRotation(matrices, facing);

        Minecraft client = Minecraft.getInstance();
        int packedLight = LightCoordsUtil.getLightCoords(client.level, pos);
        VertexConsumer buffer = consumers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));

        List<BakedQuad> quads = model.getQuads(null, null, random);
        for (BakedQuad quad : quads) {
            renderQuad(matrices.last(), buffer, quad, 1f, 1f, 1f, 1f, packedLight, OverlayTexture.NO_OVERLAY);
        }

        matrices.popPose();
    }

    /**
     * A cache hit returns at once. Misses caused by a missing model or missing metadata return
     * null without caching, so those lookups repeat on every call.
     */
    private static BlockbenchModel getBakedModel(String materialId) {
        BlockbenchModel cached = MODEL_CACHE.get(materialId);
        if (cached != null) return cached;

        BBModel bbModel = ModuleBlocks.MAT_TO_BB_MODEL.get(materialId);
        if (bbModel == null) return null;

        JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(materialId);
        if (entry == null) return null;

        // The material id doubles as the texture name unless the entry names a material, in which
        // case DecoUnlitSprites picks the texture.
        String textureToUse = materialId;
        if (entry.material != null) {
            textureToUse = DecoUnlitSprites.texture(entry);
        }
        String texturePath = textureToUse;
        // A bare name gets the decocraft block prefix, so "chair" becomes "decocraft:block/chair".
        // A name that already has a namespace, such as "minecraft:stone", is left unchanged.
        if (!texturePath.contains(":")) {
            texturePath = "decocraft:block/" + texturePath;
        }

        Minecraft client = Minecraft.getInstance();
        // Sprites from DecoPages take precedence; an id it does not resolve is looked up on the
        // block atlas instead.
        Function<Identifier, TextureAtlasSprite> spriteGetter = id -> {
            TextureAtlasSprite paged = DecoPages.sprite(id);
            return paged != null ? paged : ((TextureAtlas) client.getTextureManager()
                    .getTexture(TextureAtlas.LOCATION_BLOCKS)).getSprite(id);
        };

        // The model id is the material id under the decocraft namespace. An entry scale of zero or
        // below falls back to 1.
        BlockbenchLoader.BlockbenchSetting settings = new BlockbenchLoader.BlockbenchSetting(
                Identifier.fromNamespaceAndPath("decocraft", materialId),
                entry.scale > 0.0F ? entry.scale : 1.0F,
                false,
                texturePath
        );
        // The sprite getter is passed here, so sprites are resolved once when the model is built
        // and stay in the cache afterwards.
        BlockbenchModel model = new BlockbenchModel(settings, bbModel, spriteGetter);
        MODEL_CACHE.put(materialId, model);
        return model;
    }

    /**
     * Translating to the centre, rotating, then translating back turns the model about (0.5, 0.5,
     * 0.5) instead of the block corner. For SOUTH, corner (0, y, 0) becomes (1, y, 1), so the
     * model stays inside its block. NORTH, UP and DOWN get no rotation.
     */
    private static void applyDirectionRotation(PoseStack matrices, Direction facing) {
        matrices.translate(0.5f, 0.5f, 0.5f);
        switch (facing) {
            case SOUTH -> matrices.mulPose(QUAT_SOUTH);
            case WEST  -> matrices.mulPose(QUAT_WEST);
            case EAST  -> matrices.mulPose(QUAT_EAST);
            default -> {}
        }
        matrices.translate(-0.5f, -0.5f, -0.5f);
    }

    /**
     * One QuadInstance shared by every renderQuad call. Colour, light and overlay are overwritten
     * before each putBakedQuad, so it holds only the last call's values.
     */
    private static final QuadInstance REUSABLE_QI = new QuadInstance();

    private static void renderQuad(PoseStack.Pose pose, VertexConsumer buffer, BakedQuad quad,
                                   float red, float green, float blue, float alpha, int packedLight, int packedOverlay) {
        // Packs the channels as ARGB, each float in 0..1 scaled to 0..255 and truncated. All
        // inputs at 1f give 0xFFFFFFFF; 0.5f gives 127 for that channel.
        REUSABLE_QI.setColor(((int) (alpha * 255) << 24) | ((int) (red * 255) << 16) | ((int) (green * 255) << 8) | (int) (blue * 255));
        REUSABLE_QI.setLightCoords(packedLight);
        REUSABLE_QI.setOverlayCoords(packedOverlay);
        buffer.putBakedQuad(pose, quad, REUSABLE_QI);
    }
}
