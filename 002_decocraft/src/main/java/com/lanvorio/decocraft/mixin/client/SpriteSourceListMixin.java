/*
 * Lays out the texture pages when the block atlas's sprite sources are loaded, and adds the pages'
 * sprite source after the atlas's own, so it takes the paged sprites off the atlas and puts their
 * thumbnails in. TextureAtlasMixin uploads the pages before the atlas itself is uploaded.
 */
package com.lanvorio.decocraft.mixin.client;

import com.lanvorio.decocraft.client.pages.DecoPageSource;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;

import java.util.List;

import net.minecraft.client.renderer.texture.atlas.SpriteSource;
import net.minecraft.client.renderer.texture.atlas.SpriteSourceList;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Texture pages prepared and their sprite source registered with each load of the block atlas. */
@Mixin(SpriteSourceList.class)
public abstract class SpriteSourceListMixin {
    @Shadow @Final private List<SpriteSource> sources;

    @Inject(method = "load", at = @At("RETURN"))
    private static void decocraft$pages(ResourceManager manager, Identifier atlas, CallbackInfoReturnable<SpriteSourceList> cir) {
        if (!DecocraftClientMixinPlugin.PAGES || !AtlasIds.BLOCKS.equals(atlas)) return;
        DecoPages.prepare(manager);
        ((SpriteSourceListMixin) (Object) cir.getReturnValue()).sources.add(new DecoPageSource());
    }
}
