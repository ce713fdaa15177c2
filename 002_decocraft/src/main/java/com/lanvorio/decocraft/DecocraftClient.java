/*
 * Sets up the client side: model loading, client packets, input handlers, tooltips, render layers
 * and resource reload handling. Common classes such as MusicPlayer, DancePlayer,
 * AnimatedTileEntity, DecocraftBlock and DecoVehicleEntity expose static hook fields, and this
 * file fills them with client sound and particle code, so common code can ask for effects without
 * naming client classes. State tied to one world is cleared by forgetLevel on both disconnect and
 * level change. Caches built from resource packs are cleared by a reload listener instead, so the
 * two kinds of cache have separate lifetimes.
 */
package com.lanvorio.decocraft;

import com.lanvorio.decocraft.client.ClientHandler;
import com.lanvorio.decocraft.client.network.ClientNetworkHandler;
import com.lanvorio.decocraft.client.particles.ParticleEmitterManager;
import com.lanvorio.decocraft.client.particles.SnowstormParticleLoader;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;
import com.lanvorio.decocraft.client.render.animated.DrumSticksLayer;
import com.lanvorio.decocraft.client.render.animated.HeldInstrumentLayer;
import com.lanvorio.decocraft.client.render.animated.ShearsLayer;
import com.lanvorio.decocraft.client.render.mirror.MirrorTextureManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

@Environment(EnvType.CLIENT)
public class DecocraftClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // The bbmodel loading plugin is registered before the other client setup in this method.
        com.lanvorio.decocraft.models.bbmodel.BBModelLoadingPlugin.register();

        ClientNetworkHandler.registerClientPackets();
        ClientHandler.setup();
        com.lanvorio.decocraft.client.ClientEvents.register();
        com.lanvorio.decocraft.client.UnderlayClicks.register();
        com.lanvorio.decocraft.client.BlueprintClicks.register();
        com.lanvorio.decocraft.client.NapControls.register();
        com.lanvorio.decocraft.client.screens.RelatedTooltip.install();
        // Only DecoTooltip.Card data gets a RelatedTooltip; returning null for anything else
        // leaves other tooltip data to other handlers.
        net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback.EVENT.register(c ->
                c instanceof com.lanvorio.decocraft.common.items.DecoTooltip.Card card
                        ? new com.lanvorio.decocraft.client.screens.RelatedTooltip(card)
                        : null);
        // Hook the client-side sound and particle handlers into common code
        com.lanvorio.decocraft.common.music.MusicPlayer.sink = com.lanvorio.decocraft.client.music.NoteSound::play;
        com.lanvorio.decocraft.common.music.DancePlayer.onSpeaker = com.lanvorio.decocraft.client.music.NoteParticles::noteAt;
        // Forwards dance track start and stop to DanceTrack, keyed by the speaker's block position
        // so one track can be stopped later.
        com.lanvorio.decocraft.common.music.DancePlayer.sink =
                new com.lanvorio.decocraft.common.music.DancePlayer.TrackSink() {
                    @Override
                    public void start(net.minecraft.core.BlockPos pos, String file, float volume) {
                        com.lanvorio.decocraft.client.music.DanceTrack.start(pos, file, volume);
                    }
                    @Override
                    public void stop(net.minecraft.core.BlockPos pos) {
                        com.lanvorio.decocraft.client.music.DanceTrack.stop(pos);
                    }
                };
        // These hooks are plain static fields, so each assignment replaces any earlier one; the
        // last writer wins.
        com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity.stateSounds =
                com.lanvorio.decocraft.client.music.StateSounds::want;
        com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity.particleCues =
                com.lanvorio.decocraft.client.particles.WorldParticles::play;
        com.lanvorio.decocraft.common.blocks.DecocraftBlock.ambientSounds =
                com.lanvorio.decocraft.client.music.AmbientSounds::want;
        com.lanvorio.decocraft.common.music.MusicPlayer.onNote = com.lanvorio.decocraft.client.music.NoteParticles::note;
        com.lanvorio.decocraft.common.entities.DecoVehicleEntity.onRepaint =
                com.lanvorio.decocraft.client.particles.WorldParticles::onVehicleRepainted;
        // Per-level client state is dropped on disconnect and on level change.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> forgetLevel());
        // Layers are added only to AvatarRenderer instances; renderers of other living entities
        // get none of the held-item layers.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            if (renderer instanceof AvatarRenderer<?> avatar) {
                helper.register(new HeldInstrumentLayer(avatar));
                helper.register(new DrumSticksLayer(avatar));
                helper.register(new ShearsLayer(avatar));
            }
        });
        // Same cleanup as on disconnect, so moving between dimensions starts the new level with
        // empty per-level state.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> forgetLevel());
        // Registered under decocraft:particle_cache and run synchronously on each client resource
        // reload.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                new net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener() {
            @Override
            public Identifier getFabricId() {
                return Identifier.fromNamespaceAndPath("decocraft", "particle_cache");
            }

            @Override
            public void onResourceManagerReload(ResourceManager manager) {
                // Drop caches built from resource-pack data.
                com.lanvorio.decocraft.client.render.DecoBindings.prepare();
                SnowstormParticleLoader.clearCache();
                // The particle emitters are also cleared in forgetLevel, so they are dropped both
                // on reload and on level change.
                ParticleEmitterManager.clearAll();
                com.lanvorio.decocraft.client.render.chain.ChainConnectionRenderer.clearCache();
                com.lanvorio.decocraft.client.render.animated.AnimatedRenderer.clearSpriteCache();
                com.lanvorio.decocraft.client.render.animated.CompositeRenderer.clearSpriteCache();
                // Shader includes are invalidated so they are rebuilt from the reloaded resources.
                com.lanvorio.decocraft.client.pbr.DecoShaderPatcher.invalidateIncludes();
            }
        });
    }

    /**
     * Client state that is one game's and cannot be shared by two.
     */
    private static void forgetLevel() {
        // Client underlay state is reset here; the server sends the full set again through its
        // join and level-change handlers.
        com.lanvorio.decocraft.client.render.UnderlayAnimations.clear();
        MirrorTextureManager.releaseAll();
        DecoModelBoxes.clearCache();
        com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer.reset();
        ParticleEmitterManager.clearAll();
        com.lanvorio.decocraft.client.music.NoteParticles.clear();
        com.lanvorio.decocraft.client.particles.VehicleParticles.clear();
        com.lanvorio.decocraft.client.particles.WorldParticles.clear();
        com.lanvorio.decocraft.client.particles.BrushPaintColour.clear();
        com.lanvorio.decocraft.client.music.TrackedBlockSounds.clear();
        // MusicPlayer.CARRIED is a shared static collection, emptied so entries from the previous
        // world are not kept.
        com.lanvorio.decocraft.common.music.MusicPlayer.CARRIED.clear();
        com.lanvorio.decocraft.common.underlay.UnderlayManager.resetClient();
        com.lanvorio.decocraft.common.blocks.TablePlay.clear();
    }
}
