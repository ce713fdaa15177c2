/*
 * Unbaked model for a decorative material that hands out one BBUnbakedGeometry, built from the
 * same arguments, as its geometry. It also supplies a particle texture slot and item transforms.
 * The particle texture is resolved the same way as in the geometry's bake, except that unlit
 * variants are mapped back to their base texture. Item transforms are computed once from the model
 * and entry scale and then cached. lifted forwards to the shared geometry, so it must be called
 * before that geometry is baked.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.client.resources.model.cuboid.ItemTransforms;
import net.minecraft.client.resources.model.geometry.UnbakedGeometry;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class BBUnbakedModel implements UnbakedModel {
    private final String materialName;
    private final BBModel bbModel;
    private final boolean off;

    private final int connectMask;

    private final String textureOverride;

    private final BBUnbakedGeometry geometry;
    /**
     * Left null until transforms() is first called, then cached for good.
     */
    private ItemTransforms transforms;

    public BBUnbakedModel(String materialName, BBModel bbModel) {
        this(materialName, bbModel, -1);
    }

    public BBUnbakedModel(String materialName, BBModel bbModel, int connectMask) {
        this(materialName, bbModel, connectMask, false);
    }

    public BBUnbakedModel(String materialName, BBModel bbModel, int connectMask, boolean onWater) {
        this(materialName, bbModel, connectMask, onWater, false);
    }

    public BBUnbakedModel(String materialName, BBModel bbModel, int connectMask, boolean onWater,
                          boolean off) {
        this(materialName, bbModel, connectMask, onWater, off, null);
    }

    /**
     * Override constructor: fixes connectMask at -1 and sets no water offset and no off state.
     */
    public BBUnbakedModel(String materialName, BBModel bbModel, String textureOverride) {
        this(materialName, bbModel, -1, false, false, textureOverride);
    }

    /**
     * onWater is kept only inside the geometry; this class stores the other arguments again for
     * textureSlots and transforms.
     */
    private BBUnbakedModel(String materialName, BBModel bbModel, int connectMask, boolean onWater,
            boolean off, String textureOverride) {
        this.materialName = materialName;
        this.bbModel = bbModel;
        this.off = off;
        this.connectMask = connectMask;
        this.textureOverride = textureOverride;
        this.geometry = new BBUnbakedGeometry(materialName, bbModel, connectMask, onWater, off, textureOverride);
    }

    /**
     * Passes the lifted flag on to the geometry and returns {@code this}.
     */
    public BBUnbakedModel lifted(boolean lifted) {
        // Changes the same geometry instance that geometry() returns, so the flag only takes
        // effect if set before that geometry is baked.
        this.geometry.lifted(lifted);
        return this;
    }

    @Override
    @Nullable
    public UnbakedGeometry geometry() {
        return geometry;
    }

    @Override
    public TextureSlots.Data textureSlots() {
        String textureToUse = materialName;

        // Uses the same entry rule as the geometry's bake, but reads only the material here, not
        // the scale or transparency.
        if (ModuleBlocks.MAT_TO_ENTRY.containsKey(materialName)) {
            JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(materialName);
            if (entry.material != null) {
                textureToUse = DecoUnlitSprites.texture(entry, off);
            }
        }

        // Full location override wins over the material's texture.
        if (textureOverride != null) {
            textureToUse = textureOverride;
        }

        // Names ending in _deco_unlit are turned back into their base name through
        // DecoUnlitSprites.base, so particles use the base texture.
        if (textureToUse != null && textureToUse.endsWith("_deco_unlit")) {
            textureToUse = DecoUnlitSprites.base(textureToUse);
        }

        // Same prefix rule as in BBUnbakedGeometry.bake: a bare name gets decocraft:block/ and
        // null becomes the decocraft missingno path.
        if (textureToUse != null && !textureToUse.contains(":")) {
            textureToUse = "decocraft:block/" + textureToUse;
        } else if (textureToUse == null) {
            textureToUse = "decocraft:block/missingno";
        }

        Identifier textureId = Identifier.parse(textureToUse);
        Material particleMaterial = new Material(textureId);

        // Only the particle slot is filled; the geometry finds its face sprites through the baker
        // and DecoPages, not through these slots.
        return new TextureSlots.Data.Builder()
                .addTexture("particle", particleMaterial)
                .build();
    }

    @Override
    public ItemTransforms transforms() {
        // Scale falls back to 1.0 unless the entry has a positive scale, the same rule bake uses.
        // The tool flag is set when DecoBenches.blockTool gives a non-null result for the
        // material.
        if (transforms == null) {
            JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(materialName);
            float scale = (entry != null && entry.scale > 0) ? entry.scale : 1.0f;
            boolean tool = DecoBenches.blockTool(materialName) != null;
            transforms = BBItemTransforms.fit(bbModel, scale, connectMask, tool);
        }
        return transforms;
    }

    @Override
    public UnbakedModel.GuiLight guiLight() {
        return UnbakedModel.GuiLight.SIDE;
    }

    @Override
    public Boolean ambientOcclusion() {
        return true;
    }

    public String getMaterialName() {
        return materialName;
    }

    public BBModel getBBModel() {
        return bbModel;
    }
}
