// Stand-in for Blaze3d's PoseStack: a stack of position and normal matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        Pose top = poses.peek();
        poses.push(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() { poses.pop(); }

    public Pose last() { return poses.peek(); }

    public boolean isEmpty() { return poses.size() == 1; }

    public void translate(double x, double y, double z) { last().translate((float) x, (float) y, (float) z); }

    public void translate(float x, float y, float z) { last().translate(x, y, z); }

    public void scale(float x, float y, float z) {
        Pose p = last();
        p.pose.scale(x, y, z);
        // Minecraft turns a scale of equal size but mixed sign, such as (-2, 2, 2), into a plain
        // sign flip (-1, 1, 1) of the normal matrix, while this stub gives (-0.5, 0.5, 0.5).
        if (x != y || y != z) p.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        else if (x < 0) p.normal.scale(-1.0F);
    }

    public void mulPose(Quaternionfc rotation) { last().rotate(rotation); }

    public void mulPose(Matrix4f matrix) {
        Pose p = last();
        p.pose.mul(matrix);
        p.normal.mul(new Matrix3f(matrix).invert().transpose());
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        public Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() { return pose; }
        public Matrix3f normal() { return normal; }
        public void translate(float x, float y, float z) { pose.translate(x, y, z); }

        public void rotate(Quaternionfc rotation) {
            pose.rotate(rotation);
            normal.rotate(rotation);
        }

        public Pose copy() { return new Pose(new Matrix4f(pose), new Matrix3f(normal)); }
    }
}
