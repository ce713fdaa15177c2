/*
 * The seats of a model and sitting on them. Seat positions are read once from the model and kept
 * in model space; a click seats the player on the free seat nearest to them through a
 * DecoSeatEntity, as beds do with their sitting nodes. Model points are turned to the block's
 * model yaw with the mod's heading turn (rotate), as AnimatedTileEntity places model points.
 * Decisions (the tree shows no choice): seats are the locators inside groups named
 * "sitting_node..." (the naming beds use); a model without any gets one seat half a block up at
 * the middle; a seat is taken while a seat entity of the block sits on it with a rider, waiting or
 * mounted; the seat entity faces the model yaw, which posed seats turn the rider to.
 */
package com.lanvorio.decocraft.common.blocks;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BBNodes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DecoSeating {

    /** Seat positions in blocks from the model origin, before any turn. */
    private final List<Vec3> seats;

    private DecoSeating(List<Vec3> seats) {
        this.seats = seats;
    }

    /** Whether the entry's block seats players: seats, posed seats and sit/stand scripts. */
    public static boolean wanted(JsonContainer.Entry entry) {
        return "seat".equals(entry.type) || entry.seat_pose != null
                || (entry.script != null && (entry.script.on_sit != null || entry.script.on_stand != null));
    }

    /** The model's seat positions scaled by the entry's scale (0 counts as 1). */
    public static DecoSeating load(BBModel model, float scale) {
        float s = scale != 0 ? scale : 1;
        List<Vec3> seats = new ArrayList<>();
        if (model != null && model.elements != null) {
            for (BBModelParts.ElementBase element : model.elements) {
                if (element instanceof BBModelParts.Locator locator && inSittingNode(locator.parent)) {
                    seats.add(BBNodes.position(locator, s));
                }
            }
        }
        if (seats.isEmpty()) {
            seats.add(new Vec3(0, 0.5 * s, 0));
        }
        return new DecoSeating(seats);
    }

    private static boolean inSittingNode(BBModelParts.OutlinerGroup group) {
        for (BBModelParts.OutlinerGroup g = group; g != null; g = g.parent) {
            if (g.name != null && g.name.toLowerCase().startsWith("sitting_node")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Seats the player on the free seat nearest to them, turned to the yaw and raised by the lift.
     * Consumed even when every seat is taken.
     */
    public InteractionResult sit(Level level, BlockPos pos, Player player, float yaw, Vec3 liftOffset) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        List<DecoSeatEntity> taken = level.getEntitiesOfClass(DecoSeatEntity.class, new AABB(pos).inflate(DecoFootprint.REACH),
                seat -> pos.equals(seat.sourcePos()) && (seat.hasPendingRider() || !seat.getPassengers().isEmpty()));
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Vec3 seat : seats) {
            // The offset from the block corner, as DecoSeatEntity takes it.
            Vec3 offset = rotate(seat, yaw).add(0.5 + liftOffset.x, liftOffset.y, 0.5 + liftOffset.z);
            double x = pos.getX() + offset.x, y = pos.getY() + offset.y, z = pos.getZ() + offset.z;
            boolean free = true;
            for (DecoSeatEntity other : taken) {
                free &= other.distanceToSqr(x, y, z) > 0.01D;
            }
            double distance = player.distanceToSqr(x, y, z);
            if (free && distance < bestDistance) {
                bestDistance = distance;
                best = offset;
            }
        }
        if (best != null) {
            DecoSeatEntity seat = new DecoSeatEntity(level, pos, best);
            seat.setYRot(yaw);
            level.addFreshEntity(seat);
            seat.setPendingRider(player);
        }
        return InteractionResult.SUCCESS;
    }

    /** The model yaw of a block: the sub-rotation's (1..8, 45° steps) or the facing's. */
    public static float yaw(Direction facing, int subRotation) {
        return subRotation > 0 ? (subRotation - 1) * 45F : facing.toYRot();
    }

    /**
     * Turns a model-space vector to a model yaw the way the renderers draw the model (a half turn
     * less the yaw about Y): yaw 180, north, leaves it as it is; (0, 0, 1) turned by 90 gives (1, 0, 0).
     */
    public static Vec3 rotate(Vec3 v, float yawDegrees) {
        double r = Math.toRadians(yawDegrees), cos = Math.cos(r), sin = Math.sin(r);
        return new Vec3(v.z * sin - v.x * cos, v.y, -v.x * sin - v.z * cos);
    }
}
