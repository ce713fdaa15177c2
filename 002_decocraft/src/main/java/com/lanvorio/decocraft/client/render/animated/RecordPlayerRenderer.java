/*
 * Renders record players: the animated block as CompositeRenderer draws it, with the composite
 * model taken as the disc. The tree says only that the record player's disc texture name is "for
 * rendering"; the plainest reading used here is that an entry's composite model is the disc, shown
 * while a disc is in (its "during" rule still applies) and textured with that disc's texture.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.tileentities.RecordPlayerTileEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Block entity renderer of record players, drawing the loaded disc. */
@Environment(EnvType.CLIENT)
public class RecordPlayerRenderer extends CompositeRenderer {

    public RecordPlayerRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void extractRenderState(AnimatedTileEntity te, AnimatedRenderState state, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
        super.extractRenderState(te, state, partialTick, cameraPos, crumblingOverlay);
        if (state instanceof CompositeRenderState disc && te instanceof RecordPlayerTileEntity player) {
            disc.hasComposite = disc.hasComposite && player.hasDisc();
            if (disc.hasComposite) disc.compositeTextureName = player.getDiscTextureName();
        }
    }
}
