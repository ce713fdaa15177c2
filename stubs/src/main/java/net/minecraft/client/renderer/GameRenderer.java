// Stand-in for Minecraft's GameRenderer: the main camera, main target, lightmaps and this frame's extracted state.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/**
 * Nothing is drawn here: renderLevel, bobHurt and bobView are empty, while Minecraft's draws the
 * level and hand and tilts the view when hurt or walking.
 */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget = new TextureTarget("Main", 854, 480, true);
    private final TextureTarget lightmap = new TextureTarget("Lightmap", 16, 16, false);
    private final GameRenderState gameRenderState = new GameRenderState();

    public Camera mainCamera() { return mainCamera; }
    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
    public GpuTextureView lightmap() { return lightmap.getColorTextureView(); }
    public GpuTextureView levelLightmap() { return lightmap.getColorTextureView(); }
    public GameRenderState gameRenderState() { return gameRenderState; }

    /** Draws the level and then the hand (nothing is drawn here). */
    public void renderLevel(DeltaTracker deltaTracker) {}

    public void close() {}

    private void bobHurt(CameraRenderState camera, PoseStack poseStack) {}

    private void bobView(CameraRenderState camera, PoseStack poseStack) {}

    public static class GameRenderState {
        public final LevelRenderState levelRenderState = new LevelRenderState();
    }

    public static class LevelRenderState {
        public final CameraRenderState cameraRenderState = new CameraRenderState();
    }
}
