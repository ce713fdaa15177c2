/*
 * Draws the local player's own limbs in first person when one of several special poses is active.
 * Each mode is picked by a fixed order of precedence. The method then builds the same render state
 * the entity renderer would, poses the player model from it and places that model relative to the
 * camera. It renders the arms, in some modes the legs, and then any held props, through one
 * immediate buffer source.
 */
package com.lanvorio.decocraft.client.render.vehicle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvorio.decocraft.client.music.DancePose;
import com.lanvorio.decocraft.client.music.HeldPose;
import com.lanvorio.decocraft.client.music.InstrumentPose;
import com.lanvorio.decocraft.client.music.PlayerAnimPose;
import com.lanvorio.decocraft.client.music.SeatPose;
import com.lanvorio.decocraft.client.music.TypingPose;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.client.render.ShearsPose;
import com.lanvorio.decocraft.client.render.animated.DrumSticksLayer;
import com.lanvorio.decocraft.client.render.animated.HeldInstrumentLayer;
import com.lanvorio.decocraft.client.render.animated.ShearsLayer;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;

// Draws the local player's arms (and in some poses the legs) in first person while driving, playing, posing,
// sitting, carrying an instrument, snipping or dancing. The geometry is the player's own model, posed from a freshly
// created render state, so skin and arm shape carry over.
public final class FirstPersonArmsRenderer {
    private FirstPersonArmsRenderer() {}

