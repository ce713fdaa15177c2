/*
 * Item that builds a multi-block blueprint on a server request instead of through normal block
 * placement. useOn and use fall back to the inherited block-item behaviour only while the player
 * sneaks and pass otherwise. build checks the held item, reach, per-cell permission and free space
 * before building, and problem turns a failed Check into one message. Crafting color and material
 * costs come from the loaded blueprint's price, capped, or from the block item while the blueprint
 * isn't loaded.
 */
package com.lanvorio.decocraft.common.items;

import com.lanvorio.decocraft.common.blueprints.DecoBlueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * An item that builds a {@link DecoBlueprint}. Normal block use only
 * happens while sneaking; building goes through {@link #build}, which
 * the server validates.
 */
public class DecoBlueprintItem extends DecoBlockItem {
    /**
     * Maximum distance in blocks from the player's position to the anchor's center; build compares
     * squared values, so 48 becomes 2304.
     */
    public static final double REACH = 48;

    /** Which {@link DecoBlueprint} this item builds. */
    public final String blueprint;

    public DecoBlueprintItem(Block block, Item.Properties settings, String blueprint) {
        super(block, settings);
        this.blueprint = blueprint;
    }

    /** The definition this item's blueprint id names, while loaded. */
    public @Nullable DecoBlueprint structure() {
        // Looked up by id on every call, so it reflects whatever blueprint set is currently
        // loaded.
        return DecoBlueprint.get(blueprint);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Without a player, as when a use comes from something other than a player, normal block
        // placement still runs.
        return context.getPlayer() != null && !context.getPlayer().isSecondaryUseActive()
                ? InteractionResult.PASS : super.useOn(context);
    }

    @Override
    public InteractionResult use(Level world, Player player, InteractionHand hand) {
        return player.isSecondaryUseActive()
                ? super.use(world, player, hand) : InteractionResult.PASS;
    }

    /** Builds the named blueprint at the anchor with the given turns, after
     *  checking the held item, reach, permissions and free space. */
    public static void build(ServerPlayer player, boolean offhand, String name, BlockPos anchor, int turns) {
        // The stack comes from the requested hand and must be a blueprint item with this exact
        // name, so a request cannot build with some other item.
        InteractionHand hand = offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        ItemStack stack = player.getItemInHand(hand);
        if (player.isSpectator() || !player.getAbilities().mayBuild
                || !(stack.getItem() instanceof DecoBlueprintItem binder) || !binder.blueprint.equals(name)
                || !(player.level() instanceof ServerLevel level)
                || player.position().distanceToSqr(Vec3.atCenterOf(anchor)) > REACH * REACH)
            return;
        DecoBlueprint structure = binder.structure();
        // A missing or empty blueprint silently does nothing and consumes nothing.
        if (structure == null || structure.pieces.isEmpty()) return;
        // Permission: every cell must be allowed — one refusal builds nothing.
        for (DecoBlueprint.Piece piece : structure.pieces)
            if (!level.mayInteract(player, structure.cellOf(piece, anchor, turns))) {
                player.sendOverlayMessage(Component.translatableWithFallback(
                        "message.decocraft.blueprint.protected", "You can't build here"));
                return;
            }
        // Runs only after every cell passed the permission check, so protected ground is reported
        // before blocked space.
        DecoBlueprint.Check check = structure.check(level, anchor, turns);
        if (!check.fits()) {
            player.sendOverlayMessage(problem(check));
            return;
        }
        // The placement sound uses the first piece's state, rotated by the same turns.
        structure.build(level, anchor, turns);
        DecoBlockItem.placeSound(level, null, anchor, structure.stateOf(structure.pieces.get(0), turns));
        // The item is consumed only after a successful build, and never in creative mode.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        player.sendOverlayMessage(Component.translatableWithFallback(
                "message.decocraft.blueprint.built", "Built"));
    }

    /** What's in the way, in words. */
    public static Component problem(DecoBlueprint.Check check) {
        // Unloaded parts are reported before anything else.
        if (check.unloaded())
            return Component.translatableWithFallback("message.decocraft.blueprint.unloaded",
                    "Part of it is too far away to build");
        // A player in the way is named before other entities.
        for (Entity e : check.entities())
            if (e instanceof Player)
                return Component.translatableWithFallback("message.decocraft.blueprint.player",
                        "A player is in the way");
        // With no players in the way, the first listed entity is named.
        if (!check.entities().isEmpty())
            return Component.translatableWithFallback("message.decocraft.blueprint.entity",
                    "%s is in the way", check.entities().get(0).getDisplayName());
        // n counts the blocked cells; a failed check listing neither entities nor blocks therefore
        // reads "0 blocks are in the way".
        int n = check.blocked().size();
        return n == 1
                ? Component.translatableWithFallback("message.decocraft.blueprint.block",
                        "1 block is in the way")
                : Component.translatableWithFallback("message.decocraft.blueprint.blocks",
                        "%s blocks are in the way", n);
    }

    /** The blueprint's crafting price, or null while it isn't loaded. */
    private int[] price() {
        // The price array is read as red, green and blue at indexes 0 to 2 and material at 3.
        DecoBlueprint structure = structure();
        return structure == null ? null : structure.price();
    }

    @Override public int getRed() {
        int[] p = price();
        // Capped at 10 000; while the blueprint isn't loaded the inherited block-item value is
        // used.
        return p == null ? super.getRed() : Math.min(p[0], 10_000);
    }
    @Override public int getGreen() {
        int[] p = price();
        return p == null ? super.getGreen() : Math.min(p[1], 10_000);
    }
    @Override public int getBlue() {
        int[] p = price();
        return p == null ? super.getBlue() : Math.min(p[2], 10_000);
    }
    @Override public int getMaterial() {
        int[] p = price();
        // Forced to at least 1, so a zero or negative price still costs one unit of material; also
        // capped at 10 000.
        return p == null ? super.getMaterial() : Math.max(1, Math.min(p[3], 10_000));
    }
}
