// Stand-in for Minecraft's Camera: position, rotation and the culling frustum of the view.
package net.minecraft.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float xRot, yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f up = new Vector3f(0, 1, 0), left = new Vector3f(-1, 0, 0);
    private Entity entity;
    private boolean detached;
    private boolean initialized;
    private Frustum cullFrustum = new Frustum(new Matrix4f(), new Matrix4f());

    public Vec3 position() { return position; }
    public float xRot() { return xRot; }
    public float yRot() { return yRot; }
    public Quaternionf rotation() { return rotation; }
    public Vector3f upVector() { return up; }
    public Vector3f leftVector() { return left; }
    public Entity entity() { return entity; }
    public boolean isDetached() { return detached; }
    public boolean isInitialized() { return initialized; }
    public Frustum getCullFrustum() { return cullFrustum; }
    public void setCullFrustum(Frustum frustum) { cullFrustum = frustum; }

    /**
     * Only records the entity and the flags, and the position and angles stay as they were until
     * alignWithEntity or the setters run, whereas the game's camera setup also places and turns
     * the camera.
     */
    public void setup(Entity entity, boolean detached) {
        this.entity = entity;
        this.detached = detached;
        this.initialized = true;
    }

    protected void setPosition(Vec3 pos) { position = pos; }

    public void setPos(Vec3 pos) { setPosition(pos); }

    /** Sets the view angles in degrees; the basis vectors follow. */
    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F), -xRot * ((float) Math.PI / 180F), 0.0F);
        new Vector3f(0, 1, 0).rotate(rotation, up);
        new Vector3f(-1, 0, 0).rotate(rotation, left);
    }

    public void setAngles(float yRot, float xRot) { setRotation(yRot, xRot); }

    /** Places the camera at the entity's eyes facing its way (the game's per-frame step). */
    public void alignWithEntity(float partialTicks) {
        if (entity == null) return;
        setRotation(entity.getYRot(), entity.getXRot());
        setPosition(entity.getEyePosition(partialTicks));
    }
}
