// Stand-in for Minecraft's MapColor: a map colour.
package net.minecraft.world.level.material;

/**
 * Defines only two of Minecraft's map colours.
 */
public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor STONE = new MapColor(11, 7368816);

    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
