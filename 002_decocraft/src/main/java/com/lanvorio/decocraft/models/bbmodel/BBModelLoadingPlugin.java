/*
 * Hooks decocraft into Fabric's model loading. One modifier replaces decocraft block-path models
 * with Blockbench-backed unbaked models, first resolving suffixed copies to their base material.
 * Another wraps single-variant block-state roots, so copies that differ only by their lift and
 * mirror marks become one base id. initialize clears shared state from the previous load before
 * registering. Outside the loader, getOrBakeModel bakes directly from ModuleBlocks data with a
 * block-atlas sprite lookup and keeps the result in modelCache until clearCache;
 * getTextureIdentifiers lists the block textures named by module entries.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoDoor;
import com.lanvorio.decocraft.common.blocks.DecoLift;
import com.lanvorio.decocraft.common.blocks.DecoLight;
import com.lanvorio.decocraft.common.blocks.DecoWaterBlock;
import com.lanvorio.decocraft.common.chains.ChainType;
import com.lanvorio.decocraft.common.chains.ChainTypeLoader;
import com.lanvorio.decocraft.common.properties.ConnectMask;
import com.lanvorio.decocraft.common.properties.ConnectRules;
import com.lanvorio.decocraft.common.properties.ConnectShapes;
import com.lanvorio.decocraft.mixin.client.SimpleCachedUnbakedRootAccessor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelModifier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.SingleVariant;
import net.minecraft.client.renderer.block.dispatch.Variant;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/**
 * Model-loading plugin for Blockbench models.
 * <p>
 * Supplies Blockbench-based unbaked models for decocraft block and item models, lets
 * copies of one block model share a single instance, and bakes models on demand into
 * a cache keyed by material name.
 */
@Environment(EnvType.CLIENT)
public class BBModelLoadingPlugin implements ModelLoadingPlugin {

    /**
     * The single instance handed to Fabric by register; modelCache lives on it.
     */
    public static final BBModelLoadingPlugin INSTANCE = new BBModelLoadingPlugin();

    /**
     * The atlas that baked sprites are looked up in.
     */
    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    // Cache of baked models - keyed by block material name
    private final Map<String, BlockbenchModel> modelCache = new ConcurrentHashMap<>();

    /// Wraps single-variant decocraft block models so copies of one model share an instance
    private static BlockStateModel.UnbakedRoot shared(BlockStateModel.UnbakedRoot root) {
        // Only cached roots holding exactly one variant are wrapped; every other root is returned
        // unchanged.
        if (root instanceof BlockStateModel.SimpleCachedUnbakedRoot) {
            // Reaches the root's private contents through a mixin accessor.
            Object contents = ((SimpleCachedUnbakedRootAccessor) root).decocraft$contents();
            if (contents instanceof SingleVariant.Unbaked single) {
                var variant = single.variant();
                var id = variant.modelLocation();
                // strip the lifted and mirrored marks from the path and keep them as flags
                if ("decocraft".equals(id.getNamespace()) && id.getPath().startsWith("block/")
                        && !variant.modelState().uvLock()) {
                    var path = id.getPath();
                    // __l is checked at the very end first, so a path ending in __m__l sets both
                    // flags.
                    var lifted = path.endsWith("__l");
                    if (lifted) path = path.substring(0, path.length() - 3);
                    var mirrored = path.endsWith("__m");
                    if (mirrored) path = DecoDoor.stripModelSuffix(path);
                    // The new variant carries only the stripped id; the lifted and mirrored flags
                    // travel beside it on the root.
                    return new SharedVariantModel.Root(
                            new Variant(Identifier.fromNamespaceAndPath(id.getNamespace(), path)),
                            variant.modelState(), lifted, mirrored);
                }
            }
        }

        return root;
    }

    /**
     * Registers the model loading plugin with Fabric's loader.
     */
    public static void register() {
        ModelLoadingPlugin.register(INSTANCE);
    }

