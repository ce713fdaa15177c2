/*
 * Stacking pieces into a block: an animated block whose entry has "stack": {"with": ...} holds
 * pieces on its model's display slots named display_stack_*, filled in slot order (by number:
 * display_stack_2 before display_stack_10) and emptied from the last filled one. "with" names the
 * items that stack, as one name, a list, or a "a|b" / "a,b" string; a bare name is an item's path
 * (any namespace), a namespaced name one exact item. Pieces are display items, so they are saved,
 * synced and dropped with the block like other display items.
 *
 * - add: the held item goes into the next free slot (one piece, consumed unless creative).
 * - take: a plain click takes the last piece back into the inventory.
 * - dock: a player riding a vehicle whose item form stacks here parks the vehicle in the stack.
 * - lane: the stack's slots, from the first to the last, seen as a lane vehicles line up with;
 *   out points from the first slot towards the open end and yaw is the model heading of the
 *   stacked pieces. stow puts a vehicle's item form into a stack when the vehicle stands in its
 *   lane (the same corridor DecoVehicleEntity lines up in: from 1 block before the first slot to
 *   1.5 blocks past the last, 0.75 blocks to either side).
 * - withStacked: the block's shape joined with the hit boxes of its pieces.
 * A null answer means "not handled here", so the caller goes on.
 * Choices the tree left open: pieces are stored with no turn of their own (they face as the
 * block does); a block with a single stack slot lanes along its model's forward axis (+Z).
 */
package com.lanvorio.decocraft.common.blocks;

