/*
 * A rotation quaternion in the style of libGDX's Quaternion, set from an axis and an angle in
 * degrees (right-handed: a positive angle turns counter-clockwise looking down the axis).
 */
package com.lanvorio.decocraft.models.libgdx;

public class Quaternion {
    public float x, y, z, w;

    /** The identity rotation. */
    public Quaternion() {
        w = 1f;
    }

    /** Rotation of {@code degrees} about {@code axis} (normalised here). */
    public Quaternion set(Vector3 axis, float degrees) {
        float len = (float) Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
        if (len == 0f) {
            x = y = z = 0f;
            w = 1f;
            return this;
        }
        double half = Math.toRadians(degrees) / 2.0;
        float s = (float) (Math.sin(half) / len);
        x = axis.x * s;
        y = axis.y * s;
        z = axis.z * s;
        w = (float) Math.cos(half);
        return this;
    }
}
