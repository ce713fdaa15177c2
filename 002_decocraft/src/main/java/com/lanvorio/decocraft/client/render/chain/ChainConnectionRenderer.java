/*
 * Registers as the entity renderer for chain connections but adds no drawing of its own, since
 * chain geometry comes from the batch pass. Its static maps hold the sprites, model renderer trees
 * and baked meshes that ChainBatchRenderer resolves per segment. The chain goes from
 * ChainTypeLoader's model, to a renderer tree built from the outliner, to a BakedChainMesh.
 * clearCache empties all three maps and bumps a generation counter, which batch caches compare to
 * know when to rebuild.
 */
package com.lanvorio.decocraft.client.render.chain;

import com.mojang.blaze3d.vertex.PoseStack;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.render.animated.AnimatedModelRenderer;
import com.lanvorio.decocraft.client.render.animated.AnimatedRenderer;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.common.chains.ChainTypeLoader;
import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.bbmodel.BlockbenchLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.CardinalLighting;

import org.jspecify.annotations.Nullable;

/**
 * Entity renderer for chain connections. Also owns the sprite, model renderer and baked mesh caches used by
 * the batch chain pass.
 */
public class ChainConnectionRenderer extends EntityRenderer<ChainConnectionEntity, ChainConnectionRenderer.ChainRenderState> {

    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft",
            "textures/atlas/blocks.png");

    /**
     * Keyed by texture name alone; the other two maps use modelName:textureName.
     */
    private static final Map<String, TextureAtlasSprite> SPRITE_CACHE = new HashMap<>();
    private static final Map<String, AnimatedModelRenderer> RENDERER_CACHE = new HashMap<>();
    /**
     * Baked chain mesh, keyed by {@code modelName:textureName}. Cleared together with the renderer and sprite
     * caches in {@link #clearCache()}.
     */
    private static final Map<String, BakedChainMesh> BAKED_MESH_CACHE = new HashMap<>();
    /** Bumped on every {@link #clearCache()}. Passes compare their last-seen value to invalidate baked-geometry caches. */
    private static int CACHE_GENERATION = 0;

    /**
     * Bumping the generation makes every BakeCache in ChainBatchRenderer fail its gen check on the
     * next frame, so no geometry built from the cleared meshes is drawn again.
     */
    public static void clearCache() {
        SPRITE_CACHE.clear();
        RENDERER_CACHE.clear();
        BAKED_MESH_CACHE.clear();
        CACHE_GENERATION++;
    }

    public static int getCacheGeneration() { return CACHE_GENERATION; }

    /**
     * Resolves decocraft:block/<name>, checking the deco page sprites first and then the block
     * atlas. It returns null when there is no client or no block atlas texture.
     */
    static TextureAtlasSprite getSpriteForBatch(String textureName) {
        TextureAtlasSprite sprite = SPRITE_CACHE.get(textureName);
        if (sprite == null) {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) return null;
            TextureAtlas atlas = (TextureAtlas) mc.getTextureManager().getTexture(BLOCK_ATLAS);
            if (atlas == null) return null;
            Identifier texId = Identifier.fromNamespaceAndPath("decocraft", "block/" + textureName);
            // Prefer a deco page atlas sprite, falling back to the block atlas.
            sprite = DecoPages.sprite(texId);
            if (sprite == null) sprite = atlas.getSprite(texId);
            // A null result is stored too, but because get then returns null the lookup runs again
            // on the next call.
            SPRITE_CACHE.put(textureName, sprite);
        }
        return sprite;
    }

    public ChainConnectionRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ChainRenderState createRenderState() {
        return new ChainRenderState();
    }

    @Override
    public void extractRenderState(ChainConnectionEntity entity, ChainRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
    }

    @Override
    public void submit(ChainRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState camera) {
        // Chain geometry is drawn by ChainBatchRenderer, not here.
        super.submit(state, poseStack, submitNodeCollector, camera);
    }

    /** Cardinal shading of the current level, or null when the shading is not ours to apply. */
    static @Nullable CardinalLighting chainShadeLighting() {
        if (!DecoBlockRenderTypes.shadingIsOurs()) return null;
        return AnimatedRenderer.cardinalLightingOf(Minecraft.getInstance().level);
    }

    /** Returns a cached baked chain mesh, baking on miss. Null when the model cannot be loaded.
     *  The {@code sprite} of the first call is kept for the lifetime of the cache entry. */
    static BakedChainMesh getCachedBakedMesh(String modelName,
                                             String textureName,
                                             TextureAtlasSprite sprite) {
        // For example, model "link" with texture "iron" uses the key "link:iron", shared with the
        // renderer cache.
        String cacheKey = modelName + ":" + textureName;
        BakedChainMesh mesh = BAKED_MESH_CACHE.get(cacheKey);
        if (mesh == null) {
            AnimatedModelRenderer renderer = getCachedRenderer(modelName, textureName);
            if (renderer == null) return null;
            // The sprite passed on the first miss fixes the UVs; later calls with the same key get
            // that mesh whatever sprite they pass.
            mesh = BakedChainMesh.bake(renderer, sprite);
            BAKED_MESH_CACHE.put(cacheKey, mesh);
        }
        return mesh;
    }

    /**
     * Builds and caches a renderer tree for a model and texture pair, returning null when
     * ChainTypeLoader has no such model. A null result is not stored, so the load is tried again
     * on each call.
     */
    static AnimatedModelRenderer getCachedRenderer(String modelName, String textureName) {
        String cacheKey = modelName + ":" + textureName;
        AnimatedModelRenderer renderer = RENDERER_CACHE.get(cacheKey);
        if (renderer == null) {
            BBModel model = ChainTypeLoader.getModel(modelName);
            if (model == null) return null;

            BlockbenchLoader.BlockbenchSetting settings = new BlockbenchLoader.BlockbenchSetting(
                    Identifier.fromNamespaceAndPath("decocraft", "models/bbmodel/" + modelName + ".bbmodel"),
                    1.0f,
                    false,
                    false,
                    textureName
            );

            renderer = buildModelRenderer(model, settings);
            RENDERER_CACHE.put(cacheKey, renderer);
        }
        return renderer;
    }

    /**
     * Builds an AnimatedModelRenderer tree from a BBModel's outliner.
     */
    private static AnimatedModelRenderer buildModelRenderer(BBModel model, BlockbenchLoader.BlockbenchSetting settings) {
        // The root node carries no element; it only parents the top-level outliner nodes.
        AnimatedModelRenderer root = new AnimatedModelRenderer(
                model.resolution.width, model.resolution.height, null, "ROOT", settings);
        // No keyframes are supplied, so the tree is built only from the outliner's pivots and
        // rotations.
        Map<UUID, Map<BBModelParts.Channel, float[]>> emptyKeyframes = new HashMap<>();

        parseOutliners(model.resolution.width, model.resolution.height,
                new BBModelParts.ElementBase(), model.outliner, model.uuidMap, root, "ROOT",
                emptyKeyframes, settings);

        return root;
    }

    /**
     * Walks outliner nodes depth first and adds one child renderer per group or cube to parent.
     * Names are built by appending each element name to path, for example "ROOT/body/link".
     */
    private static void parseOutliners(int w, int h, BBModelParts.ElementBase top,
            List<BBModelParts.OutlinerNode> nodes,
            Map<UUID, BBModelParts.ElementBase> uuidMap,
            AnimatedModelRenderer parent, String path,
            Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes,
            BlockbenchLoader.BlockbenchSetting settings) {
        for (BBModelParts.OutlinerNode node : nodes) {
            BBModelParts.ElementBase elem;
            if (node instanceof BBModelParts.OutlinerGroup group) {
                elem = uuidMap.get(group.uuid);
                // A group missing from uuidMap is used as its own element, so its children are
                // still built. A cube missing from uuidMap is skipped.
                if (elem == null) elem = group;
            } else if (node instanceof BBModelParts.OutlinerCube cube) {
                elem = uuidMap.get(cube.uuid);
            } else {
                // Locators and other nodes carry no geometry.
                continue;
            }
            if (elem == null) continue;
            String name = path + "/" + elem.name;
            AnimatedModelRenderer child = new AnimatedModelRenderer(w, h,
                    (Objects.equals(elem.type, "cube") && elem instanceof BBModelParts.Element cubeElem) ? cubeElem : null,
                    name, settings);
            // Each pivot is taken relative to the origin of the enclosing element top, which is
            // the group during recursion.
            child.setPivot(elem.origin.x - top.origin.x,
                    elem.origin.y - top.origin.y,
                    elem.origin.z - top.origin.z);
            child.pitch = elem.rotation.x;
            child.yaw = elem.rotation.y;
            child.roll = elem.rotation.z;
            parent.addChild(child);
            if (Objects.equals(elem.type, "cube") && elem instanceof BBModelParts.Element e) {
                // Box corner relative to the cube's origin, sized to-from. For example, from
                // (2,0,2), to (6,4,6) and origin (4,0,4) give offset (-2,0,-2) and size (4,4,4).
                if (node instanceof BBModelParts.OutlinerCube) {
                    child.addCuboid(e.from.x - e.origin.x, e.from.y - e.origin.y, e.from.z - e.origin.z,
                                    e.to.x - e.from.x,   e.to.y - e.from.y,   e.to.z - e.from.z);
                }
            } else if (elem instanceof BBModelParts.OutlinerGroup g) {
                // The group becomes top for its children, so their pivots are measured from the
                // group's origin.
                parseOutliners(w, h, elem, g.children, uuidMap, child, name, keyframes, settings);
            }
        }
    }

    /**
     * Adds nothing to the base render state.
     */
    public static class ChainRenderState extends EntityRenderState {
    }
}
