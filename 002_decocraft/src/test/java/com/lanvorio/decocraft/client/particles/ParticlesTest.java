/*
 * Tests Snowstorm particle effects and the places Decocraft spawns them on the client. These are
 * the shipped note effect's timing, notes from played instruments, emitters on placed blocks tied
 * to chunk load and unload, cart puffs, animated-block cues, brush recolour bursts, the GPU
 * particle switch and break particles from multi-cell blocks. join puts the camera at EYE with an
 * orthographic frustum, registers a small hand-built particle atlas, and turns GPU particles off.
 * leave turns them on if they are off. Most render checks go through drawn, which counts the
 * vertices a render call writes; one quad is 4 vertices.
 */
package com.lanvorio.decocraft.client.particles;

import static com.lanvorio.decocraft.HostStart.HOST;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.common.music.MusicPlayer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Particles at x 8600..8650, y 100, z 0; the camera stands at x 8620. */
class ParticlesTest {
    /**
     * The particle atlas location; join registers a hand-built atlas here, and leave releases it.
     */
    private static final Identifier PARTICLES = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/particles.png");
    /**
     * One block above y 100 at x 8620, the middle of the 8600..8650 test spots.
     */
    private static final Vec3 EYE = new Vec3(8620, 101, 0);
    private final Minecraft mc = Minecraft.getInstance();

    /** The client joined and looking over the test spot, with the particle atlas stitched as the game has it, GPU particles off. */
    @BeforeEach
    void join() {
        HOST.join();
        mc.gameRenderer.mainCamera().setPos(EYE);
        // An identity view with an orthographic box reaching 64 blocks out on each axis, prepared
        // at EYE, so every spot, at most 20 blocks away, is inside the view.
        Frustum frustum = new Frustum(new Matrix4f(), new Matrix4f().ortho(-64, 64, -64, 64, -64, 64));
        frustum.prepare(EYE.x, EYE.y, EYE.z);
        mc.gameRenderer.mainCamera().setCullFrustum(frustum);
        TextureAtlas atlas = new TextureAtlas(PARTICLES);
        Identifier note = Identifier.fromNamespaceAndPath("minecraft", "particle/note");
        Identifier brush = Identifier.fromNamespaceAndPath("decocraft", "particle/decobrush");
        // A 64×64 atlas holding two 8×8 sprites: the note at (0, 0) and decobrush at (8, 0).
        atlas.upload(new SpriteLoader.Preparations(64, 64, Map.of(note,
                new TextureAtlasSprite(PARTICLES, new SpriteContents(note, new FrameSize(8, 8), null), 64, 64, 0, 0, 0) {},
                brush, new TextureAtlasSprite(PARTICLES, new SpriteContents(brush, new FrameSize(8, 8), null), 64, 64, 8, 0, 0) {})));
        mc.getTextureManager().register(PARTICLES, atlas);
        // The command toggles the setting, so it runs only when GPU particles are on, and every
        // test starts with them off.
        if (DecoGpuParticles.enabled) type("decocraft pbr gpuparticles");
    }

    @AfterEach
    void leave() {
        // Toggles them back on if a test left them off, so after every test the setting is on.
        if (!DecoGpuParticles.enabled) type("decocraft pbr gpuparticles");
        mc.getTextureManager().release(PARTICLES);
        HOST.leave();
    }

    @Test
    void theShippedNoteRisesForItsLifetimeAndABurstFiresItAgain() {
        // An unknown effect name loads as null.
        assertNull(SnowstormParticleLoader.loadParticle(mc.getResourceManager(), "no_such_particle"));
        SnowstormEmitter emitter = new SnowstormEmitter(SnowstormParticleLoader.loadParticle(mc.getResourceManager(), "note"));
        Vec3 at = new Vec3(8600.5, 100, 0.5);
        // Each tick advances 0.05 s, one game tick.
        emitter.tick(0.05f, at);
        // one particle at once, flying up at one block a second
        assertEquals(1, emitter.getActiveParticles().size());
        ParticleInstance note = emitter.getActiveParticles().getFirst();
        // Ten ticks of 0.05 s at one block a second put the note at y 100.5, and no second
        // particle appears.
        for (int i = 0; i < 9; i++) emitter.tick(0.05f, at);
        assertEquals(List.of(note), emitter.getActiveParticles(), "the emitter is on for 0.05 s only");
        assertEquals(100.5, note.position.y, 1e-4);
        // Eleven more ticks, 21 in all, or 1.05 s, carry the note past its one-second life.
        for (int i = 0; i < 11; i++) emitter.tick(0.05f, at);
        assertFalse(emitter.hasLiveParticles(), "gone after its second");
        // burst fires the finished emitter again, and the next tick spawns a new note.
        emitter.burst();
        emitter.tick(0.05f, at);
        assertEquals(1, emitter.getActiveParticles().size());
    }

