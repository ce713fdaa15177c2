// Stand-in for Minecraft's Shapes: shape factories and joins.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    private Shapes() {
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    /**
     * Does no min-versus-max check, unlike Minecraft's box, which throws IllegalArgumentException
     * when a min exceeds its max.
     */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape create(AABB box) {
        return new VoxelShape(List.of(box));
    }

    public static VoxelShape or(VoxelShape a, VoxelShape... more) {
        VoxelShape out = a;
        for (VoxelShape s : more) out = join(out, s, BooleanOp.OR);
        return out;
    }

    public static VoxelShape join(VoxelShape a, VoxelShape b, BooleanOp op) {
        return joinUnoptimized(a, b, op);
    }

    /**
     * OR only concatenates box lists and AND only intersects pairs of boxes, so the boxes may
     * overlap or repeat; Minecraft merges the result into one voxel grid.
     */
    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) {
        List<AABB> out = new ArrayList<>();
        if (op == BooleanOp.OR) {
            out.addAll(a.boxes);
            out.addAll(b.boxes);
        } else {
            for (AABB x : a.boxes)
                for (AABB y : b.boxes)
                    if (x.intersects(y)) out.add(x.intersect(y));
        }
        return new VoxelShape(out);
    }
}
