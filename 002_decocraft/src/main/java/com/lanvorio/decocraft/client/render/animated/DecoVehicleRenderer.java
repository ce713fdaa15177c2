/*
 * Draws a rideable decorative entity from its animated bbmodel. extractRenderState copies the
 * entity's rotations, lay tilt, keyframe pose, lighting and fade into a State, and submit builds
 * the pose stack from those values. An unfaded vehicle is first offered to AnimatedGpuRenderer's
 * vehicle queue under a hash of everything that shapes its mesh. If the queue refuses it, or while
 * it is faded, it is drawn as custom geometry. Unfaded custom geometry comes from a Baked vertex
 * recording kept per owner in a weak map; it is re-baked only when entry, model, sprite, pose or
 * light change, and the cardinal shade is applied on each replay.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.CardinalLighting;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders vehicle entities (chairs, seats) from their animated bbmodel, either
 * through the GPU vehicle queue or as custom geometry from a per-entity baked mesh.
 */
public class DecoVehicleRenderer extends EntityRenderer<DecoVehicleEntity, DecoVehicleRenderer.State> {

    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

    public DecoVehicleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(DecoVehicleEntity entity, State state, float partial) {
        super.extractRenderState(entity, state, partial);
        state.owner = entity;
        state.meta = entity.meta();
        state.model = entity.model();
        state.yRot = entity.getYRot(partial);
        state.lean = entity.state.lean(partial);
        state.pitch = entity.getXRot(partial);
        state.modelYaw = entity.modelYaw();
        var kind = entity.kind();
        // lay tilt only applies while the vehicle is occupied
        state.lay = kind != null && entity.isVehicle() ? kind.lay : 0f;
        // The lay pivot is in model pixels and divided by 16 into blocks, so a pivot of [8, 4]
        // gives layY 0.5 and layZ 0.25; it is read even when unoccupied but only used when lay is
        // non-zero.
        state.layY = kind != null ? kind.lay_pivot[0] / 16f : 0f;
        state.layZ = kind != null ? kind.lay_pivot[1] / 16f : 0f;
        state.keyframes = entity.pose(partial);
        state.cardinalLighting = AnimatedRenderer.cardinalLightingOf(entity.level());
        state.alpha = fadeFor(entity);
    }