    @Test
    void aPlayedNoteShowsAboveItsBlockUntilItDiesOutAndALevelResetForgetsIt() {
        BlockPos pos = new BlockPos(8610, 100, 0);
        // The hook music calls with a block position and an effect name.
        MusicPlayer.onNote.accept(pos, "note");
        // One client tick spawns the note before drawing.
        HOST.clientTick(1);
        assertEquals(4, drawn(b -> com.lanvorio.decocraft.client.music.NoteParticles.render(new PoseStack(), b, EYE)), "one quad");
        MusicPlayer.onNote.accept(pos, "note");
        HOST.clientTick(1);
        // 8 vertices, two quads: the second note at the same spot bursts the existing emitter
        // instead of adding another.
        assertEquals(8, drawn(b -> com.lanvorio.decocraft.client.music.NoteParticles.render(new PoseStack(), b, EYE)), "a second note bursts the same emitter");
        // Twenty ticks, one second, let both notes die out.
        HOST.clientTick(20);
        assertEquals(0, drawn(b -> com.lanvorio.decocraft.client.music.NoteParticles.render(new PoseStack(), b, EYE)));

        // Two notes are fired, then the host leaves and rejoins; nothing is drawn afterwards, so
        // the reset dropped the emitter.
        MusicPlayer.onNote.accept(pos, "note");
        MusicPlayer.onNote.accept(pos, "note");
        HOST.clientTick(1);
        HOST.leave();
        HOST.join();
        HOST.clientTick(1);
        assertEquals(0, drawn(b -> com.lanvorio.decocraft.client.music.NoteParticles.render(new PoseStack(), b, EYE)));
    }

