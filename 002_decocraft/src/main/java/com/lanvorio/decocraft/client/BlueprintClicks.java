/*
 * Runs the client side of placing blueprints. A per-tick handler keeps a status line in the action
 * bar while a lock exists and drops the lock when the player stops holding that blueprint in that
 * hand, changes level, or the item has no structure. click is called from outside on right-click
 * and moves through three states: no lock, locked, and build sent. Sneak-clicks turn or cancel.
 * All state is static, so at most one blueprint is locked at a time. Fit checks go through a
 * one-entry cache, so checks made within the same game tick reuse one result.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.common.blueprints.DecoBlueprint;
import com.lanvorio.decocraft.common.items.DecoBlueprintItem;
import com.lanvorio.decocraft.network.client.CBuildBlueprint;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side blueprint placement. A right-click locks the held blueprint to an anchor,
 * sneak + right-click turns it (or cancels it when it cannot be built), and a further
 * right-click asks the server to build it. Switching items releases the lock.
 */
@Environment(EnvType.CLIENT)
public final class BlueprintClicks {
    /** Whether the use key has been let go since the last handled click. */
    private static boolean released = true;

    private BlueprintClicks() {}

    /**
     * The blueprint item in hand, and whether it sits in the offhand.
     */
    public record Held(DecoBlueprintItem item, boolean offhand) {}

    /**
     * A blueprint fixed in place: which blueprint, which hand holds it, its anchor and
     * its quarter turns.
     */
    public record Lock(String blueprint, boolean offhand, BlockPos anchor, int turns) {
        /**
         * Adds a quarter turn and wraps, so turns stays in 0 to 3; e.g. 3 becomes 0.
         */
        Lock turned() { return new Lock(blueprint, offhand, anchor, (turns + 1) % 4); }
    }

    @Nullable private static Lock lock;
    /**
     * The level the lock was made in, compared by reference in tick so any level change drops the
     * lock.
     */
    @Nullable private static Level lockLevel;

    @Nullable private static Component shown;
    /**
     * Counts down once per show call; when it reaches zero the same line is sent again.
     */
    private static int shownFor;

    /** The last check result, reused within the same game tick for the same key. */
    private static String checkedKey;
    /**
     * Game time of the cached check; a new tick forces a new check even for the same key.
     */
    private static long checkedAt;

