/*
 * Draws a pair of drum sticks from the bundled drum_sticks bbmodel in the hands of a living entity
 * that InstrumentPose reports as drumming. submit defers the work through the collector, while
 * drawImmediate writes straight into given buffers; both reach draw, which runs hand once per arm
 * with that arm's stick tip. hand finds the stick's outliner group by name, places its origin at
 * the fist from the arm's current transform, aims it at the tip and emits each of its cubes as
 * double-sided quads. The parsed model is cached statically until clear resets it.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.client.music.InstrumentPose;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;
import com.lanvorio.decocraft.models.libgdx.Vector3;
import com.lanvorio.decocraft.utils.JsonParser;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Drum sticks rendered in a drumming player's hands: each stick sits in its arm's
 *  fist and is aimed at the stick tip given by InstrumentPose. */
public final class DrumSticksLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");
    private static final String MODEL = "drum_sticks";

    /**
     * Null means not parsed yet, empty means parsing gave nothing, present holds the model.
     */
    private static Optional<BBModel> model;

    public DrumSticksLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    /** Drops the parsed model so it is parsed again on next use */
    public static void clear() {
        model = null;
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot, float xRot) {
        var minecraft = Minecraft.getInstance();
        // Nothing is drawn without a level or for invisible players; the entity is fetched by the
        // state's id so InstrumentPose can query it.
        if (minecraft.level == null || state.isInvisible) return;
        var entity = minecraft.level.getEntity(state.id);
        if (!(entity instanceof LivingEntity drummer) || !InstrumentPose.drumming(drummer)) return;
        var sticks = model();
        var sprite = AnimatedRenderer.spriteFor(MODEL);
        if (sticks == null || sprite == null) return;
        var parent = getParentModel();
        var rightPose = parent.rightArm.storePose();
        var leftPose = parent.leftArm.storePose();
        // Opaque type on the block atlas; the sticks never fade.
        var type = DecoBlockRenderTypes.forTransparency(BLOCK_ATLAS, false);
        // geometry deferred through the collector
        collector.submitCustomGeometry(pose, type, (matrix, consumer) -> {
            var transform = new PoseStack();
            transform.mulPose(new Matrix4f(matrix.pose()));
            // The arm poses captured at submit are loaded while the geometry runs, then the
            // parent model's poses at that moment are put back.
            var rightNow = parent.rightArm.storePose();
            var leftNow = parent.leftArm.storePose();
            parent.rightArm.loadPose(rightPose);
            parent.leftArm.loadPose(leftPose);
            draw(transform, consumer, light, parent, drummer, sticks, sprite);
            parent.rightArm.loadPose(rightNow);
            parent.leftArm.loadPose(leftNow);
        });
    }

    /** Draws the sticks straight into the given buffers and flushes their render type. */
    public static void drawImmediate(PoseStack pose, DecoBuffers.Immediate buffers,
                                     PlayerModel parent, LivingEntity drummer, int light) {
        if (!InstrumentPose.drumming(drummer)) return;
        var sticks = model();
        var sprite = AnimatedRenderer.spriteFor(MODEL);
        if (sticks == null || sprite == null) return;
        var type = DecoBlockRenderTypes.forTransparency(BLOCK_ATLAS, false);
        draw(pose, buffers.getBuffer(type), light, parent, drummer, sticks, sprite);
        buffers.endBatch(type);
    }

    private static void draw(PoseStack pose, VertexConsumer consumer, int light,
                             PlayerModel parent, LivingEntity drummer, BBModel sticks, TextureAtlasSprite sprite) {
        // The right arm uses side -1 and tip index 1, the left side 1 and index 0; a null tip
        // skips only that hand.
        hand(pose, consumer, light, parent.rightArm, -1f, "drumstick_right", InstrumentPose.stickTip(drummer, 1), sticks, sprite);
        hand(pose, consumer, light, parent.leftArm, 1f, "drumstick_left", InstrumentPose.stickTip(drummer, 0), sticks, sprite);
    }

    private static void hand(PoseStack pose, VertexConsumer consumer, int light,
                             ModelPart arm, float side, String grip, float[] tip,
                             BBModel sticks, TextureAtlasSprite sprite) {
        // The group search keeps the last case-insensitive name match; the model's element list
        // then supplies that group's cubes.
        if (tip == null || sticks.uuidMap == null) return;
        // each stick renders as its own group, placed so its origin sits in the fist
        // and its length aims at the tip
        BBModelParts.OutlinerGroup stick = null;
        for (var element : sticks.uuidMap.values()) {
            if (element instanceof BBModelParts.OutlinerGroup group && grip.equalsIgnoreCase(group.name)) stick = group;
        }
        if (stick == null || stick.origin == null) return;
        var frame = new PoseStack();
        // A fresh stack holds only the arm's own transform; the fist point is 1 pixel sideways and
        // 10 pixels along the arm, e.g. (-0.0625, 0.625, 0) for the right arm, and the tip is
        // likewise divided from pixels into blocks.
        arm.translateAndRotate(frame);
        // fist position in the arm's frame
        var fist = frame.last().pose().transformPosition(new Vector3f(side / 16f, 0.625f, 0f));
        var aim = new Vector3f(tip[0] / 16f, tip[1] / 16f, tip[2] / 16f).sub(fist);
        // A tip within 1e-4 blocks of the fist gives no direction, so that stick is skipped
        // instead of normalising a zero vector.
        if (aim.lengthSquared() < 1.0E-8f) return;
        pose.pushPose();
        pose.translate(fist.x, fist.y, fist.z);
        // Turns the stick's -Z axis onto the aim direction, so the stick model must extend along
        // -Z from its grip origin.
        pose.mulPose(new Quaternionf().rotationTo(new Vector3f(0f, 0f, -1f), aim.normalize()));
        // texture resolution, 16 when unset
        final float resU = sticks.resolution != null && sticks.resolution.width > 0 ? sticks.resolution.width : 16f;
        final float resV = sticks.resolution != null && sticks.resolution.height > 0 ? sticks.resolution.height : 16f;
        for (var element : sticks.elements) {
            if (!(element instanceof BBModelParts.Element cube)) continue;
            // Only cubes whose parent is exactly the found group are drawn; cubes under nested
            // subgroups are not reached.
            if (cube.parent != stick || cube.from == null || cube.to == null || cube.faces == null) continue;
            cube(pose, consumer, light, cube, stick.origin, sprite, resU, resV);
        }
        pose.popPose();
    }

    /** One stick cube in pixels relative to the grip, rotated about its own origin
     *  when it has a rotation, drawn unshaded */
    private static void cube(PoseStack pose, VertexConsumer consumer, int light,
                             BBModelParts.Element cube, Vector3 grip, TextureAtlasSprite sprite,
                             float resU, float resV) {
        // Every coordinate is taken relative to the group origin and converted from pixels to
        // blocks, so the grip lands on the fist.
        final float ox = grip.x, oy = grip.y, oz = grip.z;
        boolean rotated = cube.rotation != null && cube.origin != null
                && (cube.rotation.x != 0 || cube.rotation.y != 0 || cube.rotation.z != 0);
        // The rotation pivots on the cube's own origin, also grip-relative, and is built with
        // rotationZYX from degrees converted to radians.
        if (rotated) {
            float pivotX = (cube.origin.x - ox) / 16f;
            float pivotY = (cube.origin.y - oy) / 16f;
            float pivotZ = (cube.origin.z - oz) / 16f;
            pose.pushPose();
            pose.translate(pivotX, pivotY, pivotZ);
            pose.mulPose(new Quaternionf().rotationZYX(
                    cube.rotation.z * (float) (Math.PI / 180),
                    cube.rotation.y * (float) (Math.PI / 180),
                    cube.rotation.x * (float) (Math.PI / 180)));
            pose.translate(-pivotX, -pivotY, -pivotZ);
        }
        // min and max keep the box ordered even when from and to are swapped: from x 2, to x 0
        // with grip x 1 gives x0 -0.0625 and x1 0.0625.
        float x0 = (Math.min(cube.from.x, cube.to.x) - ox) / 16f, x1 = (Math.max(cube.from.x, cube.to.x) - ox) / 16f;
        float y0 = (Math.min(cube.from.y, cube.to.y) - oy) / 16f, y1 = (Math.max(cube.from.y, cube.to.y) - oy) / 16f;
        float z0 = (Math.min(cube.from.z, cube.to.z) - oz) / 16f, z1 = (Math.max(cube.from.z, cube.to.z) - oz) / 16f;
        for (var entry : cube.faces.entrySet()) {
            var face = entry.getValue();
            if (face == null || face.uv == null || face.texture < 0) continue;
            // Each case lists four corners in that face's winding, paired in order with the four
            // UV corners below.
            float[][] c = switch (entry.getKey()) {
                case UP -> new float[][]{{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
                case DOWN -> new float[][]{{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
                case NORTH -> new float[][]{{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
                case SOUTH -> new float[][]{{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
                case WEST -> new float[][]{{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
                case EAST -> new float[][]{{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
            };
            // Face UVs are in texture pixels; dividing by the resolution and mapping into the
            // sprite's range places them in the atlas, so u 4 of 16 on a sprite spanning 0.1 to
            // 0.2 gives 0.125.
            float u0 = u(sprite, face.uv.u0 / resU), u1 = u(sprite, face.uv.u1 / resU);
            float v0 = v(sprite, face.uv.v0 / resV), v1 = v(sprite, face.uv.v1 / resV);
            float[][] uv = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
            var normal = entry.getKey().getUnitVec3f();
            // front + back (reversed winding, inverted normal) so faces show from both sides
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i < 4; i++) {
                    // The second pass walks corners 3 to 0 so the quad winds the other way, and
                    // its normal is negated to match.
                    int k = pass == 0 ? i : 3 - i;
                    float facing = pass == 0 ? 1f : -1f;
                    consumer.addVertex(pose.last(), c[k][0], c[k][1], c[k][2])
                            .setColor(255, 255, 255, 255).setUv(uv[k][0], uv[k][1])
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                            .setNormal(pose.last(), normal.x() * facing, normal.y() * facing, normal.z() * facing);
                }
            }
        }
        if (rotated) pose.popPose();
    }

    private static float u(TextureAtlasSprite sprite, float across) {
        return sprite.getU0() + (sprite.getU1() - sprite.getU0()) * across;
    }

    private static float v(TextureAtlasSprite sprite, float down) {
        return sprite.getV0() + (sprite.getV1() - sprite.getV0()) * down;
    }

    /**
     * Parses at most once between clear calls; a failed parse is cached as empty and returns null,
     * so callers skip drawing until clear.
     */
    private static BBModel model() {
        var cached = model;
        if (cached == null) {
            cached = Optional.ofNullable(JsonParser.parseModel(
                    "assets/decocraft/models/bbmodel/" + MODEL + ".bbmodel"));
            model = cached;
        }
        return cached.orElse(null);
    }
}
