/*
 * Draws shears in a riding player's hands, with each of the two blades rotated about Y by an angle
 * the rig derives from the snip amount. As in HeldInstrumentLayer, a deferred submit path and an
 * immediate drawImmediate path both build a Drawn record from the live entity and let it draw. No
 * body-part transform is applied here; the rig's place, toPlayer rotation and centre alone
 * position the model. submit reads the snip value from the rider state, while drawImmediate takes
 * it from its caller.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.client.render.ShearsPose;
import com.lanvorio.decocraft.client.render.vehicle.VehicleRiderState;
import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.items.DecoToolBlockItem;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.CardinalLighting;

import org.joml.Matrix4f;

/** Draws the held shears placed by the {@link ShearsPose rig}, each blade swung about Y by the rider's snip amount.
 *  Riders only, and only while the snip amount is not negative. */
public final class ShearsLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
	/**
	 * Every shears model's render type is built on this atlas texture, whatever the entry's
	 * transparency.
	 */
	private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

	public ShearsLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) { super(parent); }

	@Override
	public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float yaw, float pitch) {
		Minecraft client = Minecraft.getInstance();
		if (client.level == null || state.isInvisible) return;
		// Only a VehicleRiderState carries the snip amount, and a negative amount skips drawing
		// entirely.
		if (!(state instanceof VehicleRiderState rider) || rider.decocraft$snip() < 0f) return;
		if (!(client.level.getEntity(state.id) instanceof LivingEntity entity)) return;

		Drawn drawn = drawn(entity, rider.decocraft$snip());
		if (drawn == null) return;

		// No push or pop is needed here, because draw pushes and pops around its own transforms.
		// The callback wraps the matrix it receives in a fresh PoseStack because draw needs one.
		collector.submitCustomGeometry(pose, drawn.layer, (last, vc) -> {
			PoseStack ps = new PoseStack();
			ps.mulPose(new Matrix4f(last.pose()));
			drawn.draw(ps, vc, light);
		});
	}

	/**
	 * snip comes straight from the caller, so the negative-snip check in submit does not apply
	 * here. drawn only checks that tool, rig, model and sprite exist.
	 */
	public static void drawImmediate(PoseStack pose, DecoBuffers.Immediate buffers, LivingEntity entity, float snip, int light) {
		Drawn drawn = drawn(entity, snip);
		if (drawn == null) return;
		drawn.draw(pose, buffers.getBuffer(drawn.layer), light);
		buffers.endBatch(drawn.layer);
	}

	/** Everything to draw, or {@code null} when the tool, rig, model or sprite is missing. The keyframe map is built
	 *  fresh on each call. */
	private static Drawn drawn(LivingEntity entity, float snip) {
		DecoToolBlockItem tool = ShearsPose.tool(entity);
		// Each lookup runs only if the one before it succeeded. A missing tool leaves every later
		// value null, and the single check below returns null.
		ShearsPose.Rig rig = tool != null ? ShearsPose.rig(tool) : null;
		JsonContainer.Entry entry = tool != null ? DecoBenches.entryOf(tool) : null;
		BBModel model = entry != null ? ModuleBlocks.MAT_TO_BB_MODEL.get(DecoBenches.idOf(entry)) : null;
		TextureAtlasSprite sprite = entry != null ? AnimatedRenderer.spriteFor(DecoUnlitSprites.texture(entry)) : null;
		if (rig == null || model == null || sprite == null) return null;

		// One entry per blade, keyed by the part UUIDs in rig.halves, with only a ROTATION channel
		// of (0, -turn, 0). The blade therefore turns about Y alone. The angle is negated: if turn
		// gives 30 for half 0, the stored rotation is {0, -30, 0}.
		Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes = new HashMap<>();
		// turn combines the tool's own snip setting with the rider's current amount.
		for (int half = 0; half < 2; half++)
			keyframes.put(rig.halves[half],
					Map.of(BBModelParts.Channel.ROTATION, new float[] { 0f, -rig.turn(half, tool.snip, snip), 0f }));

		// The layer follows the shears entry's own transparency setting.
		RenderType layer = DecoBlockRenderTypes.forTransparency(BLOCK_ATLAS, entry.transparency);
		return new Drawn(entry, model, sprite, rig, keyframes, layer, AnimatedRenderer.cardinalLightingOf(entity.level()));
	}

	private record Drawn(JsonContainer.Entry entry, BBModel model, TextureAtlasSprite sprite, ShearsPose.Rig rig,
						 Map<UUID, Map<BBModelParts.Channel, float[]>> keyframes, RenderType layer, CardinalLighting lighting) {
		void draw(PoseStack pose, VertexConsumer vc, int light) {
			pose.pushPose();
			// Rig values are in sixteenths of a block, so a place.x of 8 becomes 0.5.
			pose.translate(rig.place.x / 16f, rig.place.y / 16f, rig.place.z / 16f);
			pose.mulPose(rig.toPlayer);
			// Applied to vertices in reverse order: shift by -centre, rotate by toPlayer, then
			// move to place. The model therefore turns about its centre, and that centre lands on
			// place.
			pose.translate(-rig.centre.x / 16f, -rig.centre.y / 16f, -rig.centre.z / 16f);
			// The keyframes rotate only the two blade parts; every other part keeps its modelled
			// pose.
			AnimatedRenderer.parseModel(entry, model, keyframes).renderShaded(pose, vc, light, OverlayTexture.NO_OVERLAY, sprite, lighting);
			pose.popPose();
		}
	}
}