    /** Fades the vehicle for the local player riding in its first seat in first person. */
    private static float fadeFor(DecoVehicleEntity entity) {
        var mc = Minecraft.getInstance();
        // No player, a camera other than the player, or any third-person view means no fade.
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson() || mc.getCameraEntity() != mc.player) {
            return 1f;
        }
        // Only the rider in seat 0 of this very vehicle gets the configured alpha; riders in other
        // seats see it fully opaque.
        if (mc.player.getVehicle() == entity && entity.seatOf(mc.player) == 0) {
            return Config.vehicleFirstPersonFade;
        }
        return 1f;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, poseStack, collector, camera);
        if (state.meta == null || state.model == null) return;

        // Entries with a material use the texture from DecoUnlitSprites, others look the sprite up
        // by model name; a missing sprite aborts the draw.
        String texture = state.meta.material != null
                ? DecoUnlitSprites.texture(state.meta)
                : state.meta.model;
        var sprite = AnimatedRenderer.spriteFor(texture);
        if (sprite == null) return;

        // faded opaque models use the dither type, otherwise the transparency type
        boolean firstPersonFade = state.alpha < 1f;
        RenderType type = firstPersonFade && !state.meta.transparency
                ? DecoBlockRenderTypes.dither(BLOCK_ATLAS) : null;
        // Reached by every transparent entry and by unfaded opaque ones, with the transparent type
        // chosen when the entry is transparent or faded.
        if (type == null) type = DecoBlockRenderTypes.forTransparency(BLOCK_ATLAS, state.meta.transparency || firstPersonFade);
        float vehicleAlpha = state.alpha;
        // Each later transform acts in the frame of the earlier ones: yaw, then pitch, lean and
        // model yaw, then the flips, scale and lay tilt, so reordering turns the model about
        // different axes.
        poseStack.pushPose();
        poseStack.mulPose(Axis.YN.rotationDegrees(state.yRot));
        if (state.pitch != 0f) {
            poseStack.mulPose(Axis.XP.rotationDegrees(state.pitch));
        }
        if (state.lean != 0f) {
            poseStack.mulPose(Axis.ZP.rotationDegrees(state.lean));
        }
        if (state.modelYaw != 0f) {
            poseStack.mulPose(Axis.YN.rotationDegrees(state.modelYaw));
        }
        // Both flips are diagonal, and together they give diag(-1, 1, -1), the same as a 180° turn
        // about Y.
        poseStack.mulPose(Axis.XN.rotationDegrees(180f));
        poseStack.mulPose(Axis.ZN.rotationDegrees(180f));
        float entryScale = AnimatedRenderer.entryScale(state.meta);
        if (entryScale != 1f) poseStack.scale(entryScale, entryScale, entryScale);
        // tilt around the lay pivot
        if (state.lay != 0f) {
            // Translate, rotate, translate back makes the tilt turn about (0, layY, layZ) instead
            // of the origin; because it follows the scale, the pivot is scaled with the model.
            poseStack.translate(0f, state.layY, state.layZ);
            poseStack.mulPose(Axis.XP.rotationDegrees(state.lay));
            poseStack.translate(0f, -state.layY, -state.layZ);
        }

        // unfaded vehicles with an entity owner go to the GPU vehicle queue;
        // everything else, or a refused queue, falls back to custom geometry
        var meshMeta = state.meta;
        var meshModel = state.model;
        var meshKeyframes = state.keyframes;
        int meshLight = state.lightCoords;
        var meshCardinal = state.cardinalLighting;
        var key = state.owner;
        // Computed once and shared by the GPU mesh key and the bake cache check.
        long poseHash = poseHash(meshKeyframes);
        if (!firstPersonFade && key instanceof DecoVehicleEntity vehicle) {
            // The pose is split into its translation, passed as the queue origin, and the rotation
            // part the queued lambda replays, so the mesh key does not change as the vehicle
            // moves, only with orientation, pose, light and object identities.
            var mat = poseStack.last().pose();
            float originX = mat.m30();
            float originY = mat.m31();
            float originZ = mat.m32();
            var rotation = new Matrix4f(mat).setTranslation(0f, 0f, 0f);
            long meshKey = meshKey(poseHash, rotation, meshLight, meshCardinal, sprite, meshMeta, meshModel);
            // A true result means the queue took the vehicle and custom geometry is skipped; the
            // lambda builds the shaded mesh in rotation-only space into the consumer it is handed.
            if (AnimatedGpuRenderer.queueVehicle(vehicle.getId(), meshKey, type, originX, originY, originZ, consumer -> {
                var transform = new PoseStack();
                transform.mulPose(rotation);
                AnimatedRenderer.parseModel(meshMeta, meshModel, meshKeyframes)
                        .renderShaded(transform, consumer, meshLight, OverlayTexture.NO_OVERLAY, sprite, meshCardinal);
            })) {
                poseStack.popPose();
                return;
            }
        }

        collector.submitCustomGeometry(poseStack, type, (pose, vc) -> {
            // Faded draws are parsed and rendered on every call with the vehicle alpha and never
            // baked, so the cache holds only full-opacity geometry.
            if (firstPersonFade) {
                var transform = new PoseStack();
                transform.mulPose(new Matrix4f(pose.pose()));
                var parsed = AnimatedRenderer.parseModel(meshMeta, meshModel, meshKeyframes);
                parsed.renderFiltered(transform, vc, meshLight, OverlayTexture.NO_OVERLAY, sprite, null, null,
                        1f, 1f, 1f, vehicleAlpha, meshCardinal);
                return;
            }
            // unfaded geometry is baked once per owner and re-emitted; the
            // cardinal shade is applied at emit time
            Baked baked = key != null ? BAKED.get(key) : null;
            // A bake is replaced when entry, model or sprite identity, the pose hash or packed
            // light differ; with a null owner it is rebuilt on every call and never stored.
            if (baked == null || !baked.matches(meshMeta, meshModel, sprite, poseHash, meshLight)) {
                baked = bake(meshMeta, meshModel, meshKeyframes, sprite, poseHash, meshLight);
                if (key != null) BAKED.put(key, baked);
            }
            baked.emit(pose, vc, meshCardinal);
        });
        poseStack.popPose();
    }

    // one cached bake per owner object.
    // per vertex in data: pos xyz | rgba | uv | normal xyz; packed light kept in lights
    private static final Map<Object, Baked> BAKED = new WeakHashMap<>();
    private static final int FLOATS = 12;

    /**
     * Recording VertexConsumer: renderUnshaded writes into it once and emit replays the stored
     * vertices through any consumer under a new pose. Setters write to the most recent vertex, so
     * addVertex must come first.
     */
    private static final class Baked implements VertexConsumer {
        JsonContainer.Entry meta;
        BBModel model;
        TextureAtlasSprite sprite;
        long poseHash;
        int light;
        float[] data = new float[64 * FLOATS];
        int[] lights = new int[64];
        int count;

        boolean matches(JsonContainer.Entry meta, BBModel model, TextureAtlasSprite sprite, long poseHash, int light) {
            return this.meta == meta && this.model == model && this.sprite == sprite
                    && this.poseHash == poseHash && this.light == light;
        }

        /**
         * Normals are stored untransformed, so each replay maps them through this pose's normal
         * matrix and renormalises, skipping the division at near-zero length. The shade scales
         * only RGB: shade 0.8 turns (1, 1, 1, 1) into (0.8, 0.8, 0.8, 1).
         */
        void emit(PoseStack.Pose pose, VertexConsumer consumer, CardinalLighting cardinal) {
            var transform = pose.pose();
            var normalMat = pose.normal();
            var normal = new Vector3f();
            for (int i = 0; i < count; i++) {
                int o = i * FLOATS;
                normal.set(data[o + 9], data[o + 10], data[o + 11]).mul(normalMat);
                var len = normal.length();
                if (len > 0.000001f) normal.div(len);
                // cardinal shade from the transformed normal
                float s = cardinal != null
                        ? AnimatedModelRenderer.cardinalShade(cardinal, normal.x, normal.y, normal.z)
                        : 1f;
                consumer.addVertex(transform, data[o], data[o + 1], data[o + 2])
                        .setColor(data[o + 3] * s, data[o + 4] * s, data[o + 5] * s, data[o + 6])
                        .setUv(data[o + 7], data[o + 8])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(lights[i])
                        .setNormal(normal.x, normal.y, normal.z);
            }
        }

        /**
         * Offset of the last added vertex; setters rely on count being at least 1.
         */
        private int at() { return (count - 1) * FLOATS; }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // At count 64, (64 + 1) × 12 = 780 exceeds 768, so both arrays double to 128 vertices
            // before the 65th is written.
            if ((count + 1) * FLOATS > data.length) {
                data = Arrays.copyOf(data, data.length * 2);
                lights = Arrays.copyOf(lights, lights.length * 2);
            }
            count++;
            int o = at();
            data[o] = x; data[o + 1] = y; data[o + 2] = z;
            // New vertices start as opaque white with the bake's light, so a caller that skips
            // setColor or setUv2 still leaves usable values.
            data[o + 3] = data[o + 4] = data[o + 5] = data[o + 6] = 1f;
            lights[count - 1] = light;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            int o = at();
            data[o + 3] = r / 255f; data[o + 4] = g / 255f;
            data[o + 5] = b / 255f; data[o + 6] = a / 255f;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            // Unpacks ARGB: 0x80FF0000 gives r 255, g 0, b 0, a 128; the unsigned shift keeps
            // alpha within 0 to 255.
            return setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, (argb >>> 24));
        }

        @Override
        public VertexConsumer setColor(float r, float g, float b, float a) {
            int o = at();
            data[o + 3] = r; data[o + 4] = g; data[o + 5] = b; data[o + 6] = a;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            int o = at();
            data[o + 7] = u; data[o + 8] = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // Overlay coordinates are dropped; emit always writes NO_OVERLAY.
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // Packs u into the low 16 bits and v into the high 16, so u 240 and v 240 give 240 |
            // 240 << 16 = 15728880.
            lights[count - 1] = (u & 0xFFFF) | ((v & 0xFFFF) << 16);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            int o = at();
            data[o + 9] = x; data[o + 10] = y; data[o + 11] = z;
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float v) {
            return this;
        }
    }

    /**
     * Tags the recording with the inputs matches compares against; renderUnshaded gets an identity
     * pose, so vertices are stored in model space and the pose given to emit places them.
     */
    private static Baked bake(JsonContainer.Entry meta, BBModel model,
                              Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes,
                              TextureAtlasSprite sprite, long poseHash, int light) {
        var baked = new Baked();
        baked.meta = meta;
        baked.model = model;
        baked.sprite = sprite;
        baked.poseHash = poseHash;
        baked.light = light;
        // unshaded: the shade is applied in emit
        AnimatedRenderer.parseModel(meta, model, keyframes).renderUnshaded(new PoseStack(),
                baked, light, OverlayTexture.NO_OVERLAY, sprite);
        return baked;
    }

    /** Key identifying a queued GPU mesh: pose, rotation, light, lighting, sprite, entry and model. */
    private static long meshKey(long poseHash, Matrix4f rotation, int light,
                                CardinalLighting cardinal, TextureAtlasSprite sprite,
                                JsonContainer.Entry meta, BBModel model) {
        // Starts from the pose hash and folds in the 16 rotation floats bit for bit, then light
        // and the identity hashes of lighting, sprite, entry and model, each with the same
        // xor-then-multiply step; equal orientation, pose and light on the same shared objects
        // yield the same key.
        long h = poseHash;
        float[] r = new float[16];
        rotation.get(r);
        for (float v : r) h = (h ^ Float.floatToIntBits(v)) * 0x100000001b3L;
        h = (h ^ light) * 0x100000001b3L;
        h = (h ^ System.identityHashCode(cardinal)) * 0x100000001b3L;
        h = (h ^ System.identityHashCode(sprite)) * 0x100000001b3L;
        h = (h ^ System.identityHashCode(meta)) * 0x100000001b3L;
        return (h ^ System.identityHashCode(model)) * 0x100000001b3L;
    }

    /** Hashes keyframe contents rather than identity, so equal poses give equal hashes. */
    private static long poseHash(Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes) {
        // Walks groups and channels in map iteration order, mixing each group UUID's low 64 bits,
        // each channel ordinal and every float's bits; null channel maps or arrays add nothing
        // beyond their key, and an empty map returns the starting value.
        long h = 1469598103934665603L;
        for (var group : keyframes.entrySet()) {
            h = (h ^ group.getKey().getLeastSignificantBits()) * 0x100000001b3L;
            if (group.getValue() == null) continue;
            for (var channel : group.getValue().entrySet()) {
                h = (h ^ channel.getKey().ordinal()) * 0x100000001b3L;
                var d = channel.getValue();
                if (d == null) continue;
                for (float f : d) h = (h ^ Float.floatToIntBits(f)) * 0x100000001b3L;
            }
        }
        return h;
    }

    public static class State extends EntityRenderState {
        /**
         * Owning entity, used as the weak bake-cache key and, as a DecoVehicleEntity, for the
         * queue id.
         */
        public Object owner;
        public JsonContainer.Entry meta;
        public BBModel model;
        public float yRot, lean, pitch, modelYaw;
        /**
         * Lay tilt in degrees about X, zero while unoccupied; layY and layZ are its pivot in
         * blocks.
         */
        public float lay;
        public float layY;
        public float layZ;
        /** Whole-vehicle fade: below 1 for the first-person driver, else 1 */
        public float alpha = 1f;
        /**
         * Defaults leave an unextracted State drawable with no keyframes and default lighting.
         */
        public Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes = Collections.emptyMap();
        public CardinalLighting cardinalLighting = CardinalLighting.DEFAULT;
    }
}