    @Override
    public void initialize(Context pluginContext) {
        // Modify the model on load - this is for block item models
        pluginContext.modifyModelOnLoad().register(ModelModifier.OVERRIDE_PHASE, (model, context) -> {
            // A null id, another namespace or a path outside block/ leaves the model as loaded.
            var modelId = context.id();
            if (modelId != null && "decocraft".equals(modelId.getNamespace())) {
                String path = modelId.getPath();
                if (path.startsWith("block/")) {
                    String blockName = path.substring("block/".length());

                    // a lifted copy of another block's model is the same geometry
                    var lifted = blockName.endsWith("__l");
                    // Each stripper runs on the name with the later suffixes already exposed, and
                    // the off and water flags are read just before their suffix is removed.
                    blockName = DecoLift.stripModelSuffix(blockName);
                    // same for a door's copy
                    blockName = DecoDoor.stripModelSuffix(blockName);
                    // and a light's off copy
                    var off = blockName.endsWith("__off");
                    blockName = DecoLight.stripModelSuffix(blockName);
                    // and a water block's copy
                    var onWater = blockName.endsWith("__w");
                    blockName = DecoWaterBlock.stripModelSuffix(blockName);
                    // connected copies name their mask; the bare name is the record's
                    var mask = ConnectMask.parseSuffix(blockName);
                    var material = ConnectMask.stripSuffix(blockName);
                    var entry = ModuleBlocks.MAT_TO_ENTRY.get(material);
                    // whole-model sets: the mask selects the piece model
                    if (mask != -1 && ConnectRules.has(entry)) {
                        // The piece model is baked with mask −1, since the mask has already been
                        // used to pick it; a null piece falls through to the next case.
                        var piece = ModuleBlocks.bbModel(ConnectRules.modelOf(entry, mask));
                        if (piece != null) return new BBUnbakedModel(material, piece, -1, onWater, off).lifted(lifted);
                    }
                    // or a geometry code selecting the shape's own piece model
                    if (mask != -1 && ConnectShapes.has(entry)) {
                        var piece = ModuleBlocks.bbModel(ConnectShapes.modelOfCode(entry, mask));
                        if (piece != null) return new BBUnbakedModel(material, piece, -1, onWater, off).lifted(lifted);
                    }
                    // Order of lookups: connected pieces, the material's own model, a decoref, an
                    // item model, then a chain item model.
                    if (ModuleBlocks.MAT_TO_BB_MODEL.containsKey(material)) {
                        Decocraft.LOGGER.debug("Providing BBUnbakedModel for: {}", material);
                        var bbModel = ModuleBlocks.MAT_TO_BB_MODEL.get(material);
                        return new BBUnbakedModel(material, bbModel, mask, onWater, off).lifted(lifted);
                    }
                    // a decoref record uses the referenced block's model
                    var decoref = ModuleBlocks.MATERIAL_TO_DECOREF.get(material);
                    if (decoref != null && ModuleBlocks.MAT_TO_BB_MODEL.containsKey(decoref)) {
                        Decocraft.LOGGER.debug("Providing BBUnbakedModel for decoref: {} -> {}", material, decoref);
                        var bbModel = ModuleBlocks.MAT_TO_BB_MODEL.get(decoref);
                        // Baked under the referenced material's name rather than the record's own.
                        return new BBUnbakedModel(decoref, bbModel, mask, onWater, off).lifted(lifted);
                    }
                    // items with their own model file bake against it
                    var itemModel = ModuleBlocks.itemModel(material);
                    if (itemModel != null) {
                        // The item-model form takes no mask, lift, water or off flags.
                        return new BBUnbakedModel(material, itemModel, ModuleBlocks.itemModelTexture(material));
                    }
                    // chain items bake their chain type's item model
                    ChainType chain = ChainTypeLoader.getChainTypeOfItem(material);
                    var chainModel = ChainTypeLoader.getItemModelName(chain);
                    // When no chain item model name resolves, the model Fabric loaded is kept.
                    if (chainModel != null) {
                        return new BBUnbakedModel(material, ChainTypeLoader.getModel(chainModel), ChainTypeLoader.getItemMaterial(chain));
                    }
                }
            }
            return model;
        });

        // clear state left from the previous model load
        SharedVariantModel.clear();
        BlockbenchBakery.clearMaterials();
        DecoModelBoxes.clearModels();
        // Every block-state root passes through shared.
        pluginContext.modifyBlockModelOnLoad().register(ModelModifier.OVERRIDE_PHASE, (root, context) -> {
            return shared(root);
        });

        Decocraft.LOGGER.info("BBModelLoadingPlugin initialization complete - {} blocks registered",
                ModuleBlocks.MAT_TO_BB_MODEL.size());
    }

