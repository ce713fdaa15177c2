// Stand-in for Mojang's Transformation: an affine transform as a matrix.
package com.mojang.math;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public record Transformation(Matrix4fc matrix) {
    public static final Transformation IDENTITY = new Transformation(new Matrix4f());

    public Matrix4fc getMatrix() { return matrix; }
}
