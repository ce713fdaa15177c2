/*
 * A 4x4 matrix in the style of libGDX's Matrix4: {@link #val} is column-major, so the
 * translation sits in val[12..14] and row 0 is val[0], val[4], val[8], val[12].
 */
package com.lanvorio.decocraft.models.libgdx;

public class Matrix4 {
    public final float[] val = new float[16];

    /** The identity. */
    public Matrix4() {
        identity();
    }

    /** Copies 16 column-major values. */
    public Matrix4(float[] values) {
        System.arraycopy(values, 0, val, 0, 16);
    }

    public Matrix4(Quaternion q) {
        set(q);
    }

    /** This becomes the rotation of {@code q}. */
    public Matrix4 set(Quaternion q) {
        float xx = q.x * q.x, yy = q.y * q.y, zz = q.z * q.z;
        float xy = q.x * q.y, xz = q.x * q.z, yz = q.y * q.z;
        float wx = q.w * q.x, wy = q.w * q.y, wz = q.w * q.z;
        identity();
        val[0] = 1 - 2 * (yy + zz);
        val[4] = 2 * (xy - wz);
        val[8] = 2 * (xz + wy);
        val[1] = 2 * (xy + wz);
        val[5] = 1 - 2 * (xx + zz);
        val[9] = 2 * (yz - wx);
        val[2] = 2 * (xz - wy);
        val[6] = 2 * (yz + wx);
        val[10] = 1 - 2 * (xx + yy);
        return this;
    }

    public Matrix4 setToScaling(float x, float y, float z) {
        identity();
        val[0] = x;
        val[5] = y;
        val[10] = z;
        return this;
    }

    public Matrix4 setToTranslation(float x, float y, float z) {
        identity();
        val[12] = x;
        val[13] = y;
        val[14] = z;
        return this;
    }

    private void identity() {
        java.util.Arrays.fill(val, 0f);
        val[0] = val[5] = val[10] = val[15] = 1f;
    }
}
