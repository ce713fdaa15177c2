// Stand-in for Blaze3d's DefaultVertexFormat: the vanilla vertex layouts.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat("Position", 12);
    public static final VertexFormat POSITION_COLOR = new VertexFormat("Position", 12, "Color", 4);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("Position", 12, "UV0", 8, "Color", 4);
    public static final VertexFormat NEW_ENTITY = new VertexFormat("Position", 12, "Color", 4, "UV0", 8, "UV1", 4, "UV2", 4, "Normal", 4);
    public static final VertexFormat BLOCK = new VertexFormat("Position", 12, "Color", 4, "UV0", 8, "UV2", 4, "Normal", 4);
    public static final VertexFormat POSITION_COLOR_NORMAL_LINE_WIDTH = new VertexFormat("Position", 12, "Color", 4, "Normal", 4, "LineWidth", 4);

    private DefaultVertexFormat() {}
}
