/*
 * The piece planner of connecting blocks: an entry's "connect_shapes". Each piece lists one or more
 * variant models and a condition on the joined sides ("joined", written as in BBConnectCondition
 * without the brackets, in the piece's own frame facing north). A piece may be drawn at any of four
 * quarter turns: pick tries the pieces in order, each at the block's facing first and then turned
 * further clockwise, and takes the first that fits the joined sides. The chosen variant (the
 * block's piece property, cycled by the switch tool) picks among a piece's models, wrapping.
 *
 * A shape code is the index of a model in models(entry), so each model is baked once under its
 * code's suffix and turned by the blockstate. "covered_by" names groups that may join from above
 * (the block then carries an up side); "corner_is_end" makes a corner keep only one arm.
 */
package com.lanvorio.decocraft.common.properties;

import com.lanvorio.decocraft.common.JsonContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

public final class ConnectShapes {
    private static final Direction[] FACINGS = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /** The model drawn, its total quarter turns from north, and its shape code. */
    public record Pick(String model, int steps, int code) {}

    private ConnectShapes() {
    }

    public static boolean has(@Nullable JsonContainer.Entry entry) {
        return entry != null && entry.connect_shapes != null && entry.connect_shapes.pieces != null && entry.connect_shapes.pieces.length > 0;
    }

    /** Every piece model, each once, in the order pieces name them; index = shape code. */
    public static List<String> models(@Nullable JsonContainer.Entry entry) {
        Set<String> names = new LinkedHashSet<>();
        if (has(entry)) for (JsonContainer.ConnectPiece piece : entry.connect_shapes.pieces) if (piece.models != null) names.addAll(piece.models);
        return new ArrayList<>(names);
    }

    public static int[] codes(JsonContainer.Entry entry) {
        int[] codes = new int[models(entry).size()];
        Arrays.setAll(codes, i -> i);
        return codes;
    }

    public static @Nullable String modelOfCode(JsonContainer.Entry entry, int code) {
        List<String> models = models(entry);
        return code >= 0 && code < models.size() ? models.get(code) : null;
    }

    public static boolean covers(@Nullable JsonContainer.Entry entry) {
        return has(entry) && entry.connect_shapes.covered_by != null && entry.connect_shapes.covered_by.length > 0;
    }

    public static boolean coveredBy(JsonContainer.Entry entry, String group) {
        return covers(entry) && Arrays.asList(entry.connect_shapes.covered_by).contains(group);
    }

    /** The most variants any piece has; 1 without pieces. */
    public static int choices(@Nullable JsonContainer.Entry entry) {
        int most = 1;
        if (has(entry)) for (JsonContainer.ConnectPiece piece : entry.connect_shapes.pieces) if (piece.models != null) most = Math.max(most, piece.models.size());
        return most;
    }

    public static boolean switchable(@Nullable JsonContainer.Entry entry) {
        return choices(entry) > 1;
    }

    public static boolean cornerIsEnd(JsonContainer.Entry entry) {
        return has(entry) && entry.connect_shapes.corner_is_end;
    }

    /** Two joined horizontal sides that are not opposite. */
    public static boolean isCorner(int links) {
        int h = links & 0xf;
        return Integer.bitCount(h) == 2 && h != 0b0101 && h != 0b1010;
    }

    /** The arm a corner keeps: the joined side found first turning clockwise from the facing. */
    public static int cornerArm(int links, Direction facing) {
        Direction side = facing;
        for (int i = 0; i < 4; i++, side = side.getClockWise()) if ((links & ConnectMask.bit(side)) != 0) return ConnectMask.bit(side);
        return 0;
    }

    public static Direction facingOf(int steps) {
        return FACINGS[Math.floorMod(steps, 4)];
    }

    public static @Nullable Pick pick(JsonContainer.Entry entry, int worldMask, Direction facing) {
        return pick(entry, worldMask, facing, 0);
    }

    /** The first piece that fits the joined sides, at the first turn from the facing that fits. */
    public static @Nullable Pick pick(JsonContainer.Entry entry, int worldMask, Direction facing, int piece) {
        if (!has(entry)) return null;
        List<String> models = models(entry);
        int base = ConnectMask.facingSteps(facing);
        for (JsonContainer.ConnectPiece candidate : entry.connect_shapes.pieces) {
            if (candidate.models == null || candidate.models.isEmpty()) continue;
            for (int turn = 0; turn < 4; turn++) {
                if (!ConnectRules.holds(candidate.joined, ConnectMask.toLocal(worldMask, facingOf(base + turn)))) continue;
                String model = candidate.models.get(Math.floorMod(piece, candidate.models.size()));
                return new Pick(model, Math.floorMod(base + turn, 4), models.indexOf(model));
            }
        }
        return null;
    }
}
