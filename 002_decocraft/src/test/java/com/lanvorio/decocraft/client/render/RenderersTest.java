/*
 * Drives each decoration renderer the way a frame does, for animated blocks, mirrors, vehicles,
 * riders and chains, and checks the render state it extracts. Every test joins the hosted client
 * first, with the camera at EYE and a wide frustum, and leaves afterwards. The two drawn helpers
 * extract a state and submit it to COLLECTOR, which builds each piece of custom geometry into a
 * buffer and adds its vertex count to a shared static counter. frame fires the level render events
 * in frame order, so that drawing done from those hooks (chains, underlays, placement ghosts,
 * mirror capture) runs as well.
 */
package com.lanvorio.decocraft.client.render;

import static com.lanvorio.decocraft.HostStart.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.ChainEntityRegistry;
import com.lanvorio.decocraft.client.render.animated.AnimatedRenderer;
import com.lanvorio.decocraft.client.render.animated.DecoVehicleRenderer;
import com.lanvorio.decocraft.client.render.mirror.MirrorRenderer;
import com.lanvorio.decocraft.client.render.mirror.MirrorTextureManager;
import com.lanvorio.decocraft.client.render.vehicle.VehicleRiderState;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleEntities;
import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;


import java.util.Map;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;


import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Renderers at x 8660..8700, y 100, z 0; the camera stands at x 8680. */
class RenderersTest {
    /**
     * The eye is 2 blocks above and 3 blocks in front of the y 100, z 0 row. The farthest
     * renderer, at x 8660, is 20 blocks away along x.
     */
    private static final Vec3 EYE = new Vec3(8680, 102, 3);
    private final Minecraft mc = Minecraft.getInstance();

    /**
     * Runs before each test, so the camera and frustum are reset after whatever the previous test
     * did to them.
     */
    @BeforeEach
    void join() {
        HOST.join();
        mc.gameRenderer.mainCamera().setPos(EYE);
        // An identity view with an orthographic box of ±64 on each axis, centred on the eye by
        // prepare, so everything within 64 blocks counts as visible and no renderer here is
        // culled.
        Frustum frustum = new Frustum(new Matrix4f(), new Matrix4f().ortho(-64, 64, -64, 64, -64, 64));
        frustum.prepare(EYE.x, EYE.y, EYE.z);
        mc.gameRenderer.mainCamera().setCullFrustum(frustum);
    }

    @AfterEach
    void leave() {
        // Leaves the world after each test. The tests still remove their own blocks and entities
        // because they share one level.
        HOST.leave();
    }

