// Stand-in for Blaze3d's RenderPassDescriptor: the label and attachments of a render pass.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTextureView;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import org.joml.Vector4fc;

public record RenderPassDescriptor(Supplier<String> label, List<ColorAttachment> colorAttachments, GpuTextureView depthAttachment, OptionalDouble clearDepth) {
    /** Adds an attachment to this descriptor (its list is the creator's own, so the pass sees it). */
    public RenderPassDescriptor withColorAttachment(GpuTextureView view, Optional<Vector4fc> clearColor) {
        colorAttachments.add(new ColorAttachment(view, clearColor));
        return this;
    }

    public RenderPassDescriptor withUnusedColorAttachment() {
        return withColorAttachment(null, Optional.empty());
    }

    public record ColorAttachment(GpuTextureView textureView, Optional<Vector4fc> clearColor) {
    }
}
