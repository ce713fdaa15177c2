// Stand-in for Minecraft's DismountHelper: checks for where a rider can step off.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class DismountHelper {
    private DismountHelper() {
    }

    public static boolean isBlockFloorValid(double height) {
        return !Double.isInfinite(height) && height < 1.0;
    }

    public static boolean canDismountTo(Level level, Vec3 pos, LivingEntity entity, Pose pose) {
        EntityDimensions dims = entity.getDimensions(pose);
        AABB box = dims.makeBoundingBox(pos);
        // Minecraft's version also requires the box to lie inside the world border; this one
        // doesn't.
        return level.noCollision(entity, box);
    }
}
