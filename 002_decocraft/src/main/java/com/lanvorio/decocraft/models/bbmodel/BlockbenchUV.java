/*
 * Which corner of a face's UV rectangle a face corner takes, by the vanilla block-model
 * convention: u0 lies at min x for up, down and south, at max x for north, at min z for west and
 * at max z for east; v0 lies at max y for the side faces, at min z for up and at max z for down.
 * A corner is two bits: bit 0 set takes u1, bit 1 set takes v1.
 */
package com.lanvorio.decocraft.models.bbmodel;

import net.minecraft.core.Direction;

public class BlockbenchUV {

    /** The corner for a face corner lying on the max (to) planes given by the flags. */
    public static int corner(Direction face, boolean maxX, boolean maxY, boolean maxZ) {
        boolean u1 = switch (face) {
            case UP, DOWN, SOUTH -> maxX;
            case NORTH -> !maxX;
            case WEST -> maxZ;
            case EAST -> !maxZ;
        };
        boolean v1 = switch (face) {
            case UP -> maxZ;
            case DOWN -> !maxZ;
            default -> !maxY;
        };
        return (u1 ? 1 : 0) | (v1 ? 2 : 0);
    }

    public static float u(int corner, float u0, float u1) {
        return (corner & 1) != 0 ? u1 : u0;
    }

    public static float v(int corner, float v0, float v1) {
        return (corner & 2) != 0 ? v1 : v0;
    }
}
