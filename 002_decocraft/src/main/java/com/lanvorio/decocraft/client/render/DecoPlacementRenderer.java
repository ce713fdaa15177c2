/*
 * Each frame, renderPlacementPreview picks which placement ghost to draw for the deco item the
 * player holds and draws it in camera-relative coordinates. It chooses between a blueprint ghost,
 * a ghost of the item in a display slot of an aimed mount, a multi-block structure ghost and a
 * single-block ghost, after working out the target cell from the aim, from water and from floating
 * rules. The single-block and blueprint paths first offer a mesh to DecoPreviewMeshes.draw and
 * emit quads directly through renderQuadList only when that returns false; both tint the ghost
 * pale green or red by whether placement fits. The static footprintSide is written by
 * renderPlacementPreview before renderModelPreview reads it, so the two must run in that order on
 * one thread. Structure templates are decoded once per variant and kept in STRUCTURE_CACHE,
 * failures included as null.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.client.BlueprintClicks;
import com.lanvorio.decocraft.client.render.animated.AnimatedRenderer;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecoDoor;
import com.lanvorio.decocraft.common.blocks.DecoFootprint;
import com.lanvorio.decocraft.common.blocks.DecoLift;
import com.lanvorio.decocraft.common.blocks.DecoStack;
import com.lanvorio.decocraft.common.blocks.DecoVehicleBlock;
import com.lanvorio.decocraft.common.blocks.DecoWaterBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.blocks.GrowableBlock;
import com.lanvorio.decocraft.common.blocks.RecordPlayerBlock;
import com.lanvorio.decocraft.common.blueprints.DecoBlueprint;
import com.lanvorio.decocraft.common.items.DecoBlockItem;
import com.lanvorio.decocraft.common.items.DecoBlueprintItem;
import com.lanvorio.decocraft.common.items.ModelSwitchTool;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Vector3fc;
import org.joml.Vector4f;

/** Draws the ghost of the deco model a player is about to place, at the block it would be placed in. */
@Environment(EnvType.CLIENT)
public class DecoPlacementRenderer {

    /** Decoded templates keyed by structure variant: {size, blocks}. */
    private static final Map<String, StructurePreviewData> STRUCTURE_CACHE = new HashMap<>();

    /**
     * Template size plus the block list of its first palette; blocks stays empty when that palette
     * could not be read, so only the outline is drawn.
     */
    private record StructurePreviewData(Vec3i size, List<StructureTemplate.StructureBlockInfo> blocks) {}

    /** Entry point for the level render callback. */
    public static void renderPlacementPreview(LevelRenderContext context) {
        // Every later step reads both the player and the level, so nothing is previewed until both
        // exist.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        // Without the build flag in the player's abilities no ghost is drawn at all.
        if (!mc.player.getAbilities().mayBuild) {
            return;
        }

        // The main hand wins: the offhand is read only when the main hand is empty, so a non-deco
        // item in the main hand hides the ghost even if the offhand holds a deco item.
        ItemStack stack = mc.player.getMainHandItem();
        if (stack.isEmpty()) {
            stack = mc.player.getOffhandItem();
        }
        if (!(stack.getItem() instanceof DecoBlockItem decoItem)) {
            return;
        }

        // Crouching without a lock falls through to the ordinary ghost.
        if (decoItem instanceof DecoBlueprintItem blueprintItem
                && (BlueprintClicks.lock() != null || !mc.player.isSecondaryUseActive())) {
            // The blueprint path finds its own anchor and turns, so it returns before any of the
            // hit-result handling below.
            renderBlueprintPreview(context.poseStack(), blueprintItem, context.gameRenderer().mainCamera());
            return;
        }

        // Aiming at a display mount previews the item in its slot instead.
        if (!mc.player.isSecondaryUseActive() && mc.hitResult instanceof BlockHitResult clickedMount && clickedMount.getType() == HitResult.Type.BLOCK && renderSlotPreview(context, decoItem, clickedMount)) {
            // A false result from renderSlotPreview means no usable slot, so control falls through
            // to the ordinary ghost.
            return;
        }

        // The model switch tool shows no ghost unless crouching.
        if (decoItem instanceof ModelSwitchTool && !mc.player.isSecondaryUseActive()) {
            return;
        }

        // Items with a water form and floating vehicles land on the water's surface.
        Block waterForm = decoItem.waterForm();
        // Both items with a water form and vehicle blocks whose floats() is true use the
        // water-surface placement below.
        boolean floats = waterForm != null || (decoItem.getBlock() instanceof DecoVehicleBlock vehicle && vehicle.floats());
        // Reset every frame so a face left over from an earlier side click never carries into a
        // water or floating placement, which always paint the footprint on the bottom face.
        footprintSide = Direction.DOWN;
        BlockPos placePos;
        if (mc.hitResult != null && mc.hitResult.getType() == HitResult.Type.BLOCK) {
            BlockHitResult hit = (BlockHitResult) mc.hitResult;
            if (decoItem.getBlock() instanceof DecoWaterBlock) {
                placePos = getWaterBlockPlacementPos(mc.level, hit);
            } else if (floats) {
                placePos = getFloatingPlacementPos(mc.level, hit);
            } else {
                // Ordinary blocks go in the cell beside the clicked face, and footprintSide
                // becomes the face of that new cell that touches the clicked block; clicking the
                // top (UP) of a block gives DOWN, so the plane lies on the floor.
                placePos = hit.getBlockPos().relative(hit.getDirection());
                footprintSide = hit.getDirection().getOpposite();
            }
        } else if (floats) {
            // With no block under the crosshair, floating items pick again with fluids included
            // (the last argument), so aiming at open water still gives a block hit on the water.
            HitResult aimed = mc.player.pick(mc.player.blockInteractionRange(), mc.getDeltaTracker().getGameTimeDeltaPartialTick(true), true);
            // A non-block result, or an occupied cell above the water, leaves placePos null, and
            // the ghost is skipped below.
            placePos = aimed.getType() == HitResult.Type.BLOCK ? aboveWater(mc.level, ((BlockHitResult) aimed).getBlockPos()) : null;
        } else {
            // Items that neither float nor sit on water need a real block hit.
            return;
        }
        if (placePos == null) {
            return;
        }

        // Structure Plot (multi-block) ghost
        if (decoItem.getBlock() instanceof GrowableBlock growableBlock
                && growableBlock.meta.structures != null && growableBlock.meta.structures.length > 0) {
            // Only the first listed structure is previewed, and the single-block ghost is skipped
            // entirely.
            renderStructurePreview(context.poseStack(), growableBlock, placePos, context.gameRenderer().mainCamera());
            return;
        }

        // Over water, the water form is placed instead of the block itself.
        Block placed = waterForm != null && mc.level.getFluidState(placePos.below()).is(FluidTags.WATER)
                ? waterForm : decoItem.getBlock();
        // The facing is the opposite of the player's horizontal direction, so the ghost's front
        // turns toward the player.
        renderModelPreview(context.poseStack(), placed, placePos, mc.player.getDirection().getOpposite(), context.gameRenderer().mainCamera());
    }

