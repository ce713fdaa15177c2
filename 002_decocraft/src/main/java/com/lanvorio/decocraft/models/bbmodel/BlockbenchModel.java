/*
 * Block-state model that bakes all of its quads up front, in the constructor, from a BBModel, a
 * BlockbenchSetting and a sprite lookup function. The constructor resolves the particle sprite and
 * then runs buildQuads. buildQuads fills both the full quad list and the per-direction map, so
 * that map must exist first. Both lists are then packed into a QuadCollection and wrapped in a
 * single BlockStateModelPart. getQuads, the part and collectParts all serve these same lists, and
 * getTextures lists the one texture id the setting names.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.google.common.collect.Sets;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

public class BlockbenchModel implements BlockStateModel {
    /**
     * One bakery per model instance, used for every face in buildQuads.
     */
    private final BlockbenchBakery BAKERY = new BlockbenchBakery();
    private final BlockbenchLoader.BlockbenchSetting settings;
    private final BBModel model;
    private final List<BBModelParts.ElementBase> elements;
    private final BBModelParts.Resolution resolution;
    private final List<BakedQuad> bakedQuads;
    private final Map<Direction, List<BakedQuad>> faceQuads;
    private final TextureAtlasSprite particleSprite;
    private final ModelState bakeSettings;
    private final QuadCollection quadCollection;
    // Single BlockStateModelPart holding the baked quads and particle sprite;
    // returned from collectParts().
    private final BlockStateModelPart modelPart;

    /**
     * Splits at the first colon only, so "decocraft:block/x" gives namespace decocraft and path
     * block/x. A string with no colon gets the minecraft namespace, so "stone" becomes
     * minecraft:stone.
     */
    private static Identifier parseIdentifier(String location) {
        if (location.contains(":")) {
            String[] parts = location.split(":", 2);
            return Identifier.fromNamespaceAndPath(parts[0], parts[1]);
        }
        return Identifier.fromNamespaceAndPath("minecraft", location);
    }

    public BlockbenchModel(BlockbenchLoader.BlockbenchSetting settings, BBModel model, Function<Identifier, TextureAtlasSprite> spriteGetter) {
        // Without bake settings, buildQuads bakes with an identity matrix.
        this(settings, model, spriteGetter, null);
    }

    public BlockbenchModel(BlockbenchLoader.BlockbenchSetting settings, BBModel model, Function<Identifier, TextureAtlasSprite> spriteGetter, ModelState bakeSettings) {
        this.settings = settings;
        this.model = model;
        this.elements = model.elements;
        this.resolution = model.resolution;
        this.bakeSettings = bakeSettings;

        Identifier particleId = parseIdentifier(settings.material);
        // May be null; the only effect is the warning logged further down.
        this.particleSprite = spriteGetter.apply(particleId);

        // Must be assigned before buildQuads, which puts a list for every direction into it and
        // adds quads to it.
        this.faceQuads = new HashMap<>();
        this.bakedQuads = buildQuads(spriteGetter);

        // Every quad goes in once, unculled, as in BBUnbakedGeometry: faces inside the cell must
        // draw whatever stands next to it.
        QuadCollection.Builder quadBuilder = new QuadCollection.Builder();
        for (BakedQuad quad : bakedQuads) {
            quadBuilder.addUnculledFace(quad);
        }
        this.quadCollection = quadBuilder.build();

        if (bakedQuads.isEmpty()) {
            Decocraft.LOGGER.warn("[BlockbenchModel] No quads generated for material: {}", settings.material);
        }
        if (particleSprite == null) {
            Decocraft.LOGGER.warn("[BlockbenchModel] Particle sprite is null for material: {}", settings.material);
        }

        // The part serves the same lists as getQuads: a null direction gives every quad, and any
        // other direction gives that face's list.
        this.modelPart = new BlockStateModelPart() {
            @Override
            public List<BakedQuad> getQuads(Direction direction) {
                if (direction == null) {
                    return bakedQuads;
                }
                return faceQuads.getOrDefault(direction, Collections.emptyList());
            }

            @Override
            public Material.Baked particleMaterial() {
                // Builds a new Baked object on each call around the particle sprite, which may be
                // null.
                return new Material.Baked(particleSprite, false);
            }

            @Override
            public int materialFlags() {
                return 0;
            }

            @Override
            public boolean useAmbientOcclusion() {
                return true;
            }
        };
    }

    private List<BakedQuad> buildQuads(Function<Identifier, TextureAtlasSprite> spriteGetter) {
        List<BakedQuad> quadList = new ArrayList<>();

        for (Direction dir : Direction.values()) {
            faceQuads.put(dir, new ArrayList<>());
        }

        // There is no break, so when several locators are named root_node, the last one wins.
        BBModelParts.Locator rootNode = null;
        for (BBModelParts.ElementBase elementBase : elements) {
            if (elementBase instanceof BBModelParts.Locator locator && Objects.equals(locator.name.toLowerCase(), "root_node")) {
                rootNode = locator;
            }
        }

        Identifier textureId = parseIdentifier(settings.material);
        TextureAtlasSprite texture = spriteGetter.apply(textureId);

        if (texture == null) {
            Decocraft.LOGGER.warn("[BlockbenchModel] Failed to get texture for: {}", textureId);
        }

        // The entry is keyed by the path of the model location; for settings built in
        // BBUnbakedGeometry, that path is the material name.
        JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(settings.modelLocation.getPath());
        // Part sprites are built only when the main texture resolved, and spriteGetter serves as
        // their lookup.
        MaterialParts.FaceSprites partSprites =
                texture != null ? MaterialParts.sprites(
                        model, entry, settings.modelLocation.getPath(), texture, spriteGetter) : null;
        Map<BBModelParts.Element, Integer> hidden = BBHiddenFaces.masks(model, texture, partSprites,
                MaterialParts.key(entry), entry != null && entry.transparency);
        Map<BBModelParts.Element, float[]> pushes = BBHiddenFaces.pushes(model);

        for (BBModelParts.ElementBase elementBase : elements) {
            if (!(elementBase instanceof BBModelParts.Element element)) continue;
            if (element.faces == null) continue;
            if (entry != null && entry.mirror && "mirror_pane".equals(element.name)) continue;

            for (Direction direction : element.faces.keySet()) {
                BBModelParts.Face face = element.faces.get(direction);

                if ((hidden.getOrDefault(element, 0) & BBHiddenFaces.bit(direction)) != 0) continue;
                if (face.texture < 0) continue;
                if (face.uv == null) continue;
                // A missing main texture skips every face, so the model ends up with no quads and
                // the constructor logs a warning.
                if (texture == null) continue;

                // Per-face sprite when the material has part sprites, otherwise
                // the main texture.
                BakedQuad quad = BAKERY.bakeQuad(element, settings, rootNode, face.uv, resolution, partSprites != null ? partSprites.get(element, face) : texture, direction,
                        bakeSettings != null ? new Matrix4f(bakeSettings.transformation().getMatrix()) : new Matrix4f(), 0, 0.0f, -1, pushes.get(element));
                if (quad != null) {
                    quadList.add(quad);
                    // Each quad is also filed under the face direction it was baked for.
                    if (faceQuads.containsKey(direction)) {
                        faceQuads.get(direction).add(quad);
                    }
                }
            }
        }

        return quadList;
    }

    // ===== BlockStateModel API =====

    @Override
    public void collectParts(RandomSource randomSource, List<BlockStateModelPart> parts) {
        // Always adds the same single part, whatever the random source.
        parts.add(modelPart);
    }

    @Override
    public Material.Baked particleMaterial() {
        return new Material.Baked(particleSprite, false);
    }

    @Override
    public int materialFlags() {
        return 0;
    }

    /**
     * Returns the same lists as the part: every quad for a null face, otherwise the list for that
     * face.
     */
    public List<BakedQuad> getQuads(BlockState state, Direction face, RandomSource randomSource) {
        if (face == null) {
            return bakedQuads;
        }
        return faceQuads.getOrDefault(face, Collections.emptyList());
    }

    public QuadCollection getQuadCollection() {
        return quadCollection;
    }

    /**
     * Every face adds the same id built from settings.material, so the set holds at most one id,
     * and it is empty when no element has faces. Unlike parseIdentifier, a name with no colon gets
     * the decocraft namespace here, so "stone" becomes decocraft:stone, not minecraft:stone.
     */
    public Collection<Identifier> getTextures() {
        Set<Identifier> textures = Sets.newHashSet();
        for (BBModelParts.ElementBase elementBase : elements) {
            if (!(elementBase instanceof BBModelParts.Element element)) continue;
            if (element.faces == null) continue;

            for (BBModelParts.Face face : element.faces.values()) {
                String textureString = settings.material;
                String namespace = "decocraft";
                String path = textureString;

                if (textureString.contains(":")) {
                    String[] parts = textureString.split(":", 2);
                    namespace = parts[0];
                    path = parts[1];
                }

                Identifier textureId = Identifier.fromNamespaceAndPath(namespace, path);
                textures.add(textureId);
            }
        }
        return textures;
    }
}
