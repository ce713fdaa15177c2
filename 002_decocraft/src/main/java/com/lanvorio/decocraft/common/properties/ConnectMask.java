/*
 * Bit masks of the sides a connecting block joins, and the model-name suffix that carries a mask,
 * rule or shape code. Side bits are those of BBConnectCondition: north 1, east 2, south 4, west 8,
 * up 16, down 32. A world mask names sides in world directions; a local mask names them in the
 * block's own frame, where the block faces north.
 *
 * The suffix is "__c" followed by the number, e.g. "fence__c5" for mask 5 (chosen here; it only
 * has to differ from the other twins' suffixes __l, __off, __w and the door's).
 */
package com.lanvorio.decocraft.common.properties;

import net.minecraft.core.Direction;

public final class ConnectMask {
    private static final String SUFFIX = "__c";

    private ConnectMask() {
    }

    public static int bit(Direction side) {
        return switch (side) {
            case NORTH -> 1;
            case EAST -> 2;
            case SOUTH -> 4;
            case WEST -> 8;
            case UP -> 16;
            case DOWN -> 32;
        };
    }

    /** Quarter turns clockwise from north, as blockstate y rotations count them: N 0, E 1, S 2, W 3. */
    public static int facingSteps(Direction facing) {
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    /**
     * The world mask seen from a block facing {@code facing}: its horizontal bits turn back by the
     * facing's steps (a block facing east sees its east neighbour as local north); up and down stay.
     */
    public static int toLocal(int worldMask, Direction facing) {
        return turn(worldMask, -facingSteps(facing));
    }

    /** The mask turned clockwise by {@code steps} quarter turns (negative turns back). */
    static int turn(int mask, int steps) {
        int s = Math.floorMod(steps, 4);
        int h = mask & 0xf;
        return (mask & ~0xf) | (((h << s) | (h >> (4 - s))) & 0xf);
    }

    public static String modelSuffix(int maskOrCode) {
        return SUFFIX + maskOrCode;
    }

    /** The number of a trailing suffix, or -1 when the name carries none. */
    public static int parseSuffix(String name) {
        int at = name.lastIndexOf(SUFFIX);
        if (at < 0 || at + SUFFIX.length() == name.length()) return -1;
        String digits = name.substring(at + SUFFIX.length());
        for (char c : digits.toCharArray()) if (c < '0' || c > '9') return -1;
        return Integer.parseInt(digits);
    }

    /** The name without its suffix; a name without one is returned as it is. */
    public static String stripSuffix(String name) {
        return parseSuffix(name) == -1 ? name : name.substring(0, name.lastIndexOf(SUFFIX));
    }
}