    /**
     * Display-slot preview while aiming at a placed mount with the held item.
     * Draws the item's hit box at the slot and a ghost of the item's model on the slot's locator.
     * Returns false when the aimed block offers no slot for the item.
     */
    private static boolean renderSlotPreview(LevelRenderContext context, DecoBlockItem decoItem, BlockHitResult clickedMount) {
        Minecraft mc = Minecraft.getInstance();
        ItemStack heldStack = new ItemStack(decoItem);
        // Only items that DecoAnimatedBlock.displayable accepts look for a holder at the aimed
        // block; any other item leaves te null and the method returns false.
        AnimatedTileEntity te = DecoAnimatedBlock.displayable(heldStack) ? DecoAnimatedBlock.displayHolder(mc.level, clickedMount.getBlockPos()) : null;
        if (te == null || te.getMeta() == null || te.getModel() == null) {
            return false;
        }
        // The item's registry path is the key into both the metadata map and the BBModel map.
        String itemName = BuiltInRegistries.ITEM.getKey(decoItem).getPath();
        JsonContainer.Entry itemMeta = ModuleBlocks.MAT_TO_ENTRY.get(itemName);
        BBModel itemModel = ModuleBlocks.MAT_TO_BB_MODEL.get(itemName);
        // A stackable item goes into the next stack slot; otherwise the slot the player aims at.
        String claimed = DecoStack.takes(te, heldStack) ? DecoStack.next(te) : null;
        String slot = claimed != null ? claimed : te.aimedDisplaySlot(mc.player, true);
        // A slot must exist in the mount model's displaySlots and have a world position. A missing
        // slot, position or item model returns false, and the ordinary ghost is drawn instead.
        BBModelParts.Locator slotLocator = slot != null ? te.getModel().displaySlots.get(slot) : null;
        Vec3 slotAnchor = slot != null ? te.displaySlotPosition(slot) : null;
        if (itemModel == null || slotLocator == null || slotAnchor == null) {
            return false;
        }

        BlockPos blockPos = te.getBlockPos();
        BlockState mountState = te.getBlockState();
        // getValue throws when a state lacks the property, so the mount's state must carry
        // HORIZONTAL_FACING.
        Direction blockFacing = mountState.getValue(BlockStateProperties.HORIZONTAL_FACING);
        float mountYaw = te.modelYaw();
        // Stacked items keep the mount's heading; displayed items turn with the player's view.
        float manualYaw = claimed != null ? 0f : DecoAnimatedBlock.displayItemYaw(blockFacing, mc.player.getYRot());
        // Every position below is made camera-relative by subtracting the camera position before
        // it is turned into floats.
        Vec3 cam = context.gameRenderer().mainCamera().position();
        PoseStack ghostPose = context.poseStack();
        DecoBuffers.Immediate buffers = DecoBuffers.immediate();

        // The item's hit box, turned with the mount and placed at the slot.
        VoxelShape[] itemBoxes = DecocraftBlock.parseHitBox(itemMeta, itemModel);
        if (itemBoxes != null && itemBoxes.length > 0 && !itemBoxes[0].isEmpty()) {
            // The box is turned by mount yaw plus manual yaw, then shifted half a block back in X
            // and Z so the middle of its cell lands on the slot anchor while its bottom sits at
            // the anchor's height. For a full cell and an anchor x of 10.5, the box spans 10.0 to
            // 11.0 before the camera offset.
            AABB box = DecoFootprint.turnedBox(itemBoxes[0], mountYaw + manualYaw).move(slotAnchor.x - 0.5 - cam.x, slotAnchor.y - cam.y, slotAnchor.z - 0.5 - cam.z);
            VertexConsumer lines = buffers.getBuffer(RenderTypes.lines());
            addBoxLines(ghostPose, lines, (float) box.minX, (float) box.minY, (float) box.minZ, (float) box.maxX, (float) box.maxY, (float) box.maxZ);
            // This batch is ended here so the outline is drawn before the model ghost is emitted.
            buffers.endBatch();
        }

        // Model ghost inside the block transform, at the slot's locator.
        ghostPose.pushPose();
        // The pose now has the mount block's corner at the origin, and renderDisplayPreview places
        // the item relative to it through the locator and yaws.
        ghostPose.translate(blockPos.getX() - cam.x, blockPos.getY() - cam.y, blockPos.getZ() - cam.z);
        AnimatedRenderer.renderDisplayPreview(ghostPose, mountYaw, AnimatedRenderer.entryScale(te.getMeta()),
                DecoLift.lifted(mountState), slotLocator, manualYaw, itemMeta, itemModel,
                LightCoordsUtil.getLightCoords(mc.level, BlockPos.containing(slotAnchor)));
        buffers.endBatch();
        // The pop comes after the flush, so the pushed transform is still in place while the batch
        // draws.
        ghostPose.popPose();
        return true;
    }

    // Which face of the cell the footprint plane sits on - set where the ghost is aimed.
    private static Direction footprintSide = Direction.DOWN;

    // Pushes every vertex along its face normal so the ghost doesn't z-fight.
    private static final float NORMAL_OFFSET = 0.001f;

