/*
 * Connects the mod's client side to Fabric through one register() call. It loads the config, gives
 * entities and block entities their renderers, registers the commands, and adds world-render
 * passes and tick callbacks. Render passes hook END_MAIN, AFTER_SOLID_FEATURES and
 * AFTER_TRANSLUCENT_FEATURES, and most of them run inside a named profiler section through
 * profiled. Each level tick advances particles, underlay animations, PBR settings, PBR lights and
 * model boxes, while each client tick advances the material atlas. Config.load runs before any of
 * this registration.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.command.DecoPbrCommand;
import com.lanvorio.decocraft.client.command.GuidebookEditorCommand;
import com.lanvorio.decocraft.client.command.MirrorReflectionCommand;
import com.lanvorio.decocraft.client.command.VehicleRiderCommand;
import com.lanvorio.decocraft.client.gui.PageDocument;
import com.lanvorio.decocraft.client.music.NoteParticles;
import com.lanvorio.decocraft.client.particles.ParticleEmitterManager;
import com.lanvorio.decocraft.client.particles.StaticParticleIndex;
import com.lanvorio.decocraft.client.particles.VehicleParticles;
import com.lanvorio.decocraft.client.particles.WorldParticles;
import com.lanvorio.decocraft.client.pbr.DecoMaterialAtlas;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;
import com.lanvorio.decocraft.client.pbr.DecoPbrLights;
import com.lanvorio.decocraft.client.pbr.DecoPbrSettings;
import com.lanvorio.decocraft.client.render.DecoPlacementRenderer;
import com.lanvorio.decocraft.client.render.StaticParticleRenderer;
import com.lanvorio.decocraft.client.render.UnderlayAnimations;
import com.lanvorio.decocraft.client.render.UnderlayWorldRenderer;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;
import com.lanvorio.decocraft.client.render.animated.CompositeRenderer;
import com.lanvorio.decocraft.client.render.animated.DecoVehicleRenderer;
import com.lanvorio.decocraft.client.render.animated.RecordPlayerRenderer;
import com.lanvorio.decocraft.client.render.chain.ChainConnectionRenderer;
import com.lanvorio.decocraft.client.render.chain.ChainGpuRenderer;
import com.lanvorio.decocraft.client.render.chain.ChainPreviewRenderer;
import com.lanvorio.decocraft.client.render.mirror.MirrorRenderHooks;
import com.lanvorio.decocraft.client.render.mirror.MirrorRenderer;
import com.lanvorio.decocraft.client.render.vehicle.FirstPersonArmsRenderer;
import com.lanvorio.decocraft.client.render.vehicle.SeatPreviewRenderer;
import com.lanvorio.decocraft.client.screens.GuidebookScreen;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleEntities;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.DecoBedBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.items.ChainItem;
import com.lanvorio.decocraft.common.items.GuideBookItem;
import com.lanvorio.decocraft.models.bbmodel.BBModel;

import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

@Environment(EnvType.CLIENT)
public class ClientEvents {
    public static void register() {
        Config.load();

        // Seat and sleep entities get a NoopRenderer, so they are never drawn; only chain
        // connections and vehicles get renderers that produce visuals.
        EntityRendererRegistry.register(ModuleEntities.SEAT, NoopRenderer::new);
        EntityRendererRegistry.register(ModuleEntities.SLEEP, NoopRenderer::new);
        EntityRendererRegistry.register(ModuleEntities.CHAIN_CONNECTION, ChainConnectionRenderer::new);

        EntityRendererRegistry.register(ModuleEntities.VEHICLE, DecoVehicleRenderer::new);

        // Each optional block-entity type is null-checked, so a null type is skipped instead of
        // being passed to BlockEntityRenderers.register.
        if (ModuleTileEntities.ANIMATED_TE != null) {
            BlockEntityRenderers.register(ModuleTileEntities.ANIMATED_TE, CompositeRenderer::new);
        }

        if (ModuleTileEntities.JUKEBOX_TE != null) {
            BlockEntityRenderers.register(ModuleTileEntities.JUKEBOX_TE, RecordPlayerRenderer::new);
        }
        if (ModuleTileEntities.MIRROR != null) {
            BlockEntityRenderers.register(ModuleTileEntities.MIRROR, MirrorRenderer::new);
        }
        // These five types share MirrorRenderer with MIRROR; the array may hold nulls because the
        // loop below skips them.
        BlockEntityType<?>[] mirroredTypes = {
                ModuleTileEntities.DECOCRAFT,
                ModuleTileEntities.DECO_STORAGE,
                ModuleTileEntities.DECOBENCH,
                ModuleTileEntities.DECOMPOSER,
                ModuleTileEntities.GROWABLE,
        };
        for (var beType : mirroredTypes) {
            if (beType != null) {
                BlockEntityRenderers.register(beType, MirrorRenderer::new);
            }
        }
        MirrorRenderHooks.register();
        MirrorReflectionCommand.register();
        DecoPbrCommand.register();
        // The guidebook editor commands are only registered when the editor is enabled.
        if (PageDocument.editorEnabled()) {
            GuidebookEditorCommand.register();
        }
        VehicleRiderCommand.register();
        // Stores GuidebookScreen::open in a static field of the common GuideBookItem class, so the
        // screen is reached through that field.
        GuideBookItem.clientScreenOpener = GuidebookScreen::open;

        // World-space passes drawn at the end of the main level render pass, each in its own profiler section.
        LevelRenderEvents.END_MAIN.register(ctx -> profiled("decocraft_underlays",
                () -> UnderlayWorldRenderer.renderUnderlays(ctx)));
        // END_MAIN listeners run in the order they are registered, so underlays come first, then
        // mirror panes, previews, static particles, chains, rider arms and the seat preview;
        // drawQueuedPanes takes no context and is passed straight in as the Runnable.
        LevelRenderEvents.END_MAIN.register(ctx -> profiled("decocraft_mirror_panes",
                MirrorRenderer::drawQueuedPanes));
        LevelRenderEvents.END_MAIN.register(ctx -> profiled("decocraft_placement_preview",
                () -> DecoPlacementRenderer.renderPlacementPreview(ctx)));
        LevelRenderEvents.END_MAIN.register(ctx -> profiled("decocraft_chain_preview",
                () -> ChainPreviewRenderer.renderChainPreview(ctx)));
        LevelRenderEvents.END_MAIN.register(ctx -> profiled("decocraft_static_particles",
                () -> StaticParticleRenderer.renderStaticParticles(ctx)));
        LevelRenderEvents.END_MAIN.register(ctx -> profiled("decocraft_chains",
                () -> ChainGpuRenderer.renderAllChains(ctx)));
        // First-person arms while riding a vehicle.
        LevelRenderEvents.END_MAIN.register(ctx -> profiled("decocraft_rider_arms",
                () -> FirstPersonArmsRenderer.render(ctx)));
        // Seat preview.
        LevelRenderEvents.END_MAIN.register(ctx -> profiled("decocraft_seat_preview",
                () -> SeatPreviewRenderer.render(ctx)));
        // Mirror frames of underlays are submitted after the solid geometry.
        LevelRenderEvents.AFTER_SOLID_FEATURES.register(ctx -> profiled("decocraft_underlay_frames",
                () -> UnderlayWorldRenderer.submitMirrorFrames(ctx)));
        // Solid animated-block geometry.
        LevelRenderEvents.AFTER_SOLID_FEATURES.register(AnimatedGpuRenderer::drawSolid);
        // Translucent animated-block layers.
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.register(ctx -> AnimatedGpuRenderer.drawTranslucentLayers());
        // Translucent animated geometry is split into two calls: the layers after translucent
        // features, then drawTranslucent as the last END_MAIN listener, after every END_MAIN pass
        // above.
        LevelRenderEvents.END_MAIN.register(AnimatedGpuRenderer::drawTranslucent);

        ChainEntityRegistry.register();
        StaticParticleIndex.register();

        // On disconnect, clear any pending chain selection of the local player.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // The player can already be null when the disconnect fires; pending chain selections
            // are keyed by the player's UUID, so they can only be cleared while it is still known.
            if (client.player != null) {
                ChainItem.clearClientPendingForPlayer(client.player.getUUID());
            }
        });

        // Runs once per level tick in this fixed order; the level is passed only to the ticks that
        // take it.
        ClientTickEvents.END_LEVEL_TICK.register(level -> {
            // Tick particle emitters
            ParticleEmitterManager.tickAllEmitters();
            ParticleEmitterManager.tickEntityEmitters();
            NoteParticles.tick();
            VehicleParticles.tick(level);
            WorldParticles.tick();
            UnderlayAnimations.tick(level);
            DecoPbrSettings.tick(level);
            DecoPbrLights.tick(level);
            DecoModelBoxes.tick(level);
        });

        // Advance the material atlas once per client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> DecoMaterialAtlas.tick());

        // Both helpers run last, after every event and renderer above has been registered.
        setupRenderLayers();
        registerBBModels();
    }

    private static void setupRenderLayers() {
    }

    /**
     * Goes through every DECOBLOCKS entry. Only a DecocraftBlock or DecoBedBlock with a non-null
     * model is passed on; other block classes and blocks without a model are skipped, and
     * DecocraftBlock is tested first.
     */
    private static void registerBBModels() {
        for (Map.Entry<String, Block> entry : ModuleBlocks.DECOBLOCKS.entrySet()) {
            String materialName = entry.getKey();
            Block block = entry.getValue();

            if (block instanceof DecocraftBlock decoBlock) {
                if (decoBlock.model != null) {
                    registerBBModelForBlock(materialName, decoBlock.model, decoBlock.meta);
                }
            } else if (block instanceof DecoBedBlock bedBlock) {
                if (bedBlock.model != null) {
                    registerBBModelForBlock(materialName, bedBlock.model, bedBlock.meta);
                }
            }
        }
    }

    private static void registerBBModelForBlock(String materialName, BBModel model, JsonContainer.Entry meta) {
        // A scale of zero counts as unset and becomes 1, so 0 gives 1 while 2.5 stays 2.5; meta
        // must be non-null here.
        float scale = meta.scale != 0 ? meta.scale : 1;
    }

    /**
     * Runs {@code body} inside a named profiler section.
     */
    private static void profiled(final String section, final Runnable body) {
        final ProfilerFiller profiler = Profiler.get();
        profiler.push(section);
        // pop sits in finally so the section closes even when body throws, which keeps push and
        // pop balanced.
        try {
            body.run();
        } finally {
            profiler.pop();
        }
    }
}
