// Stand-in for Minecraft's ArrayVoxelShape: a shape over an irregular grid: one box per filled cell.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public class ArrayVoxelShape extends VoxelShape {
    ArrayVoxelShape(DiscreteVoxelShape grid, double[] xs, double[] ys, double[] zs) {
        super(cells(grid, xs, ys, zs));
    }

    /**
     * Keeps one box per filled cell, unmerged, whereas Minecraft's toAabbs merges adjacent full
     * cells into larger boxes.
     */
    private static List<AABB> cells(DiscreteVoxelShape grid, double[] xs, double[] ys, double[] zs) {
        List<AABB> out = new ArrayList<>();
        for (int x = 0; x < xs.length - 1; x++)
            for (int y = 0; y < ys.length - 1; y++)
                for (int z = 0; z < zs.length - 1; z++)
                    if (grid.isFull(x, y, z)) out.add(new AABB(xs[x], ys[y], zs[z], xs[x + 1], ys[y + 1], zs[z + 1]));
        return out;
    }
}
