// Stand-in for Minecraft's CameraRenderState: the camera as extracted for one frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Quaternionf orientation = new Quaternionf();
    public Matrix4f viewRotationMatrix = new Matrix4f();
    public EntityRenderState entityRenderState = new EntityRenderState();
}
