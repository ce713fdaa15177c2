// Stand-in for Blaze3d's IndexType: the width of index buffer entries.
package com.mojang.blaze3d;

public enum IndexType {
    SHORT(2), INT(4);

    public final int bytes;

    IndexType(int bytes) { this.bytes = bytes; }
}