    /**
     * Gets or bakes a model manually.
     *
     * @param materialName the block material name
     * @return the baked model, or null if baking failed
     */
    public BlockbenchModel getOrBakeModel(String materialName) {
        // computeIfAbsent stores nothing when the bake returns null, so a missing or failed model
        // is tried again on the next call.
        return modelCache.computeIfAbsent(materialName, this::bakeModelManually);
    }

    /**
     * Manually bake a model without relying on Minecraft's model loading system.
     */
    private BlockbenchModel bakeModelManually(String materialName) {
        var bbModel = ModuleBlocks.MAT_TO_BB_MODEL.get(materialName);
        if (bbModel == null) {
            Decocraft.LOGGER.warn("No BBModel found for material: {}", materialName);
            return null;
        }

        try {
            // Get scale and transparency from module definition
            float scale = 1.0f;
            boolean transparency = false;
            var entry = ModuleBlocks.MAT_TO_ENTRY.get(materialName);
            if (entry != null) {
                // A scale of zero or below keeps the default of 1.
                if (entry.scale > 0) scale = entry.scale;
                transparency = entry.transparency;
            }

            // Determine the default texture
            // If entry has a different material (different texture/shape), use that
            String defaultTexture = materialName;
            if (entry != null && entry.material != null) {
                // An entry naming another material takes its default texture from DecoUnlitSprites
                // instead of the material name.
                defaultTexture = DecoUnlitSprites.texture(entry);
            }

            // Ensure default texture has block/ path format
            // A name without a namespace becomes decocraft:block/name; one containing a colon is
            // used as given; null falls back to decocraft:block/missingno.
            if (defaultTexture != null && !defaultTexture.contains(":")) {
                defaultTexture = "decocraft:block/" + defaultTexture;
            } else if (defaultTexture == null) {
                defaultTexture = "decocraft:block/missingno";
            }

            var settings = new BlockbenchLoader.BlockbenchSetting(
                    Identifier.fromNamespaceAndPath("decocraft", materialName),
                    scale,
                    false,
                    false,
                    defaultTexture,
                    transparency
            );

            // Create a sprite lookup function using the block atlas
            Function<Identifier, TextureAtlasSprite> spriteLookup = id -> {
                // The lookup runs whenever the baked model asks for a sprite, and yields null when
                // the client, texture manager or atlas is not available.
                var mc = Minecraft.getInstance();
                if (mc != null && mc.getTextureManager() != null) {
                    TextureAtlas atlas = (TextureAtlas) mc.getTextureManager().getTexture(BLOCK_ATLAS);
                    if (atlas == null) return null;
                    return atlas.getSprite(id);
                }
                return null;
            };

            // Bake the model with the sprite lookup
            return new BlockbenchModel(settings, bbModel, spriteLookup, null);
        } catch (Exception e) {
            // Any exception is logged with its stack trace and turned into null, which the cache
            // does not keep.
            Decocraft.LOGGER.error("Failed to bake BBModel for {}: {}", materialName, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Clear the model cache - useful for reloading resources.
     */
    public void clearCache() {
        modelCache.clear();
    }

    /**
     * Get texture identifiers for atlas stitching.
     * These need to be added to the atlas.
     */
    public static Collection<Identifier> getTextureIdentifiers() {
        // A set, so entries that share a material contribute one identifier.
        Set<Identifier> textures = new HashSet<>();
        
        // Collect all unique material names from MAT_TO_ENTRY
        for (Map.Entry<String, JsonContainer.Entry> entry : ModuleBlocks.MAT_TO_ENTRY.entrySet()) {
            String material = entry.getValue().material;
            if (material != null) {
                if (material.contains(":")) {
                    // Namespaced material: a texture from another namespace
                    String[] parts = material.split(":", 2);
                    textures.add(Identifier.fromNamespaceAndPath(parts[0], "block/" + parts[1]));
                } else {
                    // Bare names go under decocraft:block/, and entries with no material add
                    // nothing.
                    textures.add(Identifier.fromNamespaceAndPath("decocraft", "block/" + material));
                }
            }
        }
        
        return textures;
    }
}
