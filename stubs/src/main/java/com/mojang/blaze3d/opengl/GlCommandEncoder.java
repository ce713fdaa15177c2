// Stand-in for Blaze3d's GlCommandEncoder: the OpenGL backend's pass creation, submission and present (no GL here).
package com.mojang.blaze3d.opengl;

import com.mojang.blaze3d.systems.RenderPassBackend;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.textures.GpuTextureView;

public class GlCommandEncoder {
    public RenderPassBackend createRenderPass(RenderPassDescriptor descriptor) { return null; }

    public void submitRenderPass() {}

    public void presentTexture(GpuTextureView texture, int width, int height) {}
}
