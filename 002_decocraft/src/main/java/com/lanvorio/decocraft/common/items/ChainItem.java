/*
 * Places a chain between two anchor points in two clicks, with state kept separately on each side.
 * The server holds one PendingStart per player; the first anchor stores it and the second checks
 * dimension, distance and a clear catenary path before spawning a ChainConnectionEntity and
 * consuming one item. The client only toggles a cached start and chain type for preview rendering
 * and never completes a chain itself. Clicks reach setOrCompleteAnchor through useOn, through use
 * after its own raycast, or through handleChainAnchor with an anchor position already computed.
 */
package com.lanvorio.decocraft.common.items;

import com.lanvorio.decocraft.common.ModuleEntities;
import com.lanvorio.decocraft.common.chains.ChainAnchors;
import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;
import com.lanvorio.decocraft.utils.CatenaryMath;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A craftable chain item. Each chain type registers its own instance so
 * it knows which type of chain it places.
 *
 * Placement takes two clicks:
 *   - Click an anchor on a block to set the start, click another to connect.
 *   - Right-click air cancels a pending start.
 */
public class ChainItem extends Item implements CraftableItem {

    /** Scale from the crafting color percentages to crafting units. */
    private static final float CRAFTING_SCALE = 32f;

    /**
     * Passed to the spawned entity and cached client-side, so the preview and the placed chain use
     * this item's type.
     */
    private final String chainTypeId;
    /**
     * -1 marks no crafting color; all three stay -1 when the constructor gets a null array or any
     * negative component.
     */
    private int red = -1, green = -1, blue = -1;
    /**
     * Every chain type costs one unit of material.
     */
    private final int material = 1;

    private record PendingStart(Vec3 position, ResourceKey<Level> dimension) {
    }

    /** The player's open chain start, with its position and dimension. */
    private static final Map<UUID, PendingStart> PENDING_STARTS = new HashMap<>();

    // Client-side cache of pending chain starts (for preview rendering)
    private static final Map<UUID, Vec3> CLIENT_PENDING_STARTS = new HashMap<>();
    /**
     * Kept beside the start position because the position alone doesn't tell the preview which
     * chain type to draw.
     */
    private static final Map<UUID, String> CLIENT_PENDING_CHAIN_TYPES = new HashMap<>();

    public static Vec3 getClientPendingStart(UUID playerId) {
        return CLIENT_PENDING_STARTS.get(playerId);
    }

    public static String getClientChainTypeId(UUID playerId) {
        return CLIENT_PENDING_CHAIN_TYPES.get(playerId);
    }

    /** Drop any pending chain start for a player. */
    public static void clearPendingForPlayer(UUID playerId) {
        // Touches only the server map; the client cache is cleared by clearClientPendingForPlayer.
        PENDING_STARTS.remove(playerId);
    }

    /** Clear client-side pending chain state for a player. */
    public static void clearClientPendingForPlayer(UUID playerId) {
        CLIENT_PENDING_STARTS.remove(playerId);
        CLIENT_PENDING_CHAIN_TYPES.remove(playerId);
    }

    public ChainItem(String chainTypeId, Item.Properties settings, float[] craftingColor) {
        super(settings);
        this.chainTypeId = chainTypeId;
        // Percentages map onto 0..32 units: {50, 25, 100} gives 16, 8 and 32. Values above 100
        // give more than 32, and only indexes 0 to 2 are read.
        if (craftingColor != null && craftingColor[0] >= 0 && craftingColor[1] >= 0 && craftingColor[2] >= 0) {
            this.red = Math.round(craftingColor[0] / 100f * CRAFTING_SCALE);
            this.green = Math.round(craftingColor[1] / 100f * CRAFTING_SCALE);
            this.blue = Math.round(craftingColor[2] / 100f * CRAFTING_SCALE);
        }
    }

    @Override
    public int getRed() {
        return red;
    }

    @Override
    public int getGreen() {
        return green;
    }

