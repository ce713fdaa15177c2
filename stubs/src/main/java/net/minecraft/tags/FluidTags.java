// Stand-in for Minecraft's FluidTags: the fluid tags this project reads, with their vanilla contents (no data packs are loaded).
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidTags {
    public static final TagKey<Fluid> WATER = TagKey.create(Registries.FLUID, Identifier.withDefaultNamespace("water"));
    private static final Map<TagKey<Fluid>, Set<Fluid>> CONTENTS = Map.of(WATER, Set.of(Fluids.WATER));

    private FluidTags() {}

    public static Set<Fluid> contents(TagKey<Fluid> tag) { return CONTENTS.getOrDefault(tag, Set.of()); }
}
