/*
 * The texture a mirror's render target is registered as, so the pane (and anything else) can
 * name it by id in the TextureManager. It exposes the target's colour texture and view; the target
 * stays owned by MirrorTextureManager, which releases the id before it destroys the target. close
 * therefore only lets go of the texture and view and frees nothing.
 */
package com.lanvorio.decocraft.client.render.mirror;

import com.mojang.blaze3d.pipeline.TextureTarget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.texture.AbstractTexture;

/** A mirror target's colour image as a registered texture. */
@Environment(EnvType.CLIENT)
public class MirrorRenderTexture extends AbstractTexture {

    public MirrorRenderTexture(TextureTarget target) {
        this.texture = target.getColorTexture();
        this.textureView = target.getColorTextureView();
    }

    /** The target owns the GPU texture and destroys it itself. */
    @Override
    public void close() {
        texture = null;
        textureView = null;
    }
}