    @Override
    public int getBlue() {
        return blue;
    }

    @Override
    public int getMaterial() {
        return material;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Reached when the click targets a block directly; the raw hit is later snapped to an
        // anchor.
        return handlePlacement(context.getLevel(), context.getPlayer(),
                context.getClickedPos(), context.getClickedFace(),
                context.getClickLocation(), context.getItemInHand());
    }

    /** Right-click: use the block under the crosshair as the anchor, or cancel on air. */
    @Override
    public InteractionResult use(Level world, Player player, InteractionHand hand) {
        if (world.isClientSide()) {
            // Both sides raycast independently with the same reach, so they normally agree on
            // whether a block was hit.
            BlockHitResult blockHit = getPlayerBlockHit(player);
            if (blockHit.getType() == HitResult.Type.BLOCK) {
                return handlePlacement(world, player, blockHit.getBlockPos(), blockHit.getDirection(),
                        blockHit.getLocation(), player.getItemInHand(hand));
            }
            // Air: cancel pending on client
            CLIENT_PENDING_STARTS.remove(player.getUUID());
            CLIENT_PENDING_CHAIN_TYPES.remove(player.getUUID());
        } else {
            // Server: if player raycast hits a block, use server-side handling
            BlockHitResult blockHit = getPlayerBlockHit(player);
            if (blockHit.getType() == HitResult.Type.BLOCK) {
                return handlePlacement(world, player, blockHit.getBlockPos(), blockHit.getDirection(),
                        blockHit.getLocation(), player.getItemInHand(hand));
            }
            // Air: cancel pending
            if (PENDING_STARTS.remove(player.getUUID()) != null) {
                player.sendOverlayMessage(Component.literal("Chain cancelled"));
            }
        }
        // Returns SUCCESS even when there was nothing to cancel, so an air click is always
        // consumed.
        return InteractionResult.SUCCESS;
    }

    /** Click an anchor: first one remembers, second one completes. */
    private InteractionResult handlePlacement(Level level, Player player,
            BlockPos clickedBlock, Direction face, Vec3 hitLocation, ItemStack itemStack) {
        if (player == null)
            return InteractionResult.PASS;
        // Clicking air anchors nothing; let the click pass.
        if (level.getBlockState(clickedBlock).isAir())
            return InteractionResult.PASS;

        // Converts the raw hit into an anchor position on the clicked face, which the same-anchor
        // and path checks then use.
        Vec3 anchorPos = ChainAnchors.snapToFace(clickedBlock, face, hitLocation);
        return setOrCompleteAnchor(level, player, anchorPos, itemStack);
    }

    /**
     * Entry point for callers that already hold an anchor position; it skips the air check and the
     * snapping that handlePlacement does.
     */
    public InteractionResult handleChainAnchor(Level level, Player player, Vec3 anchorPos, ItemStack itemStack) {
        if (player == null)
            return InteractionResult.PASS;
        return setOrCompleteAnchor(level, player, anchorPos, itemStack);
    }

