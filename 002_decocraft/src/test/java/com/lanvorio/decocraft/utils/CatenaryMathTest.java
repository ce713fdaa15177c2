/*
 * Checks that a 10-segment curve between two points has 11 points, keeps both ends, and hangs
 * every inner point below the straight chord.
 */
package com.lanvorio.decocraft.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class CatenaryMathTest {

    @Test
    void chainSagsBelowTheStraightLine() {
        Vec3 start = new Vec3(0, 10, 0), end = new Vec3(8, 12, 0);
        List<Vec3> points = CatenaryMath.getCurvePoints(start, end, 10, null);
        assertEquals(11, points.size());
        assertEquals(start, points.get(0));
        assertEquals(end, points.get(10));
        for (int i = 1; i < 10; i++) {
            Vec3 p = points.get(i);
            // The chord rises 2 over 8 in x, so at x 4 it stands at 11.
            double straight = 10 + 2 * (p.x / 8);
            assertTrue(p.y < straight, "point " + i + " hangs below the line");
        }
        // The middle point must sit 0.8 under the chord height 11, within 1e-9.
        assertEquals(11 - 0.8, points.get(5).y, 1e-9);
    }
}