    @Test
    void aNoteFromASouthFacingInstrumentComesOutOfItsFrontToTheSouth() {
        // The test changes offset on this loaded shape and expects the note fired below to use it,
        // so it relies on loadParticle returning the same shared effect object.
        SnowstormParticle.Shape point = SnowstormParticleLoader.loadParticle(mc.getResourceManager(), "note").particleEffect.components.emitterShapePoint;
        point.offset = SnowstormParticle.Molang.all(List.of(0, 0, -1)); // a block out of the model's front, north as drawn
        BlockPos pos = new BlockPos(8615, 100, 0);
        // The same instrument, turned to face south.
        BlockState keys = ModuleBlocks.DECOBLOCKS.get("music_keys").defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        // Both the server and the client level hold the block.
        HOST.server.overworld().setBlock(pos, keys, 3);
        mc.level.setBlock(pos, keys, 3);
        HOST.player.setPos(pos.getX() + 1.5, pos.getY(), pos.getZ() + 0.5);
        mc.player.setPos(HOST.player.position());
        // A sneaking use sounds single notes, as in MusicTest, which fires the note effect.
        HOST.player.setShiftKeyDown(true);
        keys.useWithoutItem(HOST.server.overworld(), HOST.player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        HOST.clientTick(1);
        // Resets the shared offset once the note has spawned.
        point.offset = null;
        List<BufferBuilder> drawn = new ArrayList<>();
        // Collects each builder the render asks for, so the vertices can be read back.
        com.lanvorio.decocraft.client.music.NoteParticles.render(new PoseStack(), t -> { drawn.add(new BufferBuilder(new ByteBufferBuilder(4096), t.primitiveTopology(), t.format())); return drawn.getLast(); }, EYE);
        MeshData mesh = drawn.getFirst().build();
        float z = 0;
        // Byte offset 8 of each vertex is its third float, z; averaging the four corners gives the
        // quad's centre z.
        for (int v = 0; v < 4; v++) z += mesh.vertexBuffer().getFloat(v * mesh.drawState().format().getVertexSize() + 8) / 4;
        // The block's z centre is 0.5, and one block south, the model's front turned to face
        // south, gives 1.5.
        assertEquals(1.5, z, 1e-3, "above the block's centre and a block south");
        HOST.server.overworld().removeBlock(pos, false);
        mc.level.removeBlock(pos, false);
    }

    @Test
    void aPlacedLampEmitsFromItsNoteLocatorOnceItsChunkLoadsUntilItUnloads() {
        ClientLevel level = mc.level;
        BlockPos pos = new BlockPos(8620, 100, 0);
        DecocraftBlock lamp = (DecocraftBlock) ModuleBlocks.DECOBLOCKS.get("parts_note_lamp");
        level.setBlock(pos, lamp.defaultBlockState(), 3);
        // Fires the chunk load event by hand; this is what adds the block to StaticParticleIndex.
        var chunk = level.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, true);
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
        assertTrue(StaticParticleIndex.positions().contains(pos));
        // One END_MAIN pass, then a tick, spawns the lamp's note.
        frame();
        HOST.clientTick(1);
        // Called with the same spot, model and facing, this returns the emitters that already hold
        // the live note.
        Map<String, SnowstormEmitter> emitters = ParticleEmitterManager.getOrCreateEmitters(pos, lamp.model, Direction.NORTH, 1);
        ParticleInstance note = emitters.get("note").getActiveParticles().getFirst();
        // the locator (0, 8, 4) pixels over the block's foot (the lamp faces north), a tick's flight up
        assertEquals(0, new Vec3(8620.5, 100.55, 0.75).distanceTo(note.position), 1e-4);

        // the spot turns to a model already known to have no emitters: the lamp's go with it
        BBModel plain = ((DecocraftBlock) ModuleBlocks.DECOBLOCKS.get("use_lamp_red")).model;
        // Loading the plain model once, at another spot, makes it known to have no emitters.
        ParticleEmitterManager.getOrCreateEmitters(pos.above(), plain, Direction.NORTH, 1);
        // The spot now gets an empty set for the plain model, and the lamp's emitters are dropped.
        assertTrue(ParticleEmitterManager.getOrCreateEmitters(pos, plain, Direction.NORTH, 1).isEmpty());
        // Asking for the lamp model again builds a fresh set with no particles.
        assertTrue(ParticleEmitterManager.getOrCreateEmitters(pos, lamp.model, Direction.NORTH, 1).get("note").getActiveParticles().isEmpty(), "a new set");
        HOST.clientTick(1);

        // Unloading the chunk removes the spot from the index and drops its emitters; asking again
        // gives a fresh set.
        ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, chunk);
        assertFalse(StaticParticleIndex.positions().contains(pos));
        assertTrue(ParticleEmitterManager.getOrCreateEmitters(pos, lamp.model, Direction.NORTH, 1).get("note").getActiveParticles().isEmpty(), "a new set");
        level.removeBlock(pos, false);
    }

    @Test
    void aMovingCartPuffsFromBothSpotsAndStopsWhenItGoes() {
        // A cart that exists only in the client level.
        DecoVehicleEntity cart = new DecoVehicleEntity(mc.level, "parts_cart");
        cart.setPos(8630.5, 100, 0.5);
        mc.level.addFreshEntity(cart);
        HOST.clientTick(1);
        assertEquals(0, drawn(b -> VehicleParticles.render(new PoseStack(), b, EYE)), "standing still");
        // the server moves it 0.2 a tick along its heading; the client eases it there
        cart.getInterpolation().interpolateTo(new Vec3(8630.5, 100, 1.1), cart.getYRot(), 0);
        // This tick applies the interpolation, so the cart is moving.
        HOST.clientTick(1);
        // 8 vertices: one note quad at each of the cart's two spots.
        assertEquals(8, drawn(b -> VehicleParticles.render(new PoseStack(), b, EYE)), "one note at each end");
        // Twenty-one ticks after removal, the puffs already out have died, and none are drawn.
        mc.level.removeEntity(cart);
        HOST.clientTick(21);
        assertEquals(0, drawn(b -> VehicleParticles.render(new PoseStack(), b, EYE)));
    }

    @Test
    void aCueFromAnAnimatedBlockPlaysForItsTicksThenDiesOut() {
        // A cue for the note effect lasting 2 ticks at a block; the second cue names an unknown
        // effect and adds nothing.
        AnimatedTileEntity.particleCues.play("note", new Vec3(8640.5, 101, 0.5), 2, null, new BlockPos(8640, 100, 0));
        AnimatedTileEntity.particleCues.play("no_such_particle", new Vec3(8640.5, 101, 0.5), 2, null, null);
        HOST.clientTick(3);
        // One quad, from the note cue only.
        assertEquals(4, drawn(b -> WorldParticles.render(new PoseStack(), b, EYE)));
        HOST.clientTick(20);
        assertEquals(0, drawn(b -> WorldParticles.render(new PoseStack(), b, EYE)));
    }

    @Test
    void aBrushRecolourBurstsInTheNewColourOverTheBlock() {
        BlockPos pos = new BlockPos(8645, 100, 0);
        mc.level.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("use_lamp_red").defaultBlockState(), 3);
        // Replacing red with blue at the same spot is what triggers the recolour burst, using the
        // decobrush sprite.
        mc.level.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("use_lamp_blue").defaultBlockState(), 3);
        HOST.clientTick(1);
        // At least 16 vertices, four quads or more.
        assertTrue(drawn(b -> WorldParticles.render(new PoseStack(), b, EYE)) >= 16, "four quads or more of decobrush_blue");
        // The burst is left to die out before the block is removed.
        HOST.clientTick(20);
        mc.level.removeBlock(pos, false);
    }

    @Test
    void withGpuParticlesOnAnEligibleEffectFliesOnTheGpu() {
        // Turns GPU particles on, since join turned them off.
        type("decocraft pbr gpuparticles");
        SnowstormParticle note = SnowstormParticleLoader.loadParticle(mc.getResourceManager(), "note");
        assertTrue(DecoGpuParticles.eligible(note));
        SnowstormEmitter emitter = new SnowstormEmitter(note);
        emitter.tick(0.05f, new Vec3(8650.5, 100, 0.5));
        assertTrue(emitter.hasGpuParticles());
        // Particles flying on the GPU keep no CPU-side instances.
        assertTrue(emitter.getActiveParticles().isEmpty());
        // Switched off again; leave will switch them back on.
        type("decocraft pbr gpuparticles");
        emitter.burst();
        emitter.tick(0.05f, new Vec3(8650.5, 100, 0.5));
        // Particles spawned after switching off are kept on the CPU.
        assertEquals(1, emitter.getActiveParticles().size(), "off: new ones on the CPU");
    }

    /** One level frame's end-of-main pass. */
    private void frame() {
        // A minimal context: only gameRenderer and poseStack are overridden.
        LevelRenderEvents.END_MAIN.invoker().onRender(new LevelRenderContext() {
            @Override public GameRenderer gameRenderer() { return mc.gameRenderer; }
            @Override public PoseStack poseStack() { return new PoseStack(); }
        });
    }

    /** The vertices a draw writes. */
    private static int drawn(Consumer<DecoBuffers> draw) {
        // Each render type asked for gets a fresh BufferBuilder over a 4096-byte buffer.
        List<BufferBuilder> builders = new ArrayList<>();
        draw.accept(type -> {
            BufferBuilder b = new BufferBuilder(new ByteBufferBuilder(4096), type.primitiveTopology(), type.format());
            builders.add(b);
            return b;
        });
        int vertices = 0;
        for (BufferBuilder b : builders) {
            MeshData mesh = b.build();
            // build returns null for a builder that got no vertices; such a builder counts as 0.
            if (mesh != null) vertices += mesh.drawState().vertexCount();
        }
        return vertices;
    }

    /** A client command typed by the player. */
    private void type(String command) {
        // A fresh dispatcher on every call, holding every client command registered through the
        // callback, with the second argument null.
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        try {
            // The source throws away feedback and errors; tests look only at the effect.
            dispatcher.execute(command, new FabricClientCommandSource() {
                @Override public void sendFeedback(Component message) {}
                @Override public void sendError(Component message) {}
                @Override public Minecraft getClient() { return mc; }
                @Override public LocalPlayer getPlayer() { return mc.player; }
            });
        } catch (Exception e) {
            // Wraps any command failure, such as a syntax error, so the test fails.
            throw new AssertionError(e);
        }
    }

    @Test
    void aBrokenMultiCellBlockShedsFromEachOfItsCellsAndItsFillerShedsNothing() {
        BlockPos pos = new BlockPos(8650, 100, 0);
        // Flag 2 sends the change to clients without neighbour updates.
        mc.level.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("pl_sofa").defaultBlockState(), 2);
        // A filler block two above, separate from the two-block sofa.
        mc.level.setBlock(pos.above(2), ModuleBlocks.FILLER.defaultBlockState(), 2);
        // Emptied so only this break's particles are counted.
        mc.particleEngine.particles.clear();
        mc.level.destroyBlock(pos, false);
        // Two particles, one for each of the sofa's two cells.
        assertEquals(2, mc.particleEngine.particles.size(), "one box per cell of the two-block sofa");
        mc.level.destroyBlock(pos.above(2), false);
        // Breaking the filler adds none, so the count stays 2.
        assertEquals(2, mc.particleEngine.particles.size());
    }
}