    /**
     * Renders a translucent ghost of a block at placePos.
     * Structural blocks draw their baked models (solid pass, then translucent pass); animated props and the record player are drawn by AnimatedRenderer.
     */
    private static void renderModelPreview(PoseStack poseStack, Block block, BlockPos placePos, Direction facing, Camera camera) {
        // No renderer here handles any other block type, so nothing is drawn for it.
        if (!(block instanceof DecocraftBlock) && !(block instanceof DecoAnimatedBlock) && !(block instanceof RecordPlayerBlock)) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = camera.position();

        BlockState state;
        if (block instanceof DecocraftBlock decoBlock) {
            // Every supported block must carry HORIZONTAL_FACING, because setValue throws on a
            // property the state lacks.
            state = decoBlock.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
            if (decoBlock instanceof DecoWaterBlock) {
                // WATERLOGGED follows water in the target cell itself, and ON_WATER is worked out
                // by DecoWaterBlock.onWater from the cell and that flag.
                boolean inPlaceWater = mc.level.getFluidState(placePos).is(Fluids.WATER);
                state = state.setValue(DecoWaterBlock.WATERLOGGED, inPlaceWater)
                             .setValue(DecoWaterBlock.ON_WATER, DecoWaterBlock.onWater(mc.level, placePos, inPlaceWater));
            }
        } else if (block instanceof RecordPlayerBlock recordBlock) {
            state = recordBlock.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        } else {
            DecoAnimatedBlock animatedBlock = (DecoAnimatedBlock) block;
            state = animatedBlock.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        }
        // The ghost carries the lift and door state it would get at this position.
        state = DecoLift.at(state, mc.level, placePos);
        state = DecoDoor.at(state, mc.level, placePos);

        // Rotatable props follow the player's view in 45 degree steps.
        float previewYaw = facing.toYRot();
        if (block instanceof DecoAnimatedBlock animated && animated.meta != null && animated.meta.rotatable) {
            // Example: a player yaw of -250 gives -70 after the modulo, 290 after the wrap, and
            // round(6.44) × 45 = 270. A raw 350 rounds to 8 × 45 = 360, which is the same heading
            // as 0.
            float rawYaw = (mc.player.getYRot() + 180.0F) % 360.0F;
            if (rawYaw < 0.0F) rawYaw += 360.0F;
            previewYaw = Math.round(rawYaw / 45.0F) * 45.0F;
        }

        // The shown box is the block's real shape; the full cell is only the fallback when a shape comes out empty.
        AABB shown;
        VoxelShape footprint;
        if (block instanceof DecoAnimatedBlock) {
            // The north shape, turned to the preview yaw.
            VoxelShape north = ((DecoAnimatedBlock) block).northShape();
            // A null or empty north shape shows as the full unit cell.
            shown = north == null || north.isEmpty() ? new AABB(0, 0, 0, 1, 1, 1)
                    : DecoFootprint.turnedBox(north, previewYaw);
            // The wireframe is lifted by the same restOffset that later lifts the model, so the
            // two stay aligned.
            shown = shown.move(0, ((DecoAnimatedBlock) block).restOffset(mc.level, placePos), 0);
            // Only a null north shape falls back to a full block; an empty but non-null shape is
            // rotated as it is.
            footprint = north == null ? Shapes.block() : DecoFootprint.rotated(north, previewYaw);
        } else {
            // Other blocks use the real shape of the state built above, with lift, door, water and
            // facing applied.
            footprint = state.getShape(mc.level, placePos);
            shown = footprint.isEmpty() ? new AABB(0, 0, 0, 1, 1, 1) : footprint.bounds();
        }
        // The verdict only picks the tint; the ghost is still drawn when it is blocked.
        boolean fits = fits(mc.level, placePos, footprint);
        Vector4f tint = fits ? FITS : BLOCKED;

        // No ghost through the player.
        if (shown.move(placePos).intersects(mc.player.getBoundingBox())) {
            // This return comes before pushPose, so no pose is left unbalanced.
            return;
        }
        // Each corner is the world cell plus the shape bound minus the camera. For example,
        // placePos x 100, shown.minX 0.25 and camera x 98.5 give minXf 1.75.
        float minXf = (float) (placePos.getX() + shown.minX - cam.x);
        float minYf = (float) (placePos.getY() + shown.minY - cam.y);
        float minZf = (float) (placePos.getZ() + shown.minZ - cam.z);
        float maxXf = (float) (placePos.getX() + shown.maxX - cam.x);
        float maxYf = (float) (placePos.getY() + shown.maxY - cam.y);
        float maxZf = (float) (placePos.getZ() + shown.maxZ - cam.z);

        // Every return below pops this pose before leaving.
        poseStack.pushPose();
        DecoBuffers.Immediate buffers = DecoBuffers.immediate();
        // The footprint plane, drawn before the wireframe and the model.
        drawFootprint(poseStack, buffers, mc.level, placePos, footprint, cam, footprintSide);

        VertexConsumer lines = buffers.getBuffer(RenderTypes.lines());
        addBoxLines(poseStack, lines, minXf, minYf, minZf, maxXf, maxYf, maxZf);
        // drawFootprint ends its own quad batch, so this call flushes only the wireframe lines.
        buffers.endBatch();

        // From here the pose is block-local, so model vertices run from 0 to 1 across the cell.
        poseStack.translate(placePos.getX() - cam.x, placePos.getY() - cam.y, placePos.getZ() - cam.z);
        int light = LightCoordsUtil.getLightCoords(mc.level, placePos);

        if (block instanceof DecoAnimatedBlock animated) {
            // Drawn by the same AnimatedRenderer the placed blocks use.
            // Props rest on the surface below them, so the ghost moves with that offset.
            double rest = animated.restOffset(mc.level, placePos);
            // The fallback draw below also uses this lift; the cached draw gets it through the Y
            // origin it is passed.
            poseStack.translate(0, rest, 0);
            // When the GPU turns the cached mesh, it is built facing north and turned by the yaw.
            boolean gpuTurn = DecoPreviewMeshes.rotatesOnGpu();
            // With GPU turning the mesh is always built at yaw 0, so the cache key stays the same
            // as the view turns; without it, each 45 degree step builds its own mesh.
            float builtYaw = gpuTurn ? 0f : previewYaw;
            // The key holds meta, model and built yaw. draw also gets the GPU yaw, light,
            // camera-relative origin with the rest offset, and the tint. The builder fills a fresh
            // PoseStack at the origin, because the origin is passed separately as floats.
            if (!DecoPreviewMeshes.draw(List.of(animated.meta, animated.model, builtYaw), gpuTurn ? previewYaw : 0f, light,
                    (float) (placePos.getX() - cam.x), (float) (placePos.getY() + rest - cam.y),
                    (float) (placePos.getZ() - cam.z), tint,
                    into -> AnimatedRenderer.renderPreview(new PoseStack(), animated.meta, animated.model, builtYaw, light, into))) {
                // When draw returns false, the model is emitted straight into the current pose,
                // which already carries the block translation and the rest offset.
                AnimatedRenderer.renderPreview(poseStack, animated.meta, animated.model, previewYaw, light);
            }
            buffers.endBatch();
            poseStack.popPose();
            return;
        }

        if (block instanceof RecordPlayerBlock recordPlayer) {
            // The record player turns only by the four facings and has no rest offset.
            float yaw = facing.toYRot();
            boolean gpuTurn = DecoPreviewMeshes.rotatesOnGpu();
            float builtYaw = gpuTurn ? 0f : yaw;
            if (!DecoPreviewMeshes.draw(List.of(recordPlayer.meta, recordPlayer.model, builtYaw), gpuTurn ? yaw : 0f, light,
                    (float) (placePos.getX() - cam.x), (float) (placePos.getY() - cam.y), (float) (placePos.getZ() - cam.z), tint,
                    into -> AnimatedRenderer.renderPreview(new PoseStack(), recordPlayer.meta, recordPlayer.model, builtYaw, light, into))) {
                AnimatedRenderer.renderPreview(poseStack, recordPlayer.meta, recordPlayer.model, yaw, light);
            }
            buffers.endBatch();
            poseStack.popPose();
            return;
        }

        BlockStateModelSet blockModels = mc.getModelManager().getBlockStateModelSet();
        // A fresh random each frame picks among the model's variant parts.
        RandomSource random = RandomSource.create();
        BlockStateModel bakedModel = blockModels.get(state);
        ArrayList<BlockStateModelPart> parts = new ArrayList<>();
        bakedModel.collectParts(random, parts);

        // The tint is turned from 0..1 into 0..255: FITS gives 204, 255, 204 and BLOCKED gives
        // 255, 158, 158.
        int tr = Math.round(tint.x * 255);
        int tg = Math.round(tint.y * 255);
        int tb = Math.round(tint.z * 255);
        Matrix4f mat = poseStack.last().pose();

        // Solid quads first, translucent quads in a second pass.
        RenderType solidPhase = DecoBlockRenderTypes.forTransparency(TextureAtlas.LOCATION_BLOCKS, false);
        RenderType tintPhase = DecoBlockRenderTypes.forTransparency(TextureAtlas.LOCATION_BLOCKS, true);

        // When the GPU turns the cached mesh, it is built from the north-facing state and turned by whole quarter-turns.
        boolean gpuTurn = DecoPreviewMeshes.rotatesOnGpu();
        // NORTH matches quarterTurns' zero, so turning by quarterTurns(facing) × 90 degrees brings
        // the north model to the real facing; WEST gives 270.
        BlockState drawn = gpuTurn ? state.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH) : state;
        BlockStateModel drawnModel = blockModels.get(drawn);
        ArrayList<BlockStateModelPart> drawnParts = new ArrayList<>();
        drawnModel.collectParts(RandomSource.create(), drawnParts);
        // The cached mesh is built at the origin, because draw gets the camera-relative position
        // separately.
        Matrix4f identity = new Matrix4f();
        float drawnYaw = gpuTurn ? quarterTurns(facing) * 90f : 0f;

