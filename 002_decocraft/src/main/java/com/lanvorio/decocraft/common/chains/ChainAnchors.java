/*
 * Where chain ends may attach. A block face offers a 3 by 3 grid of anchors at its quarters (the
 * tree gives no grid; this is the plainest), lying on the face. A hanging chain offers the points
 * at each eighth of its sampled curve, its two ends excluded (those are anchors of their own). A
 * hit snaps to the nearest anchor.
 */
package com.lanvorio.decocraft.common.chains;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Anchor points for chain ends on block faces and on other chains. */
public final class ChainAnchors {
    private ChainAnchors() {}

    /** Parts of a curve between neighbouring anchors. */
    private static final int CURVE_PARTS = 8;

    /** The nine anchors of a block face. */
    public static List<Vec3> faceAnchors(BlockPos pos, Direction face) {
        List<Vec3> anchors = new ArrayList<>(9);
        // on the face: the coordinate along the normal is 0 or 1, the other two run over the quarters
        double n = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
        for (double a = 0.25; a < 1; a += 0.25)
            for (double b = 0.25; b < 1; b += 0.25) {
                Vec3 local = switch (face.getAxis()) {
                    case X -> new Vec3(n, a, b);
                    case Y -> new Vec3(a, n, b);
                    case Z -> new Vec3(a, b, n);
                };
                anchors.add(local.add(pos.getX(), pos.getY(), pos.getZ()));
            }
        return anchors;
    }

    public static Vec3 snapToFace(BlockPos pos, Direction face, Vec3 hit) {
        return nearest(faceAnchors(pos, face), hit);
    }

    /** The anchors along a sampled curve, without its ends. */
    public static List<Vec3> curveAnchors(List<Vec3> curve) {
        List<Vec3> anchors = new ArrayList<>(CURVE_PARTS - 1);
        int last = curve.size() - 1;
        for (int i = 1; i < CURVE_PARTS && last > 1; i++) anchors.add(curve.get(Math.round(i * last / (float) CURVE_PARTS)));
        return anchors;
    }

    /** The curve anchor nearest the hit, or the hit itself when the curve offers none. */
    public static Vec3 snapToCurve(List<Vec3> curve, Vec3 hit) {
        List<Vec3> anchors = curveAnchors(curve);
        return anchors.isEmpty() ? hit : nearest(anchors, hit);
    }

    private static Vec3 nearest(List<Vec3> anchors, Vec3 hit) {
        Vec3 best = anchors.get(0);
        for (Vec3 a : anchors) if (a.distanceTo(hit) < best.distanceTo(hit)) best = a;
        return best;
    }
}
