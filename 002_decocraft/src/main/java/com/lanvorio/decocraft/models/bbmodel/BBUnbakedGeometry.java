/*
 * Turns a Blockbench model into the quads for one decorative material. bake first works out a
 * texture name from the material's entry or the override, then turns it into a sprite through a
 * chain of fallback lookups. Next it builds one transform from the model state, an optional water
 * offset and an optional one-pixel lift. It then bakes every visible element face and records, per
 * element, where that element's quads end together with a box group id, and registers these with
 * DecoModelBoxes. The lifted flag is the only mutable state, so it must be set before bake runs.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.mojang.math.Transformation;
import com.lanvorio.decocraft.client.pages.DecoPages;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoWaterBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ModelDebugName;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.geometry.UnbakedGeometry;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public class BBUnbakedGeometry implements UnbakedGeometry {
    private final String materialName;
    private final BBModel bbModel;
    private final int connectMask;
    private final boolean onWater;
    private final boolean off;
    /**
     * The only non-final field; it is set through lifted() after construction and read only inside
     * bake.
     */
    private boolean lifted;

    // Full texture location override; when set it takes precedence over the
    // material's texture.
    private final String textureOverride;

    public BBUnbakedGeometry(String materialName, BBModel bbModel) {
        // The default mask of -1 goes unchanged to BBConnectCondition.visible for every element.
        this(materialName, bbModel, -1);
    }

    public BBUnbakedGeometry(String materialName, BBModel bbModel, int connectMask) {
        this(materialName, bbModel, connectMask, false);
    }

    public BBUnbakedGeometry(String materialName, BBModel bbModel, int connectMask, boolean onWater) {
        this(materialName, bbModel, connectMask, onWater, false);
    }

    public BBUnbakedGeometry(String materialName, BBModel bbModel, int connectMask, boolean onWater,
                             boolean off) {
        this(materialName, bbModel, connectMask, onWater, off, null);
    }

    /**
     * Every shorter constructor chains here with these defaults: connectMask -1, onWater false,
     * off false and no texture override.
     */
    public BBUnbakedGeometry(String materialName, BBModel bbModel, int connectMask, boolean onWater,
                             boolean off, String textureOverride) {
        this.textureOverride = textureOverride;
        this.materialName = materialName;
        this.bbModel = bbModel;
        this.connectMask = connectMask;
        this.onWater = onWater;
        this.off = off;
    }

    /**
     * Raises the baked geometry by one pixel (1/16 block) when set.
     */
    public BBUnbakedGeometry lifted(boolean lifted) {
        // Returns this so the call can be chained onto a constructor; BBUnbakedModel.lifted
        // forwards to it.
        this.lifted = lifted;
        return this;
    }

    @Override
    public QuadCollection bake(TextureSlots textureSlots, ModelBaker baker, ModelState modelState,
            ModelDebugName modelDebugName) {

        // Priority for the texture name, lowest first: the raw material name, then
        // DecoUnlitSprites.texture when the entry has a material, then textureOverride.
        String textureToUse = materialName;
        float scale = 1.0f;
        boolean transparency = false;

        JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(materialName);
        if (entry != null) {
            if (entry.material != null) {
                textureToUse = DecoUnlitSprites.texture(entry, off);
            }
            // Only a positive entry scale is used, so a zero or negative scale leaves the default
            // of 1.0.
            if (entry.scale > 0) {
                scale = entry.scale;
            }
            transparency = entry.transparency;
        }

        if (textureOverride != null) {
            textureToUse = textureOverride;
        }

        String texturePath = textureToUse;
        // A bare name becomes "decocraft:block/" plus the name, so "foo" turns into
        // decocraft:block/foo. A name that already has a colon is used as a full identifier, and
        // null falls back to the decocraft missingno path.
        if (texturePath != null && !texturePath.contains(":")) {
            texturePath = "decocraft:block/" + texturePath;
        } else if (texturePath == null) {
            texturePath = "decocraft:block/missingno";
        }

        Identifier textureId = Identifier.parse(texturePath);
        Material material = new Material(textureId);

        // DecoPages is asked first, and the baker's material table is queried only when it returns
        // no sprite.
        TextureAtlasSprite sprite = DecoPages.sprite(textureId);
        Material.Baked bakedMat = sprite != null ? null
                : baker.materials().get(material, modelDebugName);
        if (sprite == null) {
            sprite = bakedMat != null ? bakedMat.sprite() : null;
        }

        // Second attempt, made only when both lookups failed and the resolved name has no slash:
        // the raw name is retried through the baker as decocraft:block/<name>.
        if (sprite == null && textureToUse != null && !textureToUse.contains("/")) {
            material = new Material(Identifier.fromNamespaceAndPath("decocraft", "block/" + textureToUse));
            bakedMat = baker.materials().get(material, modelDebugName);
            sprite = bakedMat != null ? bakedMat.sprite() : null;
        }

        // Last resort is minecraft:missingno; sprite can still be null if the baker returns
        // nothing for it.
        if (sprite == null) {
            material = new Material(Identifier.fromNamespaceAndPath("minecraft", "missingno"));
            bakedMat = baker.materials().get(material, modelDebugName);
            sprite = bakedMat != null ? bakedMat.sprite() : null;
        }

        // The settings carry the texture path string, not the resolved sprite. The model id is
        // decocraft:<materialName>, and BlockbenchModel later looks up the entry by that id's
        // path.
        BlockbenchLoader.BlockbenchSetting settings = new BlockbenchLoader.BlockbenchSetting(
                Identifier.fromNamespaceAndPath("decocraft", materialName),
                scale, false, false, texturePath, transparency);

        // Takes the first locator whose name matches root_node in any letter case, then stops
        // looking; the result stays null when the model has none.
        BBModelParts.Locator rootNode = null;
        for (BBModelParts.ElementBase elementBase : bbModel.elements) {
            if (elementBase instanceof BBModelParts.Locator locator && Objects.equals(locator.name.toLowerCase(), "root_node")) {
                rootNode = locator;
                break;
            }
        }

        // The state's matrix is copied, so the mul calls below never change the shared
        // Transformation.
        Matrix4f transformMatrix = new Matrix4f().identity();
        if (modelState != null && modelState.transformation() != null) {
            Transformation transformation = modelState.transformation();
            transformMatrix = new Matrix4f(transformation.getMatrix());
        }

        // mul multiplies on the right (M·T), so the offset moves the model in its own space before
        // the state's rotation is applied.
        if (onWater) {
            Vec3 offset = DecoWaterBlock.modelOffset(entry);
            transformMatrix.mul(new Matrix4f().translation((float) offset.x, (float) offset.y, (float) offset.z));
        }

        // Raises the model by 1/16 = 0.0625 block, applied after any water offset.
        if (lifted) {
            transformMatrix.mul(new Matrix4f().translation(0f, 1 / 16f, 0f));
        }

        // With a texture override every face uses the single override sprite, so no part sprites
        // are built. The lookup lambda uses the same order as above: DecoPages first, then the
        // baker.
        MaterialParts.FaceSprites partSprites = textureOverride != null ? null
                : MaterialParts.sprites(bbModel, entry, materialName, sprite,
                        id -> {
                            TextureAtlasSprite pg = DecoPages.sprite(id);
                            if (pg != null)
                                return pg;
                            Material.Baked bm = baker.materials().get(new Material(id), modelDebugName);
                            return bm != null ? bm.sprite() : null;
                        });
        // Faces hidden per element; BlockbenchModel uses the same masks.
        Map<BBModelParts.Element, Integer> hidden = BBHiddenFaces.masks(
                bbModel, sprite, partSprites,
                MaterialParts.key(entry), transparency);
        // Per-element values handed to bakeQuad; elements missing from the map get null.
        Map<BBModelParts.Element, float[]> pushes = BBHiddenFaces.pushes(bbModel);
        Set<UUID> animated = BBHiddenFaces.animatedGroups(bbModel);

        BlockbenchBakery bakery = new BlockbenchBakery();
        List<BakedQuad> allQuads = new ArrayList<>();
        Map<Direction, List<BakedQuad>> culledQuads = new EnumMap<>(Direction.class);
        for (Direction dir : Direction.values())
            culledQuads.put(dir, new ArrayList<>());

        // Pairs of (end index of the element's quads, box group id) per element.
        int[] runs = new int[16]; int runCount = 0;
        for (BBModelParts.ElementBase elementBase : bbModel.elements) {
            if (!(elementBase instanceof BBModelParts.Element element)) continue;
            if (element.faces == null) continue;
            if (!BBConnectCondition.visible(element, connectMask)) continue;
            // Mirror blocks skip the mirror pane element.
            if (entry != null && entry.mirror && "mirror_pane".equals(element.name)) continue;
            // Full light of 15 only for entries marked glow whose element sits under a group
            // ending in _emissive; all other quads get 0.
            int elementLight = (entry != null && entry.glow && isInEmissiveGroup(element)) ? 15 : 0;
            List<BakedQuad> elementQuads = new ArrayList<>();
            for (Direction direction : element.faces.keySet()) {
                BBModelParts.Face face = element.faces.get(direction);
                if (face.uv == null) continue;
                if (face.texture < 0) continue;
                // Elements missing from the mask map count as mask 0, so all their faces are
                // baked.
                if ((hidden.getOrDefault(element, 0) & BBHiddenFaces.bit(direction)) != 0) continue;
                // When part sprites exist, each face gets its own sprite; otherwise every face
                // shares the resolved main sprite.
                TextureAtlasSprite elementSprite = (partSprites != null) ? partSprites.get(element, face) : sprite;
                BakedQuad quad = bakery.bakeQuad(element, settings, rootNode, face.uv, bbModel.resolution, elementSprite, direction, transformMatrix,
                        elementLight, 0.0f, -1, pushes.get(element));
                if (quad != null) {
                    allQuads.add(quad);
                    elementQuads.add(quad);
                }
            }
            // Elements that produce no quads add no pair, so group ids are handed out only to
            // elements that actually drew something. Each run end is the running total of quads:
            // elements with 6 and then 4 quads give ends 6 and 10.
            if (!elementQuads.isEmpty()) {
                // Doubles the array when the next pair would not fit; the first 16 ints hold 8
                // elements.
                if (runCount + 2 > runs.length) runs = Arrays.copyOf(runs, runs.length * 2);
                runs[runCount++] = allQuads.size(); // this group's quad range ends here
                runs[runCount++] = DecoModelBoxes.newGroup(BBHiddenFaces.moves(element, animated));
            }
        }

        QuadCollection.Builder builder = new QuadCollection.Builder();

        // Every baked quad goes in as an unculled face, so none of them is tied to a cull
        // direction.
        for (BakedQuad quad : allQuads) {
            builder.addUnculledFace(quad);
        }

        for (Direction dir : Direction.values()) {
            for (BakedQuad quad : culledQuads.get(dir)) {
                builder.addCulledFace(dir, quad);
            }
        }

        QuadCollection baked = builder.build();
        // Register the baked quads with their group ranges in DecoModelBoxes.
        DecoModelBoxes.registerModel(baked.getQuads(null), Arrays.copyOf(runs, runCount));
        return baked;
    }

    /** True if this element lives in a Blockbench group whose name ends with _emissive. */
    private static boolean isInEmissiveGroup(BBModelParts.Element element) {
        // Walks up through every ancestor group to the top, so a suffix on any enclosing group
        // counts, not only on the direct parent.
        BBModelParts.OutlinerGroup g = element.parent;
        while (g != null) {
            if (g.name != null && g.name.endsWith("_emissive")) return true;
            g = g.parent;
        }
        return false;
    }
}
