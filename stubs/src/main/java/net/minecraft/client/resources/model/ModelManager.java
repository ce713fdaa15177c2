// Stand-in for Minecraft's ModelManager: the baked block state models, and the model load of each resource reload.
package net.minecraft.client.resources.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.block.dispatch.SingleVariant;
import net.minecraft.client.renderer.block.dispatch.Variant;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class ModelManager {
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();
    /** The models of the last load, after the plugins' modifiers, and the quads each baked, by model id. */
    public final Map<Identifier, UnbakedModel> models = new HashMap<>();
    public final Map<Identifier, QuadCollection> quads = new HashMap<>();

    public BlockStateModelSet getBlockStateModelSet() { return blockStateModelSet; }

    /**
     * Loads and bakes the models, as at each resource reload: every model loading plugin is handed a new context; each
     * registered block's {@code blockstates/<block>.json} is read, and each state's variant (the one whose conditions the
     * state meets; only plain {@code variants} with a model and x/y turns are read) becomes a root, one per variant,
     * which passes through the block model modifiers; every model a root names passes through the load modifiers (this
     * stand-in reads no model files, so the loaded model is null), and a model with geometry is baked against the block
     * atlas as it stands (this stand-in stitches none; a test registers one), a sprite it lacks being the missing one;
     * each state's root is then baked into the state's model, and the atlas is uploaded again. A model that fails to
     * bake is reported and left out, as the game does.
     */
    public void reload(ResourceManager resources) {
        ModelLoadingPlugin.Context context = new ModelLoadingPlugin.Context();
        for (ModelLoadingPlugin plugin : ModelLoadingPlugin.PLUGINS) plugin.initialize(context);
        models.clear();
        quads.clear();
        TextureAtlasSprite missing = new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, new SpriteContents(
                Identifier.withDefaultNamespace("missingno"), new FrameSize(16, 16), new NativeImage(16, 16, false)), 16, 16, 0, 0, 0) {};
        TextureAtlas atlas = Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS) instanceof TextureAtlas a ? a : null;
        Baker baker = new Baker(missing, atlas);
        Map<BlockState, BlockStateModel.UnbakedRoot> roots = new LinkedHashMap<>();
        for (Identifier id : BuiltInRegistries.BLOCK.keySet()) {
            Optional<Resource> file = resources.getResource(Identifier.fromNamespaceAndPath(id.getNamespace(), "blockstates/" + id.getPath() + ".json"));
            if (file.isEmpty()) continue;
            JsonObject variants;
            try (Reader reader = new InputStreamReader(file.get().open(), StandardCharsets.UTF_8)) {
                variants = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("variants");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Map<String, BlockStateModel.UnbakedRoot> byVariant = new HashMap<>();
            for (BlockState state : BuiltInRegistries.BLOCK.getValue(id).getStateDefinition().getPossibleStates()) {
                for (Map.Entry<String, JsonElement> variant : variants.entrySet()) {
                    if (!matches(state, variant.getKey())) continue;
                    JsonObject v = variant.getValue().getAsJsonObject();
                    BlockStateModel.UnbakedRoot root = byVariant.computeIfAbsent(variant.getKey(), k -> new BlockStateModel.SimpleCachedUnbakedRoot(new SingleVariant.Unbaked(
                            new Variant(Identifier.parse(v.get("model").getAsString()), new Variant.SimpleModelState(
                                    v.has("x") ? v.get("x").getAsInt() : 0, v.has("y") ? v.get("y").getAsInt() : 0, false)))));
                    roots.put(state, context.modifyBlockModelOnLoad().invoker().modifyModelOnLoad(root, () -> state));
                    break;
                }
            }
        }
        Set<Identifier> named = new LinkedHashSet<>();
        for (BlockStateModel.UnbakedRoot root : roots.values()) root.resolveDependencies(named::add);
        for (Identifier id : named) {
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
        for (Map.Entry<BlockState, BlockStateModel.UnbakedRoot> root : roots.entrySet()) {
            try {
                blockStateModelSet.put(root.getKey(), root.getValue().bake(root.getKey(), baker));
            } catch (RuntimeException e) {
                System.out.println("Unable to bake block state model " + root.getKey() + ": " + e);
            }
        }
        // The game uploads the block atlas once the models are baked.
        if (atlas != null) atlas.upload(atlas.uploaded);
    }

    /** Whether the state has every {@code property=value} of a variant's key (the empty key matches every state). */
    private static boolean matches(BlockState state, String key) {
        for (String condition : key.split(",")) {
            if (condition.isEmpty()) continue;
            String[] pair = condition.split("=");
            Property<?> property = state.getBlock().getStateDefinition().getProperty(pair[0]);
            if (property == null || !state.getValue(property).equals(property.getValue(pair[1]).orElse(null))) return false;
        }
        return true;
    }

    /** Bakes against the block atlas as it stands; a variant's part is its loaded model baked with the variant's rotation. */
    private final class Baker implements ModelBaker, Variant.PartBaker {
        private final TextureAtlasSprite missing;
        private final TextureAtlas atlas;

        Baker(TextureAtlasSprite missing, TextureAtlas atlas) {
            this.missing = missing;
            this.atlas = atlas;
        }

        @Override
        public MaterialBaker materials() {
            return (material, name) -> {
                TextureAtlasSprite sprite = atlas != null ? atlas.getSprite(material.sprite()) : null;
                return new Material.Baked(sprite != null ? sprite : missing, material.forceTranslucent());
            };
        }

        @Override
        public BlockStateModelPart bakePart(Identifier location, ModelState state) {
            UnbakedModel model = models.get(location);
            TextureSlots slots = new TextureSlots(model != null ? model.textureSlots().values() : Map.of());
            QuadCollection baked = model != null && model.geometry() != null ? model.geometry().bake(slots, this, state, location::toString) : QuadCollection.EMPTY;
            Material particle = slots.getMaterial("particle");
            return new SimpleModelWrapper(baked, model == null || model.ambientOcclusion() != Boolean.FALSE,
                    particle != null ? materials().get(particle, location::toString) : new Material.Baked(missing, false));
        }
    }
}
