/*
 * Values shared by the mods. DECOMPOSER_INGREDIENTS is the decomposer's input list when neither
 * the station nor the base decomposer declares one: item id or "#tag" to the number of those items
 * that make one raw material. The tree names one such pair (logs, 4: DecomposerTileEntity), and
 * that is the whole default list.
 */
package com.lanvorio.mods;

import java.util.Map;

public final class Mods {
    private Mods() {}

    public static final Map<String, Integer> DECOMPOSER_INGREDIENTS = Map.of("#minecraft:logs", 4);
}
