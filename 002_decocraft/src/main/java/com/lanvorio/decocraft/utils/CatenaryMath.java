/*
 * Points along a hanging chain between two anchors. Sag rule (chosen here): a parabola through
 * both ends whose middle hangs SAG times the horizontal span below the straight line, so a
 * vertical chain hangs straight. The level is not consulted.
 */
package com.lanvorio.decocraft.utils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CatenaryMath {
    /** Drop at the middle per block of horizontal span. */
    public static final double SAG = 0.1;

    /** segments + 1 points from start (first) to end (last). */
    public static List<Vec3> getCurvePoints(Vec3 start, Vec3 end, int segments, Level level) {
        Vec3 span = end.subtract(start);
        double drop = Math.sqrt(span.x * span.x + span.z * span.z) * SAG;
        List<Vec3> points = new ArrayList<>(segments + 1);
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            points.add(start.add(span.scale(t)).add(0, -4 * drop * t * (1 - t), 0));
        }
        return points;
    }
}
