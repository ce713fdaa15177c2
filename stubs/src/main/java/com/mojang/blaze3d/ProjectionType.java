// Stand-in for Blaze3d's ProjectionType: perspective or orthographic.
package com.mojang.blaze3d;

import com.mojang.blaze3d.vertex.VertexSorting;

public enum ProjectionType {
    PERSPECTIVE(VertexSorting.DISTANCE_TO_ORIGIN), ORTHOGRAPHIC(VertexSorting.ORTHOGRAPHIC_Z);

    private final VertexSorting vertexSorting;

    ProjectionType(VertexSorting vertexSorting) { this.vertexSorting = vertexSorting; }

    public VertexSorting vertexSorting() { return vertexSorting; }
}
