/*
 * Positions of nodes (locators and points on elements) through the rotations of the element and
 * its enclosing groups, each turning x, then y, then z about its origin, innermost first (the
 * same maths as BBHitBox.turned and DecoBedBlock's node positions).
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.lanvorio.decocraft.models.libgdx.Vector3;

import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public class BBNodes {

    /** A point in model pixels, turned by the element and all its groups; in model pixels. */
    public static float[] placed(BBModelParts.Element e, float x, float y, float z) {
        float[] p = {x, y, z};
        turn(p, e.origin, e.rotation.x, e.rotation.y, e.rotation.z);
        return turnedByGroups(p, e.parent);
    }

    /** The locator turned by its groups, in blocks times scale (no half-block offset). */
    public static Vec3 position(BBModelParts.Locator l, float scale) {
        return blocks(turnedByGroups(start(l), l.parent), scale);
    }

    private static float[] start(BBModelParts.Locator l) {
        Vector3 at = l.position != null ? l.position : l.origin;
        return new float[] {at.x, at.y, at.z};
    }

    private static float[] turnedByGroups(float[] p, BBModelParts.OutlinerGroup group) {
        for (BBModelParts.OutlinerGroup g = group; g != null; g = g.parent) turn(p, g.origin, g.rotation.x, g.rotation.y, g.rotation.z);
        return p;
    }

    private static Vec3 blocks(float[] p, float scale) {
        return new Vec3(p[0] / 16f * scale, p[1] / 16f * scale, p[2] / 16f * scale);
    }

    /** Turns p (pixels) about origin by degrees about x, then y, then z (right-handed). */
    private static void turn(float[] p, Vector3 origin, float rx, float ry, float rz) {
        if (rx == 0 && ry == 0 && rz == 0) return;
        double dx = p[0] - origin.x, dy = p[1] - origin.y, dz = p[2] - origin.z;
        double c = Math.cos(Math.toRadians(rx)), s = Math.sin(Math.toRadians(rx));
        double t = dy * c - dz * s;
        dz = dy * s + dz * c;
        dy = t;
        c = Math.cos(Math.toRadians(ry));
        s = Math.sin(Math.toRadians(ry));
        t = dx * c + dz * s;
        dz = -dx * s + dz * c;
        dx = t;
        c = Math.cos(Math.toRadians(rz));
        s = Math.sin(Math.toRadians(rz));
        t = dx * c - dy * s;
        dy = dx * s + dy * c;
        dx = t;
        p[0] = (float) dx + origin.x;
        p[1] = (float) dy + origin.y;
        p[2] = (float) dz + origin.z;
    }

    /**
     * A locator a rig follows (a hand or foot of a vehicle rider). The pose is applied per group
     * as AnimatedTileEntity poses locators (x position negated; x and y rotation negated, turned
     * x, y, z about the group origin), in the group's own frame before its rest rotation.
     */
    public static class Attached {
        public final BBModelParts.Locator node;

        public Attached(BBModelParts.Locator node) {
            this.node = node;
        }

        /** The unanimated position, in model blocks times scale. */
        public Vec3 rest(float scale) {
            return position(node, scale);
        }

        /** The position under a per-group pose (group uuid to channel values). */
        public Vec3 now(Map<UUID, Map<BBModelParts.Channel, float[]>> pose, float scale) {
            float[] p = start(node);
            for (BBModelParts.OutlinerGroup g = node.parent; g != null; g = g.parent) {
                Map<BBModelParts.Channel, float[]> channels = pose != null ? pose.get(g.uuid) : null;
                if (channels != null) {
                    float[] r = channels.get(BBModelParts.Channel.ROTATION);
                    if (r != null) turn(p, g.origin, -r[0], -r[1], r[2]);
                    float[] m = channels.get(BBModelParts.Channel.POSITION);
                    if (m != null) {
                        p[0] -= m[0];
                        p[1] += m[1];
                        p[2] += m[2];
                    }
                }
                turn(p, g.origin, g.rotation.x, g.rotation.y, g.rotation.z);
            }
            return blocks(p, scale);
        }
    }
}
