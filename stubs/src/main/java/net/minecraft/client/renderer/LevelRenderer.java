// Stand-in for Minecraft's LevelRenderer: the view area of sections and the sections visible this frame.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

public class LevelRenderer {
    private final SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();
    private final List<SectionRenderDispatcher.RenderSection> visibleSections = new ArrayList<>();
    private ViewArea viewArea;

    public SectionRenderDispatcher sectionRenderDispatcher() { return sectionRenderDispatcher; }
    public List<SectionRenderDispatcher.RenderSection> visibleSections() { return visibleSections; }

    /** Marks the changed block's section for a rebuild (nothing is rebuilt here). */
    public void blockChanged(net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.level.block.state.BlockState oldState, net.minecraft.world.level.block.state.BlockState newState, int flags) {}

    /** Draws the level's sky, terrain, entities and weather (nothing is drawn here). */
    public void renderLevel(DeltaTracker deltaTracker, boolean renderOutline, CameraRenderState cameraState, Matrix4fc modelViewMatrix,
            Vector4f fogColor, boolean shouldRenderSky) {}
}
