/*
 * A loaded Blockbench model: its elements, outliner tree, lookups, animations and display poses.
 * BBModelLoader fills every field; callers may rely on all of them being non-null. Identity
 * equality on purpose: models key caches.
 */
package com.lanvorio.decocraft.models.bbmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BBModel {
    /** Every element in file order: cubes and other types as Element, locators as Locator. */
    public List<BBModelParts.ElementBase> elements = new ArrayList<>();
    public BBModelParts.Resolution resolution = new BBModelParts.Resolution();
    /** Top-level outliner nodes. */
    public List<BBModelParts.OutlinerNode> outliner = new ArrayList<>();
    /** Every outliner group, depth first. */
    public List<BBModelParts.ElementBase> outlinerFlatList = new ArrayList<>();
    /** uuid to element and uuid to group. */
    public Map<UUID, BBModelParts.ElementBase> uuidMap = new HashMap<>();
    /** Locators by name. */
    public Map<String, BBModelParts.Locator> locators = new HashMap<>();
    /** Locators named display_*, by name, in the model's order. */
    public Map<String, BBModelParts.Locator> displaySlots = new LinkedHashMap<>();
    public List<BBModelParts.Animation> animations = new ArrayList<>();
    /** Animations by name, in the model's order (the first is the default). */
    public Map<String, BBModelParts.Animation> animationPerName = new LinkedHashMap<>();
    /** The Blockbench display section by slot name. */
    public Map<String, BBModelParts.DisplaySlot> display = new HashMap<>();
    /** True when the model has more than one texture: a face's texture index names a slot. */
    public boolean textureSlots;
    /** Texture names (without .png) by index. */
    public String[] slotNames = new String[0];
    /** Filled at render time by the particle emitters. */
    public Map<String, BBModelParts.ParticleAnchor> particleAnchors = new ConcurrentHashMap<>();
    /** Set by the caller from the file bytes; 0 means not cacheable. */
    public long sourceHash;
}
