/*
 * Hooks the block atlas's upload of a new layout. Before it, when texture pages are on, the
 * prepared pages are uploaded into their texture array, so the pages' sprites and map sprites are
 * current. After it, when PBR is on, DecoMaterialAtlas rebuilds the material and normal atlases for
 * the new layout. Other atlases are left alone.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.pbr.DecoMaterialAtlas;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;

import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Texture pages upload and materials atlas rebuild with each new block atlas. */
@Mixin(TextureAtlas.class)
public abstract class TextureAtlasMixin {
    @Inject(method = "upload", at = @At("HEAD"))
    private void decocraft$uploadPages(SpriteLoader.Preparations preparations, CallbackInfo ci) {
        if (DecocraftClientMixinPlugin.PAGES && blocks()) DecoPages.upload();
    }

    @Inject(method = "upload", at = @At("TAIL"))
    private void decocraft$rebuildMaterials(SpriteLoader.Preparations preparations, CallbackInfo ci) {
        TextureAtlas self = (TextureAtlas) (Object) this;
        if (DecocraftClientMixinPlugin.PBR && blocks()) DecoMaterialAtlas.rebuild(preparations, self.getTexture());
    }

    private boolean blocks() {
        return TextureAtlas.LOCATION_BLOCKS.equals(((TextureAtlas) (Object) this).location());
    }
}
