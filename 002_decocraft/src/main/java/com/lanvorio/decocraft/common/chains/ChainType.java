/*
 * One chain kind of the catalogue (an entry of type "chain"): the models its links use, their
 * textures, emissive lighting and the pattern in which the models follow each other along a chain.
 * Pattern (the tree gives no format; this is the plainest reading): "cycle", the default, uses the
 * models in turn; any other pattern is a row of model indexes such as "0110", repeated along the
 * chain. A link's texture is the model_materials entry at its model's index, or the chain's
 * material when there is none.
 */
package com.lanvorio.decocraft.common.chains;

import java.util.ArrayList;
import java.util.List;

/** A chain kind: link models, their textures, lighting and link pattern. */
public class ChainType {
    public String id;
    /** The chain's base texture. */
    public String material;
    public List<String> models = new ArrayList<>();
    /** Texture per model index; null or missing entries use material. */
    public List<String> model_materials;
    /** Above 0 the chain is drawn at full brightness. */
    public int lighting;
    public String pattern = "cycle";

    /** Index into models of link index of a chain of total links. */
    private int modelIndex(int index, int total) {
        if (models.isEmpty()) return -1;
        String digits = "cycle".equals(pattern) ? "" : pattern.replaceAll("[^0-9]", "");
        int at = digits.isEmpty() ? index : Character.digit(digits.charAt(index % digits.length()), 10);
        return Math.floorMod(at, models.size());
    }

    /** The model of link index among total links, or null when the chain has no model. */
    public String getModelsForPosition(int index, int total) {
        int i = modelIndex(index, total);
        return i < 0 ? null : models.get(i);
    }

    /** The texture of link index among total links. */
    public String getMaterialForPosition(int index, int total) {
        int i = modelIndex(index, total);
        String own = i >= 0 && model_materials != null && i < model_materials.size() ? model_materials.get(i) : null;
        return own != null && !own.isBlank() ? own : material;
    }
}
