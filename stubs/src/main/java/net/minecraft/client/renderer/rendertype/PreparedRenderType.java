// Stand-in for Minecraft's PreparedRenderType: a render type's textures resolved for drawing.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.List;
import net.minecraft.client.renderer.StagedVertexBuffer;

public record PreparedRenderType(RenderType type, List<Texture> textures) {
    public void drawFromBuffer(StagedVertexBuffer.ExecuteInfo info) {}

    public record Texture(String name, GpuTextureView textureView, GpuSampler sampler) {
    }
}
