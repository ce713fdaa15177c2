// Stand-in for Blaze3d's VertexFormat: named elements with their offsets, and the vertex size.
package com.mojang.blaze3d.vertex;

import java.util.LinkedHashMap;
import java.util.Map;

public class VertexFormat {
    private final Map<String, Element> elements = new LinkedHashMap<>();
    private final int vertexSize;

    /** Elements as name and byte size pairs, laid out in order. */
    public VertexFormat(Object... nameSizePairs) {
        int offset = 0;
        for (int i = 0; i < nameSizePairs.length; i += 2) {
            String name = (String) nameSizePairs[i];
            int size = (Integer) nameSizePairs[i + 1];
            elements.put(name, new Element(name, offset, size));
            offset += size;
        }
        vertexSize = offset;
    }

    public int getVertexSize() { return vertexSize; }
    public Element getElement(String name) { return elements.get(name); }
    public boolean contains(String name) { return elements.containsKey(name); }

    public record Element(String name, int offset, int byteSize) {
    }
}
