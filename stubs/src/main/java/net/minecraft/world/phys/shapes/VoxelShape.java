// Stand-in for Minecraft's VoxelShape: a block-local shape, kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    protected final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = boxes;
    }

    public List<AABB> toAabbs() {
        return new ArrayList<>(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB out = boxes.get(0);
        for (AABB b : boxes) out = out.minmax(b);
        return out;
    }

    public double min(Direction.Axis axis) {
        return boxes.isEmpty() ? Double.POSITIVE_INFINITY : bounds().min(axis);
    }

    public double max(Direction.Axis axis) {
        return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : bounds().max(axis);
    }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> out = new ArrayList<>();
        for (AABB b : boxes) out.add(b.move(dx, dy, dz));
        return new VoxelShape(out);
    }

    public VoxelShape move(Vec3 v) {
        return move(v.x, v.y, v.z);
    }

    /**
     * Returns this unchanged; Minecraft's optimize builds a new, merged shape.
     */
    public VoxelShape optimize() {
        return this;
    }

    /** The nearest hit of the segment from a to b on this shape placed at pos. */
    public BlockHitResult clip(Vec3 a, Vec3 b, BlockPos pos) {
        Vec3 best = null;
        for (AABB box : boxes) {
            Optional<Vec3> hit = box.move(pos).clip(a, b);
            if (hit.isPresent() && (best == null || a.distanceTo(hit.get()) < a.distanceTo(best))) best = hit.get();
        }
        if (best == null) return null;
        Vec3 d = b.subtract(a);
        // Picks the face from the dominant axis of the segment rather than from the face that was
        // struck, and always reports inside as false; Minecraft reports the face hit and flags
        // starts inside the shape.
        Direction face = Math.abs(d.x) >= Math.abs(d.y) && Math.abs(d.x) >= Math.abs(d.z) ? (d.x > 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(d.y) >= Math.abs(d.z) ? (d.y > 0 ? Direction.DOWN : Direction.UP) : (d.z > 0 ? Direction.NORTH : Direction.SOUTH);
        return new BlockHitResult(best, face, pos, false);
    }
}
