// Stand-in for Minecraft's ModelManager: the baked block state models, and the model load of each resource reload.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class ModelManager {
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();
    /** The models of the last load, after the plugins' modifiers, and the quads each baked, by model id. */
    public final Map<Identifier, UnbakedModel> models = new HashMap<>();
    public final Map<Identifier, QuadCollection> quads = new HashMap<>();

    public BlockStateModelSet getBlockStateModelSet() { return blockStateModelSet; }

    /**
     * Loads and bakes the models, as at each resource reload: every model loading plugin is handed a new context, the
     * model of each registered block (its {@code block/} model named like the block: this stand-in reads no block state
     * or model files, so the loaded model is null) passes through the load modifiers, and a model with geometry is baked
     * against the block atlas as it stands (this stand-in stitches none; a test registers one), a sprite it lacks
     * being the missing one; the atlas is then uploaded again. A model that fails to bake is reported and left out, as the game does.
     */
    public void reload(ResourceManager resources) {
        ModelLoadingPlugin.Context context = new ModelLoadingPlugin.Context();
        for (ModelLoadingPlugin plugin : ModelLoadingPlugin.PLUGINS) plugin.initialize(context);
        models.clear();
        quads.clear();
        TextureAtlasSprite missing = new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, new SpriteContents(
                Identifier.withDefaultNamespace("missingno"), new FrameSize(16, 16), new NativeImage(16, 16, false)), 16, 16, 0, 0, 0) {};
        TextureAtlas atlas = Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS) instanceof TextureAtlas a ? a : null;
        ModelBaker baker = () -> (material, name) -> {
            TextureAtlasSprite sprite = atlas != null ? atlas.getSprite(material.sprite()) : null;
            return new Material.Baked(sprite != null ? sprite : missing, material.forceTranslucent());
        };
        for (Identifier block : BuiltInRegistries.BLOCK.keySet()) {
            Identifier id = Identifier.fromNamespaceAndPath(block.getNamespace(), "block/" + block.getPath());
            UnbakedModel model = context.modifyModelOnLoad().invoker().modifyModelOnLoad(null, () -> id);
            if (model == null) continue;
            models.put(id, model);
            if (model.geometry() == null) continue;
            try {
                quads.put(id, model.geometry().bake(new TextureSlots(model.textureSlots().values()), baker, new ModelState() {}, id::toString));
            } catch (RuntimeException e) {
                System.out.println("Unable to bake model " + id + ": " + e);
            }
        }
        // The game uploads the block atlas once the models are baked.
        if (atlas != null) atlas.upload(atlas.uploaded);
    }
}