    public static void render(LevelRenderContext context) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) return;
        if (!mc.options.getCameraType().isFirstPerson()) return;
        // Only when the camera is the local player itself.
        if (mc.getCameraEntity() != player) return;
        boolean dancing = DancePose.dancing(player, mc.getDeltaTracker().getGameTimeDeltaPartialTick(true));
        // The flags form a chain of precedence: dancing rules out driving, driving rules out
        // everything after it, and each later flag is only tested when the earlier ones are false.
        // So at most one of driving, playing, posing, carrying, seated, bodied and snipping is
        // true, while dancing can still combine with an instrument role.
        boolean driving = !dancing && player.getVehicle() instanceof DecoVehicleEntity v && v.holdsBars(player);
        // Driving forces role to 0, so the role-1 leg draw never happens on the bars.
        int role = driving ? 0 : InstrumentPose.role(player);
        boolean typing = !driving && role == 0 && TypingPose.typing(player);
        boolean playing = role != 0 || typing;
        boolean posing = !driving && !playing && PlayerAnimPose.posing(player);
        boolean carrying = !driving && !playing && !posing && HeldPose.instrument(player) != null;
        boolean seated = !driving && !playing && !posing && !carrying && SeatPose.posesArms(player);
        // Riding in the first seat of a vehicle kind that poses its rider and shows the body in first person.
        boolean bodied = !driving && !playing && !posing && !seated && !carrying
            && player.getVehicle() instanceof DecoVehicleEntity v
            && v.kind() != null && v.kind().rider_pose && v.kind().first_person_body && v.seatOf(player) == 0;
        boolean snipping = !driving && !playing && !posing && !seated && !bodied && !carrying
            && ShearsPose.snipping(player, mc.getDeltaTracker().getGameTimeDeltaPartialTick(true));
        // No mode is active, so nothing is drawn and the shared model is left untouched.
        if (!driving && !playing && !posing && !seated && !bodied && !carrying && !snipping && !dancing) return;

        // Only an AvatarRenderer exposes the player model and skin; with any other renderer the
        // draw is skipped.
        if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof AvatarRenderer<?> renderer)) return;
        @SuppressWarnings("unchecked")
        AvatarRenderer<LocalPlayer> avatarRenderer = (AvatarRenderer<LocalPlayer>) renderer;

        float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        // Build the render state and pose the model from it.
        AvatarRenderState state = avatarRenderer.createRenderState(player, partialTick);
        PlayerModel model = avatarRenderer.getModel();
        // The model is posed before the instrument check below, so the check can return after
        // setupAnim has already run.
        model.setupAnim(state);

        // An instrument role without the instrument actually being played draws nothing.
        if (playing && !typing && !InstrumentPose.playing(player)) return;
        Vec3 cam = context.gameRenderer().mainCamera().position();
        // Dancing takes the whole position from the render state; playing and posing take only its horizontal part.
        Vec3 pivot = player.getPosition(partialTick);
        if (dancing) {
            pivot = new Vec3(state.x, state.y, state.z);
        } else if (playing && !typing || posing) {
            pivot = new Vec3(state.x, pivot.y, state.z);
        }
        Vec3 offset = avatarRenderer.getRenderOffset(state);

        PoseStack pose = context.poseStack();
        pose.pushPose();
        // The pose stack is relative to the camera, so the pivot is shifted by the camera
        // position, and the renderer's own offset is added on top.
        pose.translate(pivot.x - cam.x + offset.x, pivot.y - cam.y + offset.y, pivot.z - cam.z + offset.z);
        pose.scale(state.scale, state.scale, state.scale);
        // Rider states get the vehicle's tilt before the body yaw is applied.
        if (state instanceof VehicleRiderState rs) RiderPose.tilt(pose, rs);
        // 180 - bodyRot turns the model to match the body; for example, a bodyRot of 90 gives a
        // 90-degree turn about +Y.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - state.bodyRot));
        // The same flip and scale the living-entity renderer applies to the body.
        float s = 0.9375F;
        pose.scale(-s, -s, s);
        pose.translate(0.0F, -1.501F, 0.0F);

        Identifier skin = state.skin.body().texturePath();
        DecoBuffers.Immediate buffers = DecoBuffers.immediate();
        VertexConsumer buffer = buffers.getBuffer(RenderTypes.entityTranslucent(skin));
        // Light is sampled at the block holding the eye, so the limbs take the light the camera
        // sits in.
        int light = LightCoordsUtil.getLightCoords(mc.level, BlockPos.containing(player.getEyePosition(partialTick)));

        // Force the parts visible for this draw and restore their flags afterwards.
        boolean leftArm = model.leftArm.visible, rightArm = model.rightArm.visible;
        // The model is the one the entity renderer also uses, so the old visibility is saved above
        // and restored after drawing.
        model.leftArm.visible = true;
        model.rightArm.visible = true;
        // While dancing the arms are skipped and only the legs are drawn.
        if (!dancing) {
            model.leftArm.render(pose, buffer, light, OverlayTexture.NO_OVERLAY);
            model.rightArm.render(pose, buffer, light, OverlayTexture.NO_OVERLAY);
        }
        if (bodied || seated || dancing || role == InstrumentPose.SEATED) {
            boolean leftLeg = model.leftLeg.visible, rightLeg = model.rightLeg.visible;
            model.leftLeg.visible = true;
            model.rightLeg.visible = true;
            model.leftLeg.render(pose, buffer, light, OverlayTexture.NO_OVERLAY);
            model.rightLeg.render(pose, buffer, light, OverlayTexture.NO_OVERLAY);
            model.leftLeg.visible = leftLeg;
            model.rightLeg.visible = rightLeg;
        }
        model.leftArm.visible = leftArm;
        model.rightArm.visible = rightArm;
        // The limbs are flushed before the props, which draw through the same buffers afterwards.
        buffers.endBatch(RenderTypes.entityTranslucent(skin));

        // Held items are drawn after the limbs, in the same pose.
        if (carrying) HeldInstrumentLayer.drawImmediate(pose, buffers, model, player, light);
        // A negative snip value draws no shears.
        if (snipping && state instanceof VehicleRiderState vrs && vrs.decocraft$snip() >= 0.0F) {
            ShearsLayer.drawImmediate(pose, buffers, player, vrs.decocraft$snip(), light);
        }
        // Called in every mode that reaches this point, with no flag check here.
        DrumSticksLayer.drawImmediate(pose, buffers, model, player, light);
        // Matches the push above, so the caller's pose stack is left as it was.
        pose.popPose();
    }
}