    @Test
    void anAnimatedBlockIsExtractedFromItsBlockEntityAndDrawn() {
        BlockPos pos = new BlockPos(8660, 100, 0);
        // Flag 3 updates neighbours and notifies clients, so a block entity is created and can be
        // read back on the next line.
        mc.level.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("kinds_speaker").defaultBlockState(), 3);
        AnimatedTileEntity te = (AnimatedTileEntity) mc.level.getBlockEntity(pos);
        // The generic drawn returns the renderer's own state type, so the cast to
        // AnimatedRenderState is checked at the assignment.
        AnimatedRenderer.AnimatedRenderState state = drawn(te);
        assertTrue(state.isValid);
        assertSame(te.getModel(), state.model);
        assertEquals(pos, state.blockPos);
        mc.level.removeBlock(pos, false);
    }

    @Test
    void aMirrorIsExtractedFromItsBlockAndDrawn() {
        BlockPos pos = new BlockPos(8665, 100, 0);
        mc.level.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("kinds_mirror").defaultBlockState(), 3);
        MirrorRenderer.MirrorRenderState state = drawn(mc.level.getBlockEntity(pos));
        assertSame(ModuleBlocks.MAT_TO_BB_MODEL.get("kinds_mirror"), state.model);
        assertTrue(state.model.elements.stream().anyMatch(e -> "mirror_pane".equals(e.name)));
        mc.level.removeBlock(pos, false);
    }

    @Test
    void aVehicleIsExtractedFromItsEntityAndDrawn() {
        DecoVehicleEntity cart = new DecoVehicleEntity(mc.level, "vehicle_cart");
        cart.setPos(8670.5, 100, 0.5);
        mc.level.addFreshEntity(cart);
        // vertices is static and is never reset, so a successful draw is shown by the count rising
        // above its value before this draw.
        int before = vertices;
        DecoVehicleRenderer.State state = drawn(cart);
        assertSame(cart.model(), state.model);
        assertTrue(vertices > before);
        // The cart is rendered with the packed light built from 0 and 15.
        assertEquals(net.minecraft.util.LightCoordsUtil.pack(0, 15), state.lightCoords, "drawn in the light where it stands");
        mc.level.removeEntity(cart);
    }

    @Test
    void aPlayerRidingAVehicleIsExtractedByThePlayerRendererWithOurLayersAndTheVehiclesTilt() {
        DecoVehicleEntity cart = new DecoVehicleEntity(mc.level, "vehicle_cart");
        cart.setPos(8672.5, 100, 0.5);
        mc.level.addFreshEntity(cart);
        // Riding must start before the renderer is looked up and the state extracted, so the state
        // is built as a rider's state.
        mc.player.startRiding(cart);
        var renderer = (net.minecraft.client.renderer.entity.LivingEntityRenderer<?, ?, ?>) mc.getEntityRenderDispatcher().getRenderer(mc.player);
        // The player renderer is expected to carry three layers, which the message names.
        assertEquals(3, renderer.layers().size(), "held instrument, drum sticks, shears");
        assertTrue(drawn(mc.player) instanceof VehicleRiderState rider && rider.decocraft$tilt() != null);
        mc.player.stopRiding();
        mc.level.removeEntity(cart);
    }

    @Test
    void aChainDrawsInTheLevelPassAfterItsEntityRendererExtractsIt() {
        ChainConnectionEntity chain = new ChainConnectionEntity(ModuleEntities.CHAIN_CONNECTION, mc.level);
        chain.setConnection(new Vec3(8675, 102, 0), new Vec3(8679, 102, 0), "world_chain");
        mc.level.addEntity(chain);
        // Adding the entity must register the chain in ChainEntityRegistry, which the level pass
        // draws from.
        assertTrue(ChainEntityRegistry.all().contains(chain));
        EntityRenderState state = drawn(chain);
        assertEquals(chain.getId(), state.id);
        // The chain itself is drawn during the level pass, so a frame is run after its renderer
        // has extracted it.
        frame();
        mc.level.removeEntity(chain);
        // The client unload event is fired by hand after the entity is removed.
        ClientEntityEvents.ENTITY_UNLOAD.invoker().onUnload(chain, mc.level);
    }

    @Test
    void anUnderlaySentOnJoinAndAPlacementPreviewDrawInTheLevelPass() {
        ServerLevel server = HOST.server.overworld();
        BlockPos rug = new BlockPos(8685, 100, 0);
        UnderlayManager.get(server).setUnderlay(rug, new UnderlayData("kinds_rug", "kinds_rug", Direction.NORTH));
        // Leaving and joining again makes the client receive the underlay set on the server in the
        // join data, instead of having it put there directly.
        HOST.leave();
        HOST.join();
        assertEquals("kinds_rug", UnderlayManager.get(mc.level).getUnderlay(rug).getMaterialId());

        BlockPos floor = new BlockPos(8690, 99, 0);
        mc.level.setBlock(floor, ModuleBlocks.DECOBLOCKS.get("chair").defaultBlockState(), 3);
        // an animated decoration's ghost, then a plain block's, drawn from its baked block state model
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModuleBlocks.DECOBLOCKS.get("kinds_speaker").asItem()));
        // The hit point is the centre of the chair block raised 0.5, which is the middle of its
        // top face, as a player aiming at it would give.
        mc.hitResult = new BlockHitResult(Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false);
        // One frame with the speaker held draws the animated ghost, and the next with the chair
        // held draws the plain block ghost.
        frame();
        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModuleBlocks.DECOBLOCKS.get("chair").asItem()));
        frame();
        // The hit result is cleared before the block is removed, so later frames do not draw a
        // preview against a block that is gone.
        mc.hitResult = null;
        mc.level.removeBlock(floor, false);
        UnderlayManager.get(server).removeUnderlay(rug);
    }

    @Test
    void aMirrorRugLaidByAPlayerIsReflectedInTheLevelPass() {
        ServerLevel server = HOST.server.overworld();
        BlockPos rug = new BlockPos(8695, 100, 4);
        // The stool is set on the server below the rug position so the rug can be laid on its top
        // face.
        server.setBlock(rug.below(), ModuleBlocks.DECOBLOCKS.get("world_stool").defaultBlockState(), 3);
        HOST.player.setPos(Vec3.atBottomCenterOf(rug));
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModuleBlocks.DECOBLOCKS.get("kinds_mirror_rug").asItem()));
        // Using the item as the hosted player, aimed at the stool's top face, lays the rug the way
        // a player would, which is the path the test is meant to cover.
        HOST.player.getMainHandItem().getItem().useOn(new UseOnContext(HOST.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(rug.below()), Direction.UP, rug.below(), false)));
        // The camera is moved to the player so the rug is seen from where it was laid.
        mc.gameRenderer.mainCamera().setup(mc.player, false);
        boolean on = Config.mirrorReflectionEnabled;
        // The previous setting is saved and restored after the frame, so other tests see the value
        // they had before.
        Config.mirrorReflectionEnabled = true; // as a new user has it (ConfigTest leaves it off)
        frame();
        Config.mirrorReflectionEnabled = on;
        assertTrue(MirrorTextureManager.get(rug).targetWritten, "its pane was captured");
        // The underlay is removed on both server and client, and the pane's capture texture is
        // released so the next test starts without it.
        UnderlayManager.get(server).removeUnderlay(rug);
        UnderlayManager.get(mc.level).removeUnderlay(rug);
        MirrorTextureManager.release(rug);
    }

    /** The block entity's renderer as the game takes it: extract, then submit to the frame's collector. */
    @SuppressWarnings("unchecked")
    private <S extends BlockEntityRenderState> S drawn(BlockEntity be) {
        // The renderer is taken from the dispatcher, as the game does, so this checks the mod's
        // registration as well as the renderer.
        BlockEntityRenderer<BlockEntity, S> renderer = mc.getBlockEntityRenderDispatcher().getRenderer(be);
        S state = renderer.createRenderState();
        // Extraction uses a partial tick of 0 and the test's eye as the camera position.
        renderer.extractRenderState(be, state, 0, EYE, null);
        renderer.submit(state, new PoseStack(), COLLECTOR, new CameraRenderState());
        return state;
    }

    @SuppressWarnings("unchecked")
    private <E extends Entity, S extends EntityRenderState> S drawn(E entity) {
        // For entities, createRenderState both creates and fills the state, so no separate extract
        // call is made.
        EntityRenderer<E, S> renderer = (EntityRenderer<E, S>) mc.getEntityRenderDispatcher().getRenderer(entity);
        S state = renderer.createRenderState(entity, 0);
        renderer.submit(state, new PoseStack(), COLLECTOR, new CameraRenderState());
        return state;
    }

    /** Vertices the collector's custom geometry has built. */
    private static int vertices;

    /** The frame's collector: each custom geometry is run into a buffer, as the frame's features do. */
    private static final SubmitNodeCollector COLLECTOR = new SubmitNodeCollector() {
        // Builds each submitted piece of geometry straight away into a fresh buffer in the type's
        // topology and vertex format, with an initial capacity of 4096 bytes.
        @Override
        public void submitCustomGeometry(PoseStack poseStack, RenderType type, CustomGeometryRenderer renderer) {
            BufferBuilder buffer = new BufferBuilder(new ByteBufferBuilder(4096), type.primitiveTopology(), type.format());
            renderer.render(poseStack.last(), buffer);
            MeshData mesh = buffer.build();
            // build gives null when the renderer wrote no vertices, so only geometry that produced
            // vertices adds to the count.
            if (mesh != null) vertices += mesh.drawState().vertexCount();
        }

        // Any ordered submission is sent to this same collector, so its geometry is built and
        // counted as well.
        @Override
        public SubmitNodeCollector order(int order) {
            return this;
        }
    };

    /** One level frame's passes after the solid features, after the translucent ones and at the end of the main pass. */
    private void frame() {
        // The context supplies only the game renderer and a new pose stack each time it is asked.
        LevelRenderContext context = new LevelRenderContext() {
            @Override public GameRenderer gameRenderer() { return mc.gameRenderer; }
            @Override public PoseStack poseStack() { return new PoseStack(); }
        };
        // The events are fired in a frame's order: start of the main pass, after solid features,
        // after translucent features, end of the main pass.
        LevelRenderEvents.START_MAIN.invoker().onRender(context);
        LevelRenderEvents.AFTER_SOLID_FEATURES.invoker().onRender(context);
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.invoker().onRender(context);
        LevelRenderEvents.END_MAIN.invoker().onRender(context);
    }
}
