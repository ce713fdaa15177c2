// Stand-in for Blaze3d's VertexSorting: the order translucent quads are sorted in.
package com.mojang.blaze3d.vertex;

public enum VertexSorting {
    DISTANCE_TO_ORIGIN, ORTHOGRAPHIC_Z
}
