/*
 * A mutable 3-float vector in the style of libGDX's Vector3: the setters and in-place operations
 * change this vector and return it, so calls chain. Only the members the model code uses.
 */
package com.lanvorio.decocraft.models.libgdx;

public class Vector3 {
    /** Unit axes; callers only read them. */
    public static final Vector3 X = new Vector3(1, 0, 0);
    public static final Vector3 Y = new Vector3(0, 1, 0);
    public static final Vector3 Z = new Vector3(0, 0, 1);

    public float x, y, z;

    public Vector3() {
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public Vector3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vector3 cpy() {
        return new Vector3(x, y, z);
    }

    public Vector3 sub(Vector3 v) {
        return set(x - v.x, y - v.y, z - v.z);
    }

    /** this = this × v */
    public Vector3 crs(Vector3 v) {
        return set(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x);
    }

    /** Scales to length 1; a zero vector stays zero. */
    public Vector3 nor() {
        float len2 = x * x + y * y + z * z;
        if (len2 == 0f || len2 == 1f) return this;
        float inv = (float) (1.0 / Math.sqrt(len2));
        return set(x * inv, y * inv, z * inv);
    }

    public float dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }
}