import com.google.gson.JsonElement;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class DecoStack {

    private static final String SLOT_PREFIX = "display_stack_";

    private DecoStack() {
    }

    /** A stack seen as a lane; holder is the block entity holding the pieces. */
    public record Lane(Vec3 out, Vec3 first, double length, float yaw, AnimatedTileEntity holder) {
    }

    /** The block's shape with its stacked pieces' hit boxes added, in block coordinates. */
    public static VoxelShape withStacked(AnimatedTileEntity te, VoxelShape shape) {
        BlockPos pos = te.getBlockPos();
        for (String slot : slots(te)) {
            ItemStack piece = te.getDisplayItem(slot);
            if (piece.isEmpty()) continue;
            String id = BuiltInRegistries.ITEM.getKey(piece.getItem()).getPath();
            var entry = ModuleBlocks.MAT_TO_ENTRY.get(id);
            var model = ModuleBlocks.MAT_TO_BB_MODEL.get(id);
            Vec3 spot = te.displaySlotPosition(slot);
            if (entry == null || model == null || spot == null) continue;
            shape = Shapes.or(shape, AnimatedTileEntity.displayShape(entry, model, spot, te.displayItemYaw(slot))
                    .move(-pos.getX(), -pos.getY(), -pos.getZ()));
        }
        return shape;
    }

    /** Parks the vehicle the player rides into the stack at pos. */
    public static @Nullable InteractionResult dock(Level level, BlockPos pos, Player player) {
        if (!(player.getVehicle() instanceof DecoVehicleEntity vehicle) || vehicle.block() == null
                || vehicle.getPassengers().size() > 1) return null;
        AnimatedTileEntity te = DecoAnimatedBlock.displayHolder(level, pos);
        ItemStack form = new ItemStack(vehicle.block().itemForm());
        if (te == null || !takes(te, form)) return null;
        if (!level.isClientSide()) {
            player.stopRiding();
            te.setDisplayItem(next(te), form, 0f);
            vehicle.discard();
        }
        return InteractionResult.SUCCESS;
    }

    /** Puts one of the held item on the stack at pos. */
    public static @Nullable InteractionResult add(Level level, BlockPos pos, Player player, ItemStack stack) {
        AnimatedTileEntity te = DecoAnimatedBlock.displayHolder(level, pos);
        if (te == null || !takes(te, stack)) return null;
        if (!level.isClientSide()) {
            te.setDisplayItem(next(te), stack.copyWithCount(1), 0f);
            stack.consume(1, player);
        }
        return InteractionResult.SUCCESS;
    }

    /** Takes the last piece of the stack at pos into the player's inventory. */
    public static @Nullable InteractionResult take(Level level, BlockPos pos, Player player) {
        AnimatedTileEntity te = DecoAnimatedBlock.displayHolder(level, pos);
        String last = te == null || stackWith(te) == null ? null : last(te);
        if (last == null) return null;
        if (!level.isClientSide()) player.getInventory().placeItemBackInInventory(te.removeDisplayItem(last));
        return InteractionResult.SUCCESS;
    }

    /** Whether the item stacks on this block and a slot is free for it. */
    public static boolean takes(AnimatedTileEntity te, ItemStack stack) {
        JsonElement with = stackWith(te);
        if (with == null || stack.isEmpty() || next(te) == null) return false;
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        for (String name : names(with))
            if (name.equals(id.getPath()) || name.equals(id.toString())) return true;
        return false;
    }

    /** The slot the next piece goes into; null when the stack is full or there are no stack slots. */
    public static @Nullable String next(AnimatedTileEntity te) {
        for (String slot : slots(te)) if (te.getDisplayItem(slot).isEmpty()) return slot;
        return null;
    }

    /** The stack taking the item whose lane passes nearest the point, within radius (one block up or down). */
    public static @Nullable Lane lane(Level level, Vec3 at, ItemStack item, double radius) {
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.containing(at);
        Lane best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.betweenClosed(c.offset(-r, -1, -r), c.offset(r, 1, r))) {
            if (!(level.getBlockEntity(pos) instanceof AnimatedTileEntity te) || !takes(te, item)) continue;
            Lane lane = laneOf(te);
            if (lane == null) continue;
            // Horizontal distance from the point to the nearest point of the lane's centre line.
            double rx = at.x - lane.first().x, rz = at.z - lane.first().z;
            double along = Math.max(0, Math.min(lane.length(), rx * lane.out().x + rz * lane.out().z));
            double dx = rx - lane.out().x * along, dz = rz - lane.out().z * along;
            double d = dx * dx + dz * dz;
            if (d <= radius * radius && d < bestDist) {
                bestDist = d;
                best = lane;
            }
        }
        return best;
    }

    /** Puts the item into a stack whose lane the point stands in; true when it went in. */
    public static boolean stow(Level level, Vec3 at, ItemStack item) {
        Lane lane = lane(level, at, item, 2);
        if (lane == null) return false;
        double rx = at.x - lane.first().x, rz = at.z - lane.first().z;
        double along = rx * lane.out().x + rz * lane.out().z;
        double side = rx * lane.out().z - rz * lane.out().x;
        if (along < -1 || along > lane.length() + 1.5 || Math.abs(side) > 0.75) return false;
        lane.holder().setDisplayItem(next(lane.holder()), item.copyWithCount(1), 0f);
        return true;
    }

    private static @Nullable Lane laneOf(AnimatedTileEntity te) {
        List<String> slots = slots(te);
        Vec3 first = slots.isEmpty() ? null : te.displaySlotPosition(slots.get(0));
        Vec3 last = slots.isEmpty() ? null : te.displaySlotPosition(slots.get(slots.size() - 1));
        if (first == null || last == null) return null;
        Vec3 d = new Vec3(last.x - first.x, 0, last.z - first.z);
        double length = Math.sqrt(d.lengthSqr());
        Vec3 out = length > 1e-3 ? d.scale(1 / length)
                : DecoSeating.rotate(new Vec3(0, 0, 1), te.modelYaw());
        return new Lane(out, first, length, te.displayItemYaw(slots.get(0)), te);
    }

    private static @Nullable JsonElement stackWith(AnimatedTileEntity te) {
        return te.getMeta() == null || te.getMeta().stack == null ? null : te.getMeta().stack.with;
    }

    /** The with-names, trimmed. */
    private static List<String> names(JsonElement with) {
        List<String> names = new ArrayList<>();
        if (with.isJsonArray()) for (JsonElement e : with.getAsJsonArray()) names.add(e.getAsString().trim());
        else if (with.isJsonPrimitive()) for (String s : with.getAsString().split("[|,]")) names.add(s.trim());
        return names;
    }

    /** The model's stack slots, in number order. */
    private static List<String> slots(AnimatedTileEntity te) {
        List<String> slots = new ArrayList<>();
        for (String name : te.getDisplaySlotNames()) if (name.startsWith(SLOT_PREFIX)) slots.add(name);
        slots.sort(Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()));
        return slots;
    }

    private static @Nullable String last(AnimatedTileEntity te) {
        List<String> slots = slots(te);
        for (int i = slots.size() - 1; i >= 0; i--) if (!te.getDisplayItem(slots.get(i)).isEmpty()) return slots.get(i);
        return null;
    }
}
