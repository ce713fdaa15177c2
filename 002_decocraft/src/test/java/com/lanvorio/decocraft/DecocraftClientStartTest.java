/*
 * Runs against the shared host (HostStart.HOST) and checks what the client start left registered:
 * menu screens, block-entity and entity renderers, the /decocraft subcommands, payload receivers,
 * end-of-main render sections, tick and disconnect listeners, the reload listener and static hook
 * fields. The other tests drive single client paths: underlays synced on join, a client-level
 * block change seen by the particle index, a render pass with extra colour outputs, and GUI item
 * quads switched to a soft render type. Tests that touch the client player or level join the host
 * first and leave it afterwards.
 */
package com.lanvorio.decocraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.client.particles.StaticParticleIndex;
import com.lanvorio.decocraft.client.render.DecoGuiItems;
import com.lanvorio.decocraft.client.render.DecoOutputs;
import com.lanvorio.decocraft.client.render.animated.CompositeRenderer;
import com.lanvorio.decocraft.client.render.animated.DecoBlockRenderTypes;
import com.lanvorio.decocraft.client.render.animated.DecoVehicleRenderer;
import com.lanvorio.decocraft.client.render.animated.RecordPlayerRenderer;
import com.lanvorio.decocraft.client.render.chain.ChainConnectionRenderer;
import com.lanvorio.decocraft.client.render.mirror.MirrorRenderer;
import com.lanvorio.decocraft.client.screens.DecoStorageScreen;
import com.lanvorio.decocraft.client.screens.DecobenchScreen;
import com.lanvorio.decocraft.client.screens.DecomposerScreen;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleEntities;
import com.lanvorio.decocraft.common.ModuleScreenHandlers;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.items.DecoTooltip;
import com.lanvorio.decocraft.common.items.GuideBookItem;
import com.lanvorio.decocraft.common.music.DancePlayer;
import com.lanvorio.decocraft.common.music.MusicPlayer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.network.server.SBlockSound;
import com.lanvorio.decocraft.network.server.SModVersions;
import com.lanvorio.decocraft.network.server.SSyncAllUnderlays;
import com.lanvorio.decocraft.network.server.SSyncUnderlayAdd;
import com.lanvorio.decocraft.network.server.SSyncUnderlayRemove;
import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.fabricmc.loader.impl.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class DecocraftClientStartTest {
    /**
     * One host for the whole test run, shared with the other test classes through HostStart.
     */
    private static final Host HOST = HostStart.HOST;

    @Test
    void theClientStartRegistersScreensRenderersCommandsReceiversPassesTicksTheReloadAndTheHooks() {
        // Joining gives the client a player, and screen() needs that player's inventory.
        HOST.join();
        // The storage data stands for what the server sends with an extended menu: here nine,
        // three and "white".
        assertInstanceOf(DecoStorageScreen.class, screen(ModuleScreenHandlers.DECO_STORAGE, new ModuleScreenHandlers.StorageData(9, 3, "white")));
        assertInstanceOf(DecobenchScreen.class, screen(ModuleScreenHandlers.DECOBENCH, "decobench"));
        assertInstanceOf(DecomposerScreen.class, screen(ModuleScreenHandlers.DECOMPOSER, "decomposer"));
        HOST.leave();

        // The contexts are built empty; each provider is only checked for the type of renderer it
        // makes.
        var be = new BlockEntityRendererProvider.Context();
        // The client handler's AnimatedRenderer comes first; the later CompositeRenderer wins.
        assertInstanceOf(CompositeRenderer.class, BlockEntityRenderers.PROVIDERS.get(ModuleTileEntities.ANIMATED_TE).create(be));
        assertInstanceOf(RecordPlayerRenderer.class, BlockEntityRenderers.PROVIDERS.get(ModuleTileEntities.JUKEBOX_TE).create(be));
        // Six block-entity types are all expected to get MirrorRenderer.
        for (var type : List.of(ModuleTileEntities.MIRROR, ModuleTileEntities.DECOCRAFT, ModuleTileEntities.DECO_STORAGE,
                ModuleTileEntities.DECOBENCH, ModuleTileEntities.DECOMPOSER, ModuleTileEntities.GROWABLE)) {
            assertInstanceOf(MirrorRenderer.class, BlockEntityRenderers.PROVIDERS.get(type).create(be));
        }
        var entity = new EntityRendererProvider.Context();
        // Seat and sleep entities are expected to draw nothing, so they get NoopRenderer.
        assertInstanceOf(NoopRenderer.class, EntityRendererRegistry.PROVIDERS.get(ModuleEntities.SEAT).create(entity));
        assertInstanceOf(NoopRenderer.class, EntityRendererRegistry.PROVIDERS.get(ModuleEntities.SLEEP).create(entity));
        assertInstanceOf(ChainConnectionRenderer.class, EntityRendererRegistry.PROVIDERS.get(ModuleEntities.CHAIN_CONNECTION).create(entity));
        assertInstanceOf(DecoVehicleRenderer.class, EntityRendererRegistry.PROVIDERS.get(ModuleEntities.VEHICLE).create(entity));

        // The registrations merge under /decocraft; the host is a development environment, so the guidebook editor is there.
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        // Invoking the event on a fresh dispatcher replays every client command registration onto
        // it; the registry access is passed as null.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        assertEquals(Set.of("pbr", "mirror_reflection", "mirror_pixels", "mirror_snap", "rider", "guidebook_editor"),
                dispatcher.getRoot().getChild("decocraft").getChildren().stream().map(CommandNode::getName).collect(Collectors.toSet()));

        // Each server payload already has its receiver, so a second one is refused.
        for (CustomPacketPayload.Type<?> type : List.of(SSyncUnderlayAdd.TYPE, SSyncUnderlayRemove.TYPE, SSyncAllUnderlays.TYPE, SBlockSound.TYPE, SModVersions.TYPE)) {
            // Fabric's registerGlobalReceiver returns false when the type already has a receiver,
            // so false for each of the five types shows the client start registered them all.
            assertFalse(secondReceiver(type));
        }

        // A profiler that only records the names pushed to it, so the render listeners' sections
        // can be compared as an ordered list.
        List<String> sections = new ArrayList<>();
        try (var scope = Profiler.use(new ProfilerFiller() {
            public void push(String name) { sections.add(name); }
            public void pop() {}
        })) {
            // The render context gives just a game renderer and a new pose stack.
            LevelRenderEvents.END_MAIN.invoker().onRender(new LevelRenderContext() {
                public GameRenderer gameRenderer() { return Minecraft.getInstance().gameRenderer; }
                public PoseStack poseStack() { return new PoseStack(); }
            });
        }
        // The list is compared in order, so adding, removing or reordering a render listener or
        // its profiler section changes the expected list.
        assertEquals(List.of("decocraft_underlays", "decocraft_mirror_panes", "decocraft_placement_preview", "decocraft_chain_preview",
                "decocraft_static_particles", "decocraft_chains", "decocraft_rider_arms", "decocraft_seat_preview"), sections);
        // ours() keeps this mod's listener classes in registration order, so this pins which
        // classes listen at the end of each client tick and in what order.
        assertEquals(List.of("ClientEvents", "UnderlayClicks", "BlueprintClicks", "NapControls"), ours(ClientTickEvents.END_CLIENT_TICK.listeners().stream()));
        assertEquals(List.of("StaticParticleIndex", "ClientEvents", "DecocraftClient"), ours(ClientPlayConnectionEvents.DISCONNECT.listeners().stream()));

        // A resource reload runs the client's listener, which drops the chain caches among others.
        int generation = ChainConnectionRenderer.getCacheGeneration();
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).reload(Minecraft.getInstance().getResourceManager());
        // One reload must raise the chain cache generation by exactly one.
        assertEquals(generation + 1, ChainConnectionRenderer.getCacheGeneration());

        // l.getClass() throws on a null element, so all eight hook fields must be set for this to
        // pass, and distinct() folds them into the one class that set them.
        assertEquals(List.of("DecocraftClient"), ours(Stream.of(MusicPlayer.sink, MusicPlayer.onNote, DancePlayer.onSpeaker, DancePlayer.sink,
                AnimatedTileEntity.stateSounds, AnimatedTileEntity.particleCues, DecocraftBlock.ambientSounds, DecoVehicleEntity.onRepaint)));
        assertEquals(List.of("RelatedTooltip"), ours(Stream.of(DecoTooltip.control, DecoTooltip.creative, DecoTooltip.icon, DecoTooltip.hints)));
        assertEquals(List.of("ClientEvents"), ours(Stream.of(GuideBookItem.clientScreenOpener)));
    }

    /**
     * The no-op handler never runs; only the returned boolean matters.
     */
    private static <T extends CustomPacketPayload> boolean secondReceiver(CustomPacketPayload.Type<T> type) {
        return ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) -> {});
    }

    /** The screen the client opens for a menu of this type, made with the data the server sends. */
    @SuppressWarnings("unchecked")
    private static Object screen(MenuType<?> type, Object data) {
        // The sync id is 0, and the unchecked cast lets any data object through, so data of the
        // wrong type fails only when the menu type uses it.
        Inventory inventory = Minecraft.getInstance().player.getInventory();
        return MenuScreens.create(type, ((ExtendedMenuType<?, Object>) type).create(0, inventory, data), inventory, Component.empty());
    }

    /** The classes of this mod that wrote each listener or hook (a lambda's or anonymous class's host), in order, once each. */
    private static List<String> ours(Stream<?> listeners) {
        // Names are cut between the dot before the first '$' and that '$'. For a lambda made in
        // com.lanvorio.decocraft.client.ClientEvents, the class name is ClientEvents$$Lambda
        // followed by a suffix, so this keeps "ClientEvents". Each name kept must contain a '$'.
        return listeners.map(l -> l.getClass().getName()).filter(n -> n.startsWith("com.lanvorio.decocraft."))
                .map(n -> n.substring(n.lastIndexOf('.', n.indexOf('$')) + 1, n.indexOf('$'))).distinct().toList();
    }

    @Test
    void theUnderlaysOfTheLevelAPlayerJoinsReachTheClient() {
        // The underlay is written on the server before the join, so only the join's sync can bring
        // it to the client.
        ServerLevel level = HOST.server.overworld();
        BlockPos pos = new BlockPos(9001, 64, 0);
        UnderlayManager.get(level).setUnderlay(pos, new UnderlayData("rug", "rug_red", Direction.NORTH));
        HOST.join();
        // The client level's own UnderlayManager must hold it after the join.
        assertEquals("rug_red", UnderlayManager.get(Minecraft.getInstance().level).getUnderlay(pos).getMaterialId());
        HOST.leave();
        // Removed after leaving so later joins in the run do not receive it.
        UnderlayManager.get(level).removeUnderlay(pos);
    }

    @Test
    void aBlockChangeOnTheClientLevelReachesTheBlockHooks() {
        HOST.join();
        ClientLevel level = Minecraft.getInstance().level;
        BlockPos pos = new BlockPos(9002, 64, 0);
        // UPDATE_ALL makes the change go through the client level's block hooks, which are
        // expected to add the bench's position to the particle index.
        level.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("pl_bench").defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(StaticParticleIndex.positions().contains(pos));
        // Replacing the bench with air must remove the position again.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        assertFalse(StaticParticleIndex.positions().contains(pos));
        HOST.leave();
    }

    @Test
    void aNewRenderPassGetsTheExtraOutputsAndOurPipelinesDrawWithTheSharedBindings() {
        GpuDevice device = RenderSystem.getDevice();
        // A 16 by 16 RGBA8 texture with one mip level and one layer, used as the pass's single
        // colour target.
        var color = device.createTextureView(device.createTexture("color", 0, GpuFormat.RGBA8_UNORM, 16, 16, 1, 1));
        RenderPass pass = device.createCommandEncoder().createRenderPass(() -> "test", color, Optional.empty());
        // The pass is expected to carry DecoOutputs.EXTRA colour attachments beyond the one passed
        // in.
        assertEquals(1 + DecoOutputs.EXTRA, pass.descriptor().colorAttachments().size());
        pass.setPipeline(DecoBlockRenderTypes.ITEM_SOFT_CUTOUT_PIPELINE);
        // Six indices and one instance, so the draw goes through with this mod's pipeline set.
        pass.drawIndexed(6, 1, 0, 0, 0);
        assertNotNull(pass.binding("DecoPbrSettings"));
    }

    @Test
    void aGuiItemRenderDrawsBlockItemSheetQuadsWithTheSoftTypes() {
        // A cutout material on the cutout block-item sheet; adding it to DecoGuiItems marks it for
        // the soft GUI path.
        BakedQuad.MaterialInfo cutout = new BakedQuad.MaterialInfo(null, ChunkSectionLayer.CUTOUT, Sheets.cutoutBlockItemSheet(), -1, true, 0);
        DecoGuiItems.add(cutout);
        List<BakedQuad> quads = List.of(new BakedQuad(new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f(), 0, 0, 0, 0, Direction.UP, cutout));
        List<Object> types = new ArrayList<>();
        // The buffer source only records the render type asked for, so the list shows one type per
        // render call.
        ItemRenderer.renderItem(ItemDisplayContext.GUI, new PoseStack(), type -> { types.add(type); return null; }, 0, 0, new int[0], quads);
        ItemRenderer.renderItem(ItemDisplayContext.GROUND, new PoseStack(), type -> { types.add(type); return null; }, 0, 0, new int[0], quads);
        // GUI rendering asks for the soft cutout type, while ground rendering keeps the sheet's
        // own type.
        assertEquals(List.of(DecoBlockRenderTypes.ITEM_SOFT_CUTOUT, Sheets.cutoutBlockItemSheet()), types);
        // Cleared so the registered material does not change item rendering in later tests.
        DecoGuiItems.clear();
    }
}
