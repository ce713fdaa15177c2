// Stand-in for Fabric API's LevelRenderContext: what a level render listener is handed.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.GameRenderer;

public interface LevelRenderContext {
    GameRenderer gameRenderer();

    PoseStack poseStack();
}
