/*
 * Costs of an item made at a decobench. The three colour costs are crafting units of the bench's
 * red, green and blue pools, -1 meaning the item has no colour recipe (the bench then refuses it);
 * the material cost is units of raw material.
 */
package com.lanvorio.decocraft.common.items;

/** An item the decobench can craft, with its colour and material costs per item. */
public interface CraftableItem {
    int getRed();

    int getGreen();

    int getBlue();

    int getMaterial();
}
