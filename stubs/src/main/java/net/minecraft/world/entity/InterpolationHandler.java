// Stand-in for Minecraft's InterpolationHandler: moves an entity smoothly to a target over a few ticks.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class InterpolationHandler {
    private final Entity entity;
    private final int steps;
    private int left;
    private Vec3 target = Vec3.ZERO;
    private float yRot;
    private float xRot;

    public InterpolationHandler(Entity entity) {
        this(entity, 3);
    }

    public InterpolationHandler(Entity entity, int steps) {
        this.entity = entity;
        this.steps = steps;
    }

    public void interpolateTo(Vec3 position, float yRot, float xRot) {
        this.target = position;
        this.yRot = yRot;
        this.xRot = xRot;
        this.left = steps;
    }

    public void interpolate() {
        if (left <= 0) return;
        double t = 1.0 / left;
        Vec3 p = entity.position();
        entity.setPos(p.add(target.subtract(p).scale(t)));
        entity.setYRot(entity.getYRot() + (float) (net.minecraft.util.Mth.wrapDegrees(yRot - entity.getYRot()) * t));
        entity.setXRot(entity.getXRot() + (float) ((xRot - entity.getXRot()) * t));
        left--;
    }
}