    /**
     * Record the anchor as the chain start, or connect the pending start
     * to it.
     */
    private InteractionResult setOrCompleteAnchor(Level level, Player player,
            Vec3 anchorPos, ItemStack itemStack) {
        UUID playerId = player.getUUID();
        if (level.isClientSide()) {
            // The client flips its preview on every anchor click, so a second click clears the
            // preview even when the server then refuses the chain.
            if (CLIENT_PENDING_STARTS.containsKey(playerId)) {
                // Second anchor: drop the cached start, the server does the actual completion
                CLIENT_PENDING_STARTS.remove(playerId);
                CLIENT_PENDING_CHAIN_TYPES.remove(playerId);
            } else {
                CLIENT_PENDING_STARTS.put(playerId, anchorPos);
                CLIENT_PENDING_CHAIN_TYPES.put(playerId, chainTypeId);
            }

            return InteractionResult.SUCCESS;
        }

        // Server-side logic
        if (!PENDING_STARTS.containsKey(playerId)) {
            // The dimension is stored so that a second click in another dimension is refused
            // instead of linking across worlds.
            PENDING_STARTS.put(playerId, new PendingStart(anchorPos, level.dimension()));
            player.sendOverlayMessage(
                    Component.literal("Chain start set — click another anchor to connect, or right-click air to cancel"));
            return InteractionResult.SUCCESS;
        }

        // Complete the start: create a chain entity
        PendingStart pending = PENDING_STARTS.get(playerId);
        // Every failed completion below removes the start, so the player has to set a new one.
        if (!pending.dimension.equals(level.dimension())) {
            PENDING_STARTS.remove(playerId);
            player.sendOverlayMessage(Component.literal("Chain start was in a different world — cancelled"));
            return InteractionResult.FAIL;
        }
        // A squared distance under 0.0001 means the ends lie within 0.01 blocks of each other.
        if (pending.position.distanceToSqr(anchorPos) < 0.0001) {
            PENDING_STARTS.remove(playerId);
            player.sendOverlayMessage(Component.literal("Both ends can't be on the same anchor point!"));
            return InteractionResult.FAIL;
        }
        if (!isPathClear(level, pending.position, anchorPos, player)) {
            PENDING_STARTS.remove(playerId);
            player.sendOverlayMessage(Component.literal("Wire would pass through blocks!"));
            return InteractionResult.FAIL;
        }

        ChainConnectionEntity chain = new ChainConnectionEntity(ModuleEntities.CHAIN_CONNECTION, level);
        // The entity sits at the start point while the connection holds both ends and the type.
        chain.setConnection(pending.position, anchorPos, chainTypeId);
        chain.setPos(pending.position.x, pending.position.y, pending.position.z);
        level.addFreshEntity(chain);

        // Only a completed chain uses up an item; setting a start is free, and creative-mode
        // players keep the stack.
        if (!player.getAbilities().instabuild) {
            itemStack.shrink(1);
        }
        PENDING_STARTS.remove(playerId);
        player.sendOverlayMessage(Component.literal("Chain connected!"));
        return InteractionResult.SUCCESS;
    }

    /**
     * Perform a block raycast from the player's eye to their entity interaction range.
     */
    private static BlockHitResult getPlayerBlockHit(Player player) {
        // Uses the entity interaction range as reach and casts along the look direction from the
        // eyes.
        double reach = player.entityInteractionRange();
        Vec3 eyePos = player.getEyePosition();
        Vec3 lookVec = player.getLookAngle();
        Vec3 endPos = eyePos.add(lookVec.scale(reach));

        // OUTLINE matches the block's outline shape, so blocks without collision can still be
        // clicked; fluids are ignored, so clicks pass through water.
        return player.level().clip(new ClipContext(
                eyePos,
                endPos,
                ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE,
                player));
    }

    /**
     * The wire mustn't cut through blocks on its way. The segments at
     * both ends are skipped, since they touch the mount blocks.
     */
    private boolean isPathClear(Level level, Vec3 start, Vec3 end, Player player) {
        // Samples the catenary between both ends; 10 is handed to CatenaryMath.getCurvePoints
        // as-is.
        var curveSamples = CatenaryMath.getCurvePoints(start, end, 10, level);
        // Only block hitboxes can be in the way; entities are not checked.
        for (int i = 2; i < curveSamples.size() - 3; i++) {
            // Segment i runs from point i to i+1, and the loop checks i from 2 to size-4, skipping
            // two segments at each end: with 11 points, segments 2 to 7 of 0 to 9 are tested. With
            // 6 or fewer points nothing is tested and the path counts as clear. COLLIDER ignores
            // blocks without collision.
            var hit = level.clip(new ClipContext(
                    curveSamples.get(i),
                    curveSamples.get(i + 1),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    player));
            if (hit.getType() == HitResult.Type.BLOCK) return false;
        }
        return true;
    }
}
