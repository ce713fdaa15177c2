/*
 * Adds a repository source at the start of reload, once per PackRepository instance. Each time the
 * repository asks its sources for packs, the source supplies one Decocraft pack. Every open of
 * that pack builds a new DynamicDecocraftPack for its resources.
 */
package com.lanvorio.decocraft.mixin;

import com.lanvorio.decocraft.resources.DynamicDecocraftPack;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.world.flag.FeatureFlagSet;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects {@link DynamicDecocraftPack} into the resource pack repository.
 *
 * Targets {@code PackRepository.reload()} and registers our source once. The final
 * {@code sources} field is exposed {@code @Mutable}; we try to append in place and,
 * if the set is immutable, replace it with a mutable copy that keeps every existing source.
 */
@Mixin(PackRepository.class)
public class PackRepositoryMixin {

    @Shadow @Final @Mutable
    private Set<RepositorySource> sources;

    /**
     * A per-instance flag, so a repository gets the source on its first reload only. Later reloads
     * keep the source already in place instead of adding duplicates.
     */
    @Unique
    private boolean decocraft$registered = false;

    @Inject(method = "reload", at = @At("HEAD"))
    private void decocraft$addDynamicPack(CallbackInfo ci) {
        if (decocraft$registered) return;
        decocraft$registered = true;

        // The lambda runs whenever the repository gathers packs from its sources, not only once
        // here.
        final RepositorySource ours = consumer -> {
            // A temporary pack is created only to read its location info.
            PackLocationInfo info = new DynamicDecocraftPack().location();
            // Each open call builds a fresh DynamicDecocraftPack.
            Pack.ResourcesSupplier supplier = new Pack.ResourcesSupplier() {
                @Override public PackResources openPrimary(PackLocationInfo i) { return new DynamicDecocraftPack(); }
                @Override public PackResources openFull(PackLocationInfo i, Pack.Metadata m) { return new DynamicDecocraftPack(); }
            };
            // Marked compatible with no feature flags and an empty list, so the pack needs no
            // special game features.
            Pack.Metadata metadata = new Pack.Metadata(
                    Component.literal("Decocraft dynamic assets"),
                    PackCompatibility.COMPATIBLE,
                    FeatureFlagSet.of(),
                    List.of());
            // Required, with its default position at the bottom and no fixed position: the pack
            // always stays enabled and sits under other packs, which can override its assets.
            PackSelectionConfig selection = new PackSelectionConfig(true, Pack.Position.BOTTOM, false);
            Pack built = new Pack(info, supplier, metadata, selection);
            consumer.accept(built);
        };

        // The field may be immutable — in-place add then throws UnsupportedOperationException.
        // So: try the in-place add on the live collection; if it refuses, replace the field
        // with a mutable set carrying all existing sources plus ours.
        try {
            this.sources.add(ours);
        } catch (UnsupportedOperationException e) {
            // A LinkedHashSet keeps the existing sources in their order and puts ours last.
            Set<RepositorySource> grown = new LinkedHashSet<>(this.sources);
            grown.add(ours);
            // Assigning the final field is possible only because it is shadowed as @Mutable.
            this.sources = grown;
        }
    }
}