        // The cached mesh is built with white vertex colour, and the tint goes to draw as a
        // separate argument. The direct path below bakes the tint into the vertex colours instead.
        if (DecoPreviewMeshes.draw(List.of(drawn, drawnModel), drawnYaw, light,
                (float) (placePos.getX() - cam.x), (float) (placePos.getY() - cam.y), (float) (placePos.getZ() - cam.z), tint,
                into -> {
                    // The solid pass runs before the translucent pass, each into its own buffer,
                    // so every quad ends up in exactly one of them.
                    for (boolean tinted : new boolean[]{false, true}) {
                        VertexConsumer buf = into.getBuffer(tinted ? tintPhase : solidPhase);
                        for (BlockStateModelPart part : drawnParts) {
                            renderQuadList(buf, identity, part.getQuads(null), light, 255, 255, 255, tinted);
                            for (Direction dir : Direction.values()) {
                                renderQuadList(buf, identity, part.getQuads(dir), light, 255, 255, 255, tinted);
                            }
                        }
                    }
                })) {
            // On success the direct path is skipped; the lines and footprint were already flushed
            // above.
            poseStack.popPose();
            return;
        }

        // Direct path: it uses the parts of the real, facing-bearing state and the pose matrix
        // that already holds the block translation.
        VertexConsumer solidConsumer = buffers.getBuffer(solidPhase);
        for (BlockStateModelPart part : parts) {
            renderQuadList(solidConsumer, mat, part.getQuads(null), light, tr, tg, tb, false);
            for (Direction dir : Direction.values()) {
                renderQuadList(solidConsumer, mat, part.getQuads(dir), light, tr, tg, tb, false);
            }
        }
        // The same transparent render type as tintPhase, requested again.
        VertexConsumer tintConsumer = buffers.getBuffer(DecoBlockRenderTypes.forTransparency(TextureAtlas.LOCATION_BLOCKS, true));
        for (BlockStateModelPart part : parts) {
            renderQuadList(tintConsumer, mat, part.getQuads(null), light, tr, tg, tb, true);
            for (Direction dir : Direction.values()) {
                renderQuadList(tintConsumer, mat, part.getQuads(dir), light, tr, tg, tb, true);
            }
        }
        buffers.endBatch();
        poseStack.popPose();
    }

    /** Whether the cell is replaceable and the footprint can be placed there. */
    private static boolean fits(Level level, BlockPos pos, VoxelShape shape) {
        // The target cell must be replaceable, and DecoFootprint.canPlace must accept the shape
        // there. When the cell is not replaceable, canPlace is not called.
        return level.getBlockState(pos).canBeReplaced() && DecoFootprint.canPlace(level, pos, shape);
    }

    /**
     * Paints the footprint on the placement face, one square per column - green where the cells are free, red where something blocks them.
     */
    private static void drawFootprint(PoseStack poseStack, DecoBuffers.Immediate buffers, Level level, BlockPos cell, VoxelShape footprint, Vec3 cam, Direction side) {
        // The axis of the side decides which coordinate is folded away when cells are grouped into
        // columns.
        Direction.Axis axis = side.getAxis();
        // One verdict per column, flattened along the side's axis; cells beyond the clicked face count as free.
        Map<Long, Boolean> columns = new LinkedHashMap<>();
        // The origin column is seeded with the target cell's own verdict, so it is painted even
        // when cells() yields no offset at zero.
        columns.put(BlockPos.asLong(0, 0, 0), level.getBlockState(cell).canBeReplaced());
        for (BlockPos offset : DecoFootprint.cells(footprint)) {
            // The coordinate along the side's axis is zeroed, so cells stacked along that axis
            // share one key. With side DOWN (axis Y), offsets (1,0,2) and (1,3,2) fall into one
            // column.
            long key = BlockPos.asLong(axis == Direction.Axis.X ? 0 : offset.getX(), axis == Direction.Axis.Y ? 0 : offset.getY(), axis == Direction.Axis.Z ? 0 : offset.getZ());
            BlockPos world = cell.offset(offset);
            // out is the offset measured along the side's step. Side DOWN has step Y -1, so offset
            // (0,-1,0) gives 1 and counts as free, while (0,2,0) gives -2 and is checked in the
            // level.
            int out = offset.getX() * side.getStepX() + offset.getY() * side.getStepY() + offset.getZ() * side.getStepZ();
            // A cell outside the build height counts as blocked.
            boolean placeable = out > 0 || (!level.isOutsideBuildHeight(world) && level.getBlockState(world).canBeReplaced());
            // The merge joins verdicts with a logical and, so one blocked cell turns its whole
            // column red.
            columns.merge(key, placeable, Boolean::logicalAnd);
        }

        VertexConsumer quads = buffers.getBuffer(RenderTypes.debugQuads());
        Matrix4f mat = poseStack.last().pose();
        // The plane sits 0.01 inside the cell from the chosen face: 0.01 for a negative face such
        // as DOWN (the floor), 0.99 for a positive one such as UP.
        float plane = side.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 0.99f : 0.01f;
        // A 0.04 margin makes each square span 0.04 to 0.96, leaving a visible gap between
        // neighbouring columns.
        float lo = 0.04f;
        float hi = 1 - lo;
        for (Map.Entry<Long, Boolean> column : columns.entrySet()) {
            float baseX = (float) (cell.getX() + BlockPos.getX(column.getKey()) - cam.x);
            float baseY = (float) (cell.getY() + BlockPos.getY(column.getKey()) - cam.y);
            float baseZ = (float) (cell.getZ() + BlockPos.getZ(column.getKey()) - cam.z);
            // The colours are ARGB with partial alpha; the free green (0x55) is a little more
            // see-through than the blocked red (0x66).
            int argb = column.getValue() ? 0x5544DD44 : 0x66EE3333;
            switch (axis) {
                case Y -> {
                    float y = baseY + plane;
                    quads.addVertex(mat, baseX + lo, y, baseZ + lo).setColor(argb);
                    quads.addVertex(mat, baseX + lo, y, baseZ + hi).setColor(argb);
                    quads.addVertex(mat, baseX + hi, y, baseZ + hi).setColor(argb);
                    quads.addVertex(mat, baseX + hi, y, baseZ + lo).setColor(argb);
                }
                case X -> {
                    float x = baseX + plane;
                    quads.addVertex(mat, x, baseY + lo, baseZ + lo).setColor(argb);
                    quads.addVertex(mat, x, baseY + hi, baseZ + lo).setColor(argb);
                    quads.addVertex(mat, x, baseY + hi, baseZ + hi).setColor(argb);
                    quads.addVertex(mat, x, baseY + lo, baseZ + hi).setColor(argb);
                }
                case Z -> {
                    float z = baseZ + plane;
                    quads.addVertex(mat, baseX + lo, baseY + lo, z).setColor(argb);
                    quads.addVertex(mat, baseX + hi, baseY + lo, z).setColor(argb);
                    quads.addVertex(mat, baseX + hi, baseY + hi, z).setColor(argb);
                    quads.addVertex(mat, baseX + lo, baseY + hi, z).setColor(argb);
                }
            }
        }
        // Only the debug-quad batch is ended, so any other open batch in the buffers is left
        // alone.
        buffers.endBatch(RenderTypes.debugQuads());
    }

    /** Facing as whole quarter-turns clockwise from north. */
    private static int quarterTurns(Direction facing) {
        // NORTH, and UP and DOWN through the default, give zero turns.
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    /**
     * Draws the quads of the requested pass (solid or translucent) into {@code into}, with a face normal computed from the quad's corners.
     */
    private static void renderQuadList(VertexConsumer into, Matrix4f mat, List<BakedQuad> quads, int light, int tintR, int tintG, int tintB, boolean translucentPass) {
        for (BakedQuad quad : quads) {
            // The quad's own layer decides its pass, so each quad is drawn in exactly one of the
            // two passes.
            boolean isTranslucent = quad.materialInfo().layer() == ChunkSectionLayer.TRANSLUCENT;
            if (isTranslucent != translucentPass) continue;
            // Face normal from the first three corners.
            Vector3fc p0 = quad.position(0);
            Vector3fc p1 = quad.position(1);
            Vector3fc p2 = quad.position(2);
            // The normal is (p1 - p0) × (p2 - p0). For p0 (0,0,0), p1 (1,0,0) and p2 (1,1,0), the
            // edges (1,0,0) and (1,1,0) give (0,0,1).
            float ex1 = p1.x() - p0.x(), ey1 = p1.y() - p0.y(), ez1 = p1.z() - p0.z();
            float ex2 = p2.x() - p0.x(), ey2 = p2.y() - p0.y(), ez2 = p2.z() - p0.z();
            float nx = ey1 * ez2 - ez1 * ey2;
            float ny = ez1 * ex2 - ex1 * ez2;
            float nz = ex1 * ey2 - ey1 * ex2;
            float nLen = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A near-degenerate quad keeps its tiny unnormalised normal, so its outward nudge is
            // close to zero as well.
            if (nLen > 0.0001f) { nx /= nLen; ny /= nLen; nz /= nLen; }

            // Nudge geometry outward along the face normal so the ghost doesn't z-fight with the real block or neighbors.
            float offX = nx * NORMAL_OFFSET;
            float offY = ny * NORMAL_OFFSET;
            float offZ = nz * NORMAL_OFFSET;

            // Baked quads have four corners, and all four get the same normal and nudge.
            for (int v = 0; v < 4; v++) {
                Vector3fc quadVertexPos = quad.position(v);
                long packedUV = quad.packedUV(v);
                float u = UVPair.unpackU(packedUV);
                float vv = UVPair.unpackV(packedUV);
                // Vertex alpha is always 255 here; only red, green and blue carry the tint.
                into.addVertex(mat, quadVertexPos.x() + offX, quadVertexPos.y() + offY, quadVertexPos.z() + offZ)
                    .setColor(tintR, tintG, tintB, 255)
                    .setUv(u, vv)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(nx, ny, nz);
            }
        }
    }

    /**
     * Twelve edges: four around the bottom, four around the top and four uprights, all in white.
     */
    private static void addBoxLines(PoseStack poseStack, VertexConsumer lines, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        // Bottom face
        addLineVert(poseStack, lines, minX, minY, minZ, maxX, minY, minZ);
        addLineVert(poseStack, lines, maxX, minY, minZ, maxX, minY, maxZ);
        addLineVert(poseStack, lines, maxX, minY, maxZ, minX, minY, maxZ);
        addLineVert(poseStack, lines, minX, minY, maxZ, minX, minY, minZ);

        // Top face
        addLineVert(poseStack, lines, minX, maxY, minZ, maxX, maxY, minZ);
        addLineVert(poseStack, lines, maxX, maxY, minZ, maxX, maxY, maxZ);
        addLineVert(poseStack, lines, maxX, maxY, maxZ, minX, maxY, maxZ);
        addLineVert(poseStack, lines, minX, maxY, maxZ, minX, maxY, minZ);

        // Vertical edges
        addLineVert(poseStack, lines, minX, minY, minZ, minX, maxY, minZ);
        addLineVert(poseStack, lines, maxX, minY, minZ, maxX, maxY, minZ);
        addLineVert(poseStack, lines, maxX, minY, maxZ, maxX, maxY, maxZ);
        addLineVert(poseStack, lines, minX, minY, maxZ, minX, maxY, maxZ);
    }

    private static void addLineVert(PoseStack poseStack, VertexConsumer lines, float x1, float y1, float z1, float x2, float y2, float z2) {
        // Opaque white is the default colour for the uncoloured box.
        addLineVert(poseStack, lines, x1, y1, z1, x2, y2, z2, 0xFFFFFFFF);
    }

    /**
     * The same twelve edges as the white overload, with a caller-chosen colour such as the
     * 0xFFEE3333 used for blocked cells.
     */
    private static void addBoxLines(PoseStack poseStack, VertexConsumer lines, float minX, float minY, float minZ, float maxX, float maxY, float maxZ, int argb) {
        addLineVert(poseStack, lines, minX, minY, minZ, maxX, minY, minZ, argb);
        addLineVert(poseStack, lines, maxX, minY, minZ, maxX, minY, maxZ, argb);
        addLineVert(poseStack, lines, maxX, minY, maxZ, minX, minY, maxZ, argb);
        addLineVert(poseStack, lines, minX, minY, maxZ, minX, minY, minZ, argb);

        addLineVert(poseStack, lines, minX, maxY, minZ, maxX, maxY, minZ, argb);
        addLineVert(poseStack, lines, maxX, maxY, minZ, maxX, maxY, maxZ, argb);
        addLineVert(poseStack, lines, maxX, maxY, maxZ, minX, maxY, maxZ, argb);
        addLineVert(poseStack, lines, minX, maxY, maxZ, minX, maxY, minZ, argb);

        addLineVert(poseStack, lines, minX, minY, minZ, minX, maxY, minZ, argb);
        addLineVert(poseStack, lines, maxX, minY, minZ, maxX, maxY, minZ, argb);
        addLineVert(poseStack, lines, maxX, minY, maxZ, maxX, maxY, maxZ, argb);
        addLineVert(poseStack, lines, minX, minY, maxZ, minX, maxY, maxZ, argb);
    }

    private static void addLineVert(PoseStack poseStack, VertexConsumer lines, float x1, float y1, float z1, float x2, float y2, float z2, int argb) {
        // The lines render type takes the segment's direction as each vertex's normal; a
        // zero-length segment keeps a zero normal instead of dividing by zero.
        float nx = x2 - x1;
        float ny = y2 - y1;
        float nz = z2 - z1;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length > 0) {
            nx /= length;
            ny /= length;
            nz /= length;
        }

        // Both endpoints share the normal and a width of 2, so they form one segment.
        lines.addVertex(poseStack.last(), x1, y1, z1)
            .setColor(argb)
            .setNormal(poseStack.last(), nx, ny, nz)
            .setLineWidth(2.0f);
        lines.addVertex(poseStack.last(), x2, y2, z2)
            .setColor(argb)
            .setNormal(poseStack.last(), nx, ny, nz)
            .setLineWidth(2.0f);
    }

    /**
     * Where a water block would be placed for {@code hit}: above the surface when water is aimed at, otherwise the adjacent cell.
     */
    private static BlockPos getWaterBlockPlacementPos(ClientLevel level, BlockHitResult hit) {
        BlockPos hitPos = hit.getBlockPos();
        // A cell counts as water when its block is water or its fluid is water, which also covers
        // waterlogged blocks.
        if (level.getBlockState(hitPos).is(Blocks.WATER) || level.getFluidState(hitPos).is(Fluids.WATER)) {
            return aboveWater(level, hitPos);
        }
        // On a non-water hit the water block goes beside the clicked face, like an ordinary block.
        return hitPos.relative(hit.getDirection());
    }

    /**
     * Where a floating block lands for {@code hit} - the aimed cell if replaceable, else the adjacent one, lifted above water if that cell is water.
     */
    private static BlockPos getFloatingPlacementPos(ClientLevel level, BlockHitResult hit) {
        // A replaceable aimed block, such as grass, is placed into directly; otherwise the cell
        // beside the clicked face is used.
        BlockPos hitPos = level.getBlockState(hit.getBlockPos()).canBeReplaced() ? hit.getBlockPos() : hit.getBlockPos().relative(hit.getDirection());
        return level.getFluidState(hitPos).is(FluidTags.WATER) ? aboveWater(level, hitPos) : hitPos;
    }

    /** The cell above the water column {@code waterPos} is part of, or null if that cell is occupied. */
    private static BlockPos aboveWater(ClientLevel level, BlockPos waterPos) {
        BlockPos surface = waterPos;
        // The loop climbs while the block above is a water block. A hit at y 60 with water up to
        // 62 stops at 62 and returns 63.
        while (level.getBlockState(surface.above()).is(Blocks.WATER)) {
            surface = surface.above();
        }
        BlockPos above = surface.above();
        // Null means the cell above the top water block is neither air nor replaceable, and
        // callers then draw no ghost.
        return level.getBlockState(above).isAir() || level.getBlockState(above).canBeReplaced() ? above : null;
    }

    private static StructurePreviewData getStructureData(String variant) {
        // Null results are cached as well, so a missing or unreadable file is not read again every
        // frame.
        if (STRUCTURE_CACHE.containsKey(variant)) return STRUCTURE_CACHE.get(variant);
        try {
            // The variant name is placed straight into a classpath resource path.
            String path = "/data/decocraft/structures/" + variant + ".nbt";
            try (InputStream is = DecoPlacementRenderer.class.getResourceAsStream(path)) {
                if (is == null) {
                    STRUCTURE_CACHE.put(variant, null);
                    return null;
                }
                // Structure files are compressed NBT, read with no size limit on the accounter.
                CompoundTag nbt = NbtIo.readCompressed(is, NbtAccounter.unlimitedHeap());
                StructureTemplate template = new StructureTemplate();
                // Loading needs the client level's block registry, so it depends on a live level,
                // which the entry point checks first.
                template.load(Minecraft.getInstance().level.registryAccess().lookupOrThrow(Registries.BLOCK), nbt);

                // Read the first palette's block list reflectively.
                List<StructureTemplate.StructureBlockInfo> blocks = List.of();
                try {
                    // The private palettes list is read by reflection; any failure leaves blocks
                    // empty, and only the bounding box is drawn.
                    Field f = StructureTemplate.class.getDeclaredField("palettes");
                    f.setAccessible(true);
                    @SuppressWarnings("unchecked")
                    List<StructureTemplate.Palette> palettes = (List<StructureTemplate.Palette>) f.get(template);
                    if (!palettes.isEmpty()) {
                        blocks = palettes.get(0).blocks();
                    }
                } catch (Exception ignored) {}

                StructurePreviewData data = new StructurePreviewData(template.getSize(), blocks);
                STRUCTURE_CACHE.put(variant, data);
                return data;
            }
        } catch (Exception e) {
            STRUCTURE_CACHE.put(variant, null);
            return null;
        }
    }

    /**
     * Renders a multi-block structure ghost for a Structure Plot, turned to face away from the player and centred on the placed cell.
     */
    private static void renderStructurePreview(PoseStack poseStack, GrowableBlock growable, BlockPos placePos, Camera camera) {
        String variant = growable.meta.structures[0];
        StructurePreviewData data = getStructureData(variant);
        if (data == null) return;

        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = camera.position();
        Direction playerDir = mc.player.getDirection().getOpposite();
        // The rotation turns a north-built template to face away from the player, in step with the
        // single-block ghost.
        Rotation rotation = switch (playerDir) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        // The template turns about its X/Z centre, and the footprint is centred on the placed cell.
        BlockPos pivot = new BlockPos(data.size.getX() / 2, 0, data.size.getZ() / 2);
        int originX = -data.size.getX() / 2;
        int originZ = -data.size.getZ() / 2;
        // Quarter turns swap width and depth, so the outline uses the turned sizes.
        boolean swapXZ = rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90;
        int rsX = swapXZ ? data.size.getZ() : data.size.getX();
        int rsZ = swapXZ ? data.size.getX() : data.size.getZ();
        // The box starts at the lowest turned corner, where the turned blocks below start too;
        // after a turn an even side can start one cell past -size / 2.
        BlockPos cornerA = StructureTemplate.transform(BlockPos.ZERO, Mirror.NONE, rotation, pivot);
        BlockPos cornerB = StructureTemplate.transform(new BlockPos(data.size.getX() - 1, 0, data.size.getZ() - 1), Mirror.NONE, rotation, pivot);

        // With placePos x 100 and a turned width of 5, the box runs from x 98 to 103 before the
        // camera offset.
        float minXf = (float) (placePos.getX() + originX + Math.min(cornerA.getX(), cornerB.getX()) - cam.x);
        float minYf = (float) (placePos.getY() - cam.y);
        float minZf = (float) (placePos.getZ() + originZ + Math.min(cornerA.getZ(), cornerB.getZ()) - cam.z);
        float maxXf = minXf + rsX;
        float maxYf = minYf + data.size.getY();
        float maxZf = minZf + rsZ;

        poseStack.pushPose();
        DecoBuffers.Immediate buffers = DecoBuffers.immediate();
        VertexConsumer lines = buffers.getBuffer(RenderTypes.lines());
        addBoxLines(poseStack, lines, minXf, minYf, minZf, maxXf, maxYf, maxZf);
        buffers.endBatch();

        BlockStateModelSet blockModels = mc.getModelManager().getBlockStateModelSet();
        RandomSource random = RandomSource.create();

        for (StructureTemplate.StructureBlockInfo info : data.blocks) {
            // Air blocks in the template draw nothing.
            if (info.state().isAir()) continue;
            // Rotate the recorded template position about the centre, then offset it onto the placed cell.
            BlockPos rotatedPos = StructureTemplate.transform(info.pos(), Mirror.NONE, rotation, pivot);
            BlockPos worldPos = placePos.offset(originX + rotatedPos.getX(), rotatedPos.getY(), originZ + rotatedPos.getZ());
            // The block state is turned as well, so directional blocks face the same way as their
            // moved positions.
            BlockState blockState = info.state().rotate(rotation);
            int light = LightCoordsUtil.getLightCoords(mc.level, worldPos);

            poseStack.pushPose();
            poseStack.translate(worldPos.getX() - cam.x, worldPos.getY() - cam.y, worldPos.getZ() - cam.z);

            BlockStateModel bakedModel = blockModels.get(blockState);
            ArrayList<BlockStateModelPart> parts = new ArrayList<>();
            bakedModel.collectParts(random, parts);

            // Structure ghosts are not tinted; every vertex is white.
            int tr = 255, tg = 255, tb = 255;
            Matrix4f mat = poseStack.last().pose();

            // A cutout pass, then a translucent pass, for every block. Nothing is flushed until
            // the loop ends, so all blocks share the batches.
            VertexConsumer solidConsumer = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
            for (BlockStateModelPart part : parts) {
                renderQuadList(solidConsumer, mat, part.getQuads(null), light, tr, tg, tb, false);
                for (Direction dir : Direction.values()) {
                    renderQuadList(solidConsumer, mat, part.getQuads(dir), light, tr, tg, tb, false);
                }
            }

            VertexConsumer translucentConsumer = buffers.getBuffer(RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS));
            for (BlockStateModelPart part : parts) {
                renderQuadList(translucentConsumer, mat, part.getQuads(null), light, tr, tg, tb, true);
                for (Direction dir : Direction.values()) {
                    renderQuadList(translucentConsumer, mat, part.getQuads(dir), light, tr, tg, tb, true);
                }
            }

            poseStack.popPose();
        }

        // One flush for the whole structure, before the outer pose is popped.
        buffers.endBatch();
        poseStack.popPose();
    }

    /**
     * Ghosts a whole blueprint structure at its anchor - a floor of its columns, its bounding box, red boxes around blocked cells and entities, and the pieces' models.
     */
    private static void renderBlueprintPreview(PoseStack poseStack, DecoBlueprintItem item, Camera camera) {
        Minecraft mc = Minecraft.getInstance();
        DecoBlueprint structure = item.structure();
        if (structure == null || structure.pieces.isEmpty()) return;
        // A locked blueprint keeps its anchor and turns; otherwise they follow the aim and the player's facing.
        BlueprintClicks.Lock lock = BlueprintClicks.lock();
        BlockPos anchor;
        int turns;
        // The lock is used only when it belongs to this blueprint; a lock for another blueprint is
        // ignored, and the aim is used.
        if (lock != null && lock.blueprint().equals(item.blueprint)) {
            anchor = lock.anchor();
            turns = lock.turns();
        } else {
            anchor = BlueprintClicks.aimedAnchor(mc);
            // Without an anchor from the aim there is nothing to draw.
            if (anchor == null) return;
            turns = DecoBlueprint.turnsFor(mc.player.getDirection());
        }
        DecoBlueprint.Check check = BlueprintClicks.check(mc.level, structure, anchor, turns);
        // The one check result tints the whole body, and its blocked list and entity list also
        // drive the red marks below.
        Vector4f tint = check.fits() ? FITS : BLOCKED;
        Vec3 cam = camera.position();
        DecoBuffers.Immediate buffers = DecoBuffers.immediate();

        // The columns the blueprint will fill, drawn as a floor at the anchor's level: green while free, red where a cell is blocked or an entity is in the way.
        Set<Long> mass = new LinkedHashSet<>();
        for (DecoBlueprint.Piece piece : structure.pieces) {
            BlockPos cell = structure.cellOf(piece, anchor, turns);
            mass.add(BlockPos.asLong(cell.getX(), 0, cell.getZ()));
        }
        Set<Long> trouble = new HashSet<>();
        for (BlockPos spot : check.blocked()) {
            trouble.add(BlockPos.asLong(spot.getX(), 0, spot.getZ()));
        }
        VertexConsumer quads = buffers.getBuffer(RenderTypes.debugQuads());
        Matrix4f mat = poseStack.last().pose();
        // The floor is drawn once at the anchor's height plus 0.01, whatever the height of the
        // pieces above it.
        float planeY = (float) (anchor.getY() + 0.01 - cam.y);
        for (long column : mass) {
            float x = (float) (BlockPos.getX(column) - cam.x);
            float z = (float) (BlockPos.getZ(column) - cam.z);
            // Any entity in the way turns every column red, not only the columns it stands in.
            int colour = trouble.contains(column) || !check.entities().isEmpty() ? 0x66EE3333 : 0x5544DD44;
            quads.addVertex(mat, x + 0.04f, planeY, z + 0.04f).setColor(colour);
            quads.addVertex(mat, x + 0.04f, planeY, z + 0.96f).setColor(colour);
            quads.addVertex(mat, x + 0.96f, planeY, z + 0.96f).setColor(colour);
            quads.addVertex(mat, x + 0.96f, planeY, z + 0.04f).setColor(colour);
        }
        buffers.endBatch(RenderTypes.debugQuads());

        VertexConsumer lines = buffers.getBuffer(RenderTypes.lines());
        AABB box = structure.box(anchor, turns).move(-cam.x, -cam.y, -cam.z);
        addBoxLines(poseStack, lines, (float) box.minX, (float) box.minY, (float) box.minZ, (float) box.maxX, (float) box.maxY, (float) box.maxZ);
        for (BlockPos spot : check.blocked()) {
            float x = (float) (spot.getX() - cam.x);
            float y = (float) (spot.getY() - cam.y);
            float z = (float) (spot.getZ() - cam.z);
            // The red outline is inset by 0.02 so it sits just inside the blocked cell.
            addBoxLines(poseStack, lines, x + 0.02f, y + 0.02f, z + 0.02f, x + 0.98f, y + 0.98f, z + 0.98f, 0xFFEE3333);
        }
        for (Entity blocker : check.entities()) {
            AABB hit = blocker.getBoundingBox().move(-cam.x, -cam.y, -cam.z);
            addBoxLines(poseStack, lines, (float) hit.minX, (float) hit.minY, (float) hit.minZ, (float) hit.maxX, (float) hit.maxY, (float) hit.maxZ, 0xFFEE3333);
        }
        buffers.endBatch();

        int light = LightCoordsUtil.getLightCoords(mc.level, anchor);
        // When the GPU turns the cached mesh, it is built unturned and turned by whole quarter-turns.
        boolean gpuTurn = DecoPreviewMeshes.rotatesOnGpu();
        // With GPU turning the mesh is built unturned and turned by turns × 90 degrees. Otherwise
        // it is built already turned, and draw gets 0.
        int builtTurns = gpuTurn ? 0 : turns;
        float originX = (float) (anchor.getX() - cam.x);
        float originY = (float) (anchor.getY() - cam.y);
        float originZ = (float) (anchor.getZ() - cam.z);
        // The key holds a fixed tag, the blueprint's name and the built turns, so a mesh is shared
        // by every anchor of that blueprint.
        if (DecoPreviewMeshes.draw(List.of("blueprint", structure.name, builtTurns), gpuTurn ? turns * 90f : 0f, light,
                originX, originY, originZ, tint,
                into -> emitBlueprint(into, new Matrix4f(), structure, builtTurns, light, 255, 255, 255))) {
            // On success the direct path is skipped; the floor and lines were already flushed
            // above.
            return;
        }

        poseStack.pushPose();
        poseStack.translate(originX, originY, originZ);
        // Direct path: the tint is baked into vertex colours, and the pose matrix carries the
        // anchor offset.
        emitBlueprint(buffers, poseStack.last().pose(), structure, turns, light, Math.round(tint.x * 255), Math.round(tint.y * 255), Math.round(tint.z * 255));
        buffers.endBatch();
        poseStack.popPose();
    }

    /** Emits the blueprint body into {@code into} turned by {@code turns}, solid pass then translucent pass; {@code base} carries its origin. */
    private static void emitBlueprint(DecoBuffers into, Matrix4f base, DecoBlueprint structure, int turns, int light, int tr, int tg, int tb) {
        BlockStateModelSet blockModels = Minecraft.getInstance().getModelManager().getBlockStateModelSet();
        RenderType solidPhase = DecoBlockRenderTypes.forTransparency(TextureAtlas.LOCATION_BLOCKS, false);
        RenderType tintPhase = DecoBlockRenderTypes.forTransparency(TextureAtlas.LOCATION_BLOCKS, true);
        ArrayList<BlockStateModelPart> parts = new ArrayList<>();
        // Each pass walks every piece, so solid quads of all pieces are emitted before any
        // translucent quad.
        for (boolean tinted : new boolean[]{false, true}) {
            VertexConsumer buf = into.getBuffer(tinted ? tintPhase : solidPhase);
            for (DecoBlueprint.Piece piece : structure.pieces) {
                // The offset is turned on its own, relative to the anchor, so the body spins about
                // the anchor.
                BlockPos at = DecoBlueprint.turn(piece.offset(), turns);
                parts.clear();
                // A fixed seed of 42 keeps random model variants the same across frames and
                // between the cached path and the direct path.
                blockModels.get(structure.stateOf(piece, turns)).collectParts(RandomSource.create(42L), parts);
                // The base matrix is copied for each piece, so base itself is never changed.
                Matrix4f mat = new Matrix4f(base).translate(at.getX(), at.getY(), at.getZ());
                for (BlockStateModelPart part : parts) {
                    renderQuadList(buf, mat, part.getQuads(null), light, tr, tg, tb, tinted);
                    for (Direction dir : Direction.values()) {
                        renderQuadList(buf, mat, part.getQuads(dir), light, tr, tg, tb, tinted);
                    }
                }
            }
        }
    }

    /** Ghost tints: pale green where the block fits, red where it is blocked. */
    private static final Vector4f FITS = new Vector4f(0.8f, 1.0f, 0.8f, 0.6f);
    /**
     * The 0.6 alpha sits in w. Only x, y and z become vertex colours in this file's own quad
     * emission, while the whole vector is passed to DecoPreviewMeshes.draw.
     */
    private static final Vector4f BLOCKED = new Vector4f(1.0f, 0.62f, 0.62f, 0.6f);
}
