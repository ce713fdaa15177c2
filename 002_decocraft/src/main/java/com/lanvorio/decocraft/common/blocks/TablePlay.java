/*
 * Card and board tables (entries with "table_play"). A table's seats are its model's display slots
 * named display_seat_*, in number order; seat s (from 0) is bit s of the dealt mask and spot s + 1
 * of a prize's "spots", and its role is the slot name's suffix ("display_seat_dealer" has the role
 * "dealer"). Chairs are items whose entry wants seating, put into a seat slot from the hand and
 * taken back by sneaking; sitting on a chair puts the player on a seat entity of the table, so the
 * table's on_sit / on_stand scripts follow.
 *
 * The server looks every 10 ticks at who sits at each seat: a player riding any seat entity within
 * 0.75 blocks (sideways) of the seat slot, so chairs standing at the table count too. A round
 * starts when the table leaves its default animation: the seats taken then are dealt in. Returning
 * to the default animation ends the round (nobody is dealt in). A seat whose player leaves or
 * changes loses its deal. A sound cue "name#role" plays only when that seat is dealt in, and a
 * model group whose name holds "#role" is drawn (at full scale) only while that seat is dealt in;
 * clients keep the hidden groups in step with the synced deal.
 *
 * Choices the tree left open: the seat height above the slot (SEAT_HEIGHT); chairs turn to face
 * the table in quarter turns (the nearest facing); the chair a click means is the one nearest the
 * player.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class TablePlay {

    private static final String SEAT_PREFIX = "display_seat_";

    /** Blocks from a seat slot up to where the sitter's seat entity stands. */
    private static final double SEAT_HEIGHT = 0.4;

    /** Per model: the role of each group whose name carries "#role" (client cache). */
    private static final Map<BBModel, Map<UUID, String>> ROLES = new WeakHashMap<>();

    private TablePlay() {
    }

    /** The world boxes of the chairs standing in the table's seat slots. */
    public static List<AABB> chairBoxes(AnimatedTileEntity te) {
        List<AABB> boxes = new ArrayList<>();
        for (String slot : seats(te)) {
            ItemStack chair = te.getDisplayItem(slot);
            String id = chair.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(chair.getItem()).getPath();
            JsonContainer.Entry entry = id == null ? null : ModuleBlocks.MAT_TO_ENTRY.get(id);
            BBModel model = id == null ? null : ModuleBlocks.MAT_TO_BB_MODEL.get(id);
            Vec3 spot = te.displaySlotPosition(slot);
            if (entry != null && model != null && spot != null)
                boxes.addAll(AnimatedTileEntity.displayShape(entry, model, spot, te.displayItemYaw(slot)).toAabbs());
        }
        return boxes;
    }

    /** Puts the held chair into the empty seat slot nearest the player. */
    public static @Nullable InteractionResult placeChair(AnimatedTileEntity te, Player player, ItemStack stack) {
        JsonContainer.Entry entry = stack.isEmpty() ? null
                : ModuleBlocks.MAT_TO_ENTRY.get(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath());
        String slot = entry == null || !DecoSeating.wanted(entry) ? null : nearest(te, player, true);
        if (slot == null) return null;
        if (!te.getLevel().isClientSide()) {
            te.setDisplayItem(slot, stack.copyWithCount(1), chairTurn(te, slot, stack));
            stack.consume(1, player);
        }
        return InteractionResult.SUCCESS;
    }

    /** Gives the free chair nearest the player back to them. */
    public static @Nullable InteractionResult takeChair(AnimatedTileEntity te, Player player) {
        String slot = nearest(te, player, false);
        if (slot == null || taken(te, slot)) return null;
        if (!te.getLevel().isClientSide()) player.getInventory().placeItemBackInInventory(te.removeDisplayItem(slot));
        return InteractionResult.SUCCESS;
    }

    /** Sits the player on the free chair nearest them. */
    public static @Nullable InteractionResult sit(AnimatedTileEntity te, Player player) {
        String slot = nearest(te, player, false);
        if (slot == null || taken(te, slot)) return null;
        Level level = te.getLevel();
        if (!level.isClientSide()) {
            BlockPos pos = te.getBlockPos();
            Vec3 spot = te.displaySlotPosition(slot);
            DecoSeatEntity seat = new DecoSeatEntity(level, pos,
                    new Vec3(spot.x - pos.getX(), spot.y - pos.getY() + SEAT_HEIGHT, spot.z - pos.getZ()));
            seat.setYRot(towardTable(te, spot));
            seat.setPendingRider(player);
            level.addFreshEntity(seat);
        }
        return InteractionResult.SUCCESS;
    }

    /** Client: keeps the table's hidden groups in step with the synced deal. */
    public static void clientTick(AnimatedTileEntity te) {
        te.hideGroups(hiddenFor(te));
    }

    /** Server: every 10 ticks, records who sits at each seat; a seat that changed hands loses its deal. */
    public static void serverTick(AnimatedTileEntity te) {
        if ((te.getLevel().getGameTime() + te.getBlockPos().asLong()) % 10 != 0) return;
        UUID[] was = te.tableSeats();
        UUID[] now = sitters(te);
        int dealt = te.tableDealt();
        for (int s = 0; s < Math.min(31, now.length); s++)
            if (s >= was.length || !Objects.equals(was[s], now[s])) dealt &= ~(1 << s);
        te.setTable(now, dealt, true);
    }

    /** Server, after a real animation change: back at rest ends the round; leaving rest deals the seated in. */
    public static void roundChanged(AnimatedTileEntity te) {
        UUID[] seats = sitters(te);
        int dealt = te.tableDealt();
        if (Objects.equals(te.getAnimationName(), te.getMeta().default_animation)) dealt = 0;
        else if (dealt == 0)
            for (int s = 0; s < Math.min(31, seats.length); s++) if (seats[s] != null) dealt |= 1 << s;
        te.setTable(seats, dealt, true);
    }

    /** Whether the seat with this role is dealt in. */
    public static boolean dealtTo(AnimatedTileEntity te, String role) {
        List<String> seats = seats(te);
        for (int s = 0; s < Math.min(31, seats.size()); s++)
            if (seats.get(s).substring(SEAT_PREFIX.length()).equals(role)) return (te.tableDealt() & (1 << s)) != 0;
        return false;
    }

    /** The groups to draw at zero scale: those whose role's seat is not dealt in. */
    public static Set<UUID> hiddenFor(AnimatedTileEntity te) {
        BBModel model = te.getModel();
        List<Object> key = Arrays.asList(model, te.tableDealt());
        if (key.equals(te.tableHideKey)) return te.tableHide;
        Set<UUID> hide = new HashSet<>();
        if (model != null) for (Map.Entry<UUID, String> g : roles(model).entrySet())
            if (!dealtTo(te, g.getValue())) hide.add(g.getKey());
        te.tableHideKey = key;
        te.tableHide = hide;
        return hide;
    }

    /** Client: forgets the per-model caches (on leaving a level). */
    public static void clear() {
        synchronized (ROLES) {
            ROLES.clear();
        }
    }

    private static Map<UUID, String> roles(BBModel model) {
        synchronized (ROLES) {
            return ROLES.computeIfAbsent(model, m -> {
                Map<UUID, String> roles = new HashMap<>();
                for (BBModelParts.ElementBase g : m.outlinerFlatList) {
                    int mark = g.name == null ? -1 : g.name.indexOf('#');
                    if (mark >= 0 && g.uuid != null) roles.put(g.uuid, g.name.substring(mark + 1));
                }
                return roles;
            });
        }
    }

    /** The table's seat slots in number order. */
    private static List<String> seats(AnimatedTileEntity te) {
        List<String> seats = new ArrayList<>();
        for (String name : te.getDisplaySlotNames()) if (name.startsWith(SEAT_PREFIX)) seats.add(name);
        seats.sort(Comparator.comparingInt(String::length).thenComparing(Comparator.naturalOrder()));
        return seats;
    }

    /** Per seat, the player sitting there, or null. */
    private static UUID[] sitters(AnimatedTileEntity te) {
        List<String> seats = seats(te);
        UUID[] out = new UUID[seats.size()];
        for (int s = 0; s < out.length; s++) {
            Vec3 spot = te.displaySlotPosition(seats.get(s));
            if (spot == null) continue;
            for (DecoSeatEntity seat : seatsAt(te.getLevel(), spot))
                for (Entity rider : seat.getPassengers())
                    if (rider instanceof Player p) out[s] = p.getUUID();
        }
        return out;
    }

    private static List<DecoSeatEntity> seatsAt(Level level, Vec3 spot) {
        return level.getEntitiesOfClass(DecoSeatEntity.class, new AABB(spot, spot).inflate(0.75, 1.5, 0.75));
    }

    /** Whether someone sits, or is about to sit, at the seat slot. */
    private static boolean taken(AnimatedTileEntity te, String slot) {
        Vec3 spot = te.displaySlotPosition(slot);
        if (spot == null) return true;
        for (DecoSeatEntity seat : seatsAt(te.getLevel(), spot))
            if (!seat.getPassengers().isEmpty() || seat.hasPendingRider()) return true;
        return false;
    }

    /** The seat slot nearest the player that is empty (or that holds a chair). */
    private static @Nullable String nearest(AnimatedTileEntity te, Player player, boolean empty) {
        String best = null;
        double bestDist = Double.MAX_VALUE;
        for (String slot : seats(te)) {
            Vec3 spot = te.displaySlotPosition(slot);
            if (spot == null || te.getDisplayItem(slot).isEmpty() != empty) continue;
            double d = spot.distanceToSqr(player.position());
            if (d < bestDist) {
                bestDist = d;
                best = slot;
            }
        }
        return best;
    }

    /** Player-style yaw looking from a point to the table's centre. */
    private static float towardTable(AnimatedTileEntity te, Vec3 from) {
        Vec3 centre = Vec3.atBottomCenterOf(te.getBlockPos());
        return (float) Math.toDegrees(Math.atan2(-(centre.x - from.x), centre.z - from.z));
    }

    /** The chair's turn on its slot so that it faces the table, in quarter turns. */
    private static float chairTurn(AnimatedTileEntity te, String slot, ItemStack chair) {
        Direction facing = Direction.fromYRot(towardTable(te, te.displaySlotPosition(slot)));
        BlockState state = Block.byItem(chair.getItem()).defaultBlockState();
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        return DecoFootprint.yaw(state, 0) - te.modelYaw();
    }
}
