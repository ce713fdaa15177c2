// Stand-in for Blaze3d's PrimitiveTopology: how vertices form primitives.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    LINES, TRIANGLES, QUADS
}