    @Nullable private static DecoBlueprint.Check checked;

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(BlueprintClicks::tick);
    }

    /**
     * Clearing released whenever the use key is up lets click tell a new press from a held key.
     */
    private static void tick(Minecraft mc) {
        if (!mc.options.keyUse.isDown()) released = true;

        if (lock == null) return;

        Held held = mc.player == null ? null : held(mc.player);
        if (held == null || !held.item().blueprint.equals(lock.blueprint())
                || held.offhand() != lock.offhand() || mc.level != lockLevel
                || held.item().structure() == null) {
            release();
            return;
        }

        // Called once per tick while locked, so the overlay follows changes in fit and distance as
        // they happen.
        show(mc, status(mc, held.item().structure()));
    }

    /** Drops the lock and its overlay state. */
    private static void release() {
        lock = null;
        lockLevel = null;
        shown = null;
    }

    /**
     * Compares squared distances to skip a square root: farther than DecoBlueprintItem.REACH (48)
     * blocks from the anchor's centre (2304 squared) counts as away.
     */
    private static boolean away(LocalPlayer player) {
        return lock != null && player.position().distanceToSqr(Vec3.atCenterOf(lock.anchor()))
                > DecoBlueprintItem.REACH * DecoBlueprintItem.REACH;
    }

    /**
     * Why the build cannot happen right now, or null if it can.
     */
    @Nullable
    private static Component stops(Minecraft mc, DecoBlueprint structure) {
        if (away(mc.player)) {
            return Component.translatableWithFallback("message.decocraft.blueprint.away", "Too far away to build");
        }

        // Callers reach this only while a lock exists; lock.anchor() would fail if lock were null.
        DecoBlueprint.Check check = check(mc.level, structure, lock.anchor(), lock.turns());
        if (check.fits()) return null;

        // The player is in the way of the structure.
        if (check.entities().contains(mc.player)) {
            return Component.translatableWithFallback("message.decocraft.blueprint.self", "You are standing where it goes");
        }

        // Any other failed fit is described by the item's own problem text.
        return DecoBlueprintItem.problem(check);
    }

    /**
     * The overlay line: how to build, or what stops the build and how to cancel.
     */
    private static Component status(Minecraft mc, DecoBlueprint structure) {
        Component stop = stops(mc, structure);
        return stop == null
                ? Component.translatableWithFallback("message.decocraft.blueprint.locked",
                        "Right-click to build, sneak + right-click to turn, switch items to cancel")
                : Component.translatableWithFallback("message.decocraft.blueprint.cancel",
                        "%s: sneak + right-click to cancel", stop);
    }

    private static void show(Minecraft mc, Component line) {
        // Sends again when the line changes, or every 40th call with an unchanged line. After a
        // send shownFor is 40, and the 40th call brings it to 0 and resends, which keeps the
        // action bar line from fading.
        if (--shownFor <= 0 || !line.equals(shown)) {
            mc.player.sendOverlayMessage(line);
            shown = line;
            shownFor = 40;
        }
    }

    @Nullable
    public static Held held(LocalPlayer player) {
        // The main hand wins. An offhand blueprint counts only when the main hand is empty, so any
        // other main-hand item hides it.
        ItemStack main = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (main.getItem() instanceof DecoBlueprintItem item) return new Held(item, false);

        ItemStack off = player.getItemInHand(InteractionHand.OFF_HAND);
        if (main.isEmpty() && off.getItem() instanceof DecoBlueprintItem item) return new Held(item, true);

        return null;
    }

    @Nullable
    public static Lock lock() {
        return lock;
    }

    /** Whether the right button belongs to the blueprint this tick. A locked blueprint
     *  always claims it. */
    public static boolean takes(LocalPlayer player) {
        // With no lock, sneaking gives the click back to normal use; once locked, sneak-clicks are
        // needed here for turning and cancelling.
        return held(player) != null && (lock != null || !player.isSecondaryUseActive());
    }

    public static void click(Minecraft mc) {
        LocalPlayer player = mc.player;
        Held held = player == null ? null : held(player);
        if (held == null || mc.level == null) return;

        // One action per press: a held key is ignored until tick sees it released. Returning
        // earlier, with no blueprint held, leaves the flag untouched.
        if (!released) return;
        released = false;

        DecoBlueprint structure = held.item().structure();
        if (structure == null) return;

        // The first click only locks, and only when a block is aimed at; the starting turns come
        // from the direction the player faces.
        if (lock == null) {
            BlockPos anchor = aimedAnchor(mc);

            if (anchor != null) {
                lock = new Lock(held.item().blueprint, held.offhand(), anchor,
                        DecoBlueprint.turnsFor(player.getDirection()));
                lockLevel = mc.level;
                // Clearing shown forces show to send the new line at once instead of waiting for
                // the counter.
                shown = null;
                show(mc, status(mc, structure));
            }
            return;
        }

        if (!held.item().blueprint.equals(lock.blueprint()) || held.offhand() != lock.offhand()) {
            release();
            return;
        }

        // Computed once before branching, because both the sneak and plain paths depend on whether
        // the build is blocked.
        Component stop = stops(mc, structure);

        if (player.isSecondaryUseActive()) {
            // Sneak-click cancels a blocked build, otherwise turns it a quarter.
            if (stop != null) {
                release();
                player.sendOverlayMessage(Component.translatableWithFallback("message.decocraft.blueprint.cancelled", "Cancelled"));
                return;
            }

            // Turning keeps the anchor and only changes turns, so the next check uses a new cache
            // key.
            lock = lock.turned();
            show(mc, status(mc, structure));
            return;
        }

        if (stop != null) {
            // Blocked: show the reason again.
            shown = null;
            show(mc, status(mc, structure));
            return;
        }

        // The build request carries the locked values, not the current aim; the lock is released
        // right after, without waiting for a reply.
        ClientPlayNetworking.send(new CBuildBlueprint(lock.blueprint(), lock.offhand(), lock.anchor(), lock.turns()));

        // Swing the hand that holds the blueprint.
        InteractionHand hand = lock.offhand() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
        player.swing(hand);

        release();
    }

    /**
     * Where the anchor stands: the aimed block if it can be replaced, otherwise the block
     * against the hit face; null when no block is aimed at.
     */
    @Nullable
    public static BlockPos aimedAnchor(Minecraft mc) {
        if (mc.level != null && mc.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = hit.getBlockPos();
            // Aiming at a replaceable block uses that block; aiming at a solid block's top face
            // gives the block above it.
            return mc.level.getBlockState(pos).canBeReplaced() ? pos : pos.relative(hit.getDirection());
        }
        return null;
    }

    /**
     * Whether the structure fits at the anchor with the given turns, cached per game tick.
     */
    public static DecoBlueprint.Check check(Level level, DecoBlueprint structure, BlockPos anchor, int turns) {
        // The key joins name, packed position and turns, e.g. name@<asLong>/2, so a turn or a move
        // misses the cache.
        String key = structure.name + "@" + anchor.asLong() + "/" + turns;
        long now = level.getGameTime();

        // A single entry: a different key or tick replaces it, and checked is null only before the
        // first check.
        if (checked == null || now != checkedAt || !key.equals(checkedKey)) {
            checked = structure.check(level, anchor, turns);
            checkedKey = key;
            checkedAt = now;
        }

        return checked;
    }
}
