// Stand-in for Minecraft's RotatingSectionStorage: values per section in a square around a centre section.
package net.minecraft.client;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.SectionPos;

public class RotatingSectionStorage<T> {
    private final Map<Long, T> values = new HashMap<>();
    private SectionPos centre = SectionPos.of(0, 0, 0);
    private final int radius, minY, maxY;

    public RotatingSectionStorage(int radius, int minY, int maxY) {
        this.radius = radius;
        this.minY = minY;
        this.maxY = maxY;
    }

    public SectionPos centerSectionPos() { return centre; }
    public void setCenter(SectionPos centre) { this.centre = centre; }
    public int radius() { return radius; }
    public int minY() { return minY; }
    public int maxY() { return maxY; }
    public T getValue(int x, int y, int z) { return values.get(SectionPos.asLong(x, y, z)); }
    public void setValue(int x, int y, int z, T value) { values.put(SectionPos.asLong(x, y, z), value); }
}
