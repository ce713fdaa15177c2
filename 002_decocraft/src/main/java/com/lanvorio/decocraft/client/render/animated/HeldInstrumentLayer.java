/*
 * Draws the instrument a player is currently playing onto the player's body. It has a deferred
 * path (submit) and an immediate path (drawImmediate). Both build a Held record from the live
 * entity, move the pose into the body's space with onBody, and let the record draw the model with
 * shading. The record is rebuilt on every call. Parsed model files sit in a shared static cache
 * until clear is called.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.lanvorio.decocraft.client.music.HeldPose;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.utils.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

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

/** Draws the player's held instrument (its {@code held.model}) over the body while the player plays one. */
public final class HeldInstrumentLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
	/**
	 * Every held model's render type is built on this atlas texture, whatever the entry's
	 * transparency.
	 */
	private static final Identifier BLOCK_ATLAS = Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

	/** Parsed models by name, cached once per name (missing models included). */
	private static final Map<String, Optional<BBModel>> MODELS = new HashMap<>();

	public HeldInstrumentLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) { super(parent); }

	/**
	 * Drops every cached entry, so each name is parsed again on its next use, including names
	 * whose file failed before.
	 */
	public static void clear() {
		MODELS.clear();
	}

	@Override
	public void submit(PoseStack pose, SubmitNodeCollector collector, int light, AvatarRenderState state, float yaw, float pitch) {
		Minecraft client = Minecraft.getInstance();
		// Nothing is drawn before a level exists or for an invisible player.
		if (client.level == null || state.isInvisible) return;
		// held works from the live entity rather than the render state. An id that no longer
		// resolves, or resolves to a non-living entity, draws nothing.
		if (!(client.level.getEntity(state.id) instanceof LivingEntity entity)) return;

		Held held = held(entity);
		if (held == null) return;

		// The push confines the body transform to this submission, and popPose restores the
		// caller's pose.
		pose.pushPose();
		onBody(pose, getParentModel());
		// draw needs a PoseStack, so the callback wraps the matrix it receives in a fresh one
		// instead of touching pose, which is popped as soon as submit returns.
		collector.submitCustomGeometry(pose, held.layer, (last, vc) -> {
			PoseStack ps = new PoseStack();
			ps.mulPose(new Matrix4f(last.pose()));
			held.draw(ps, vc, light);
		});
		pose.popPose();
	}

	/**
	 * Writes straight into the given buffers and flushes the held layer at once. The caller
	 * supplies the PlayerModel whose body part places the instrument.
	 */
	public static void drawImmediate(PoseStack pose, DecoBuffers.Immediate buffers, PlayerModel parent, LivingEntity entity, int light) {
		Held held = held(entity);
		if (held == null) return;

		pose.pushPose();
		onBody(pose, parent);
		held.draw(pose, buffers.getBuffer(held.layer), light);
		buffers.endBatch(held.layer);
		pose.popPose();
	}

	/**
	 * Returns null when the entity is playing nothing, the held model name is null or its file did
	 * not parse, or no sprite is found. Any null means nothing is drawn.
	 */
	private static Held held(LivingEntity entity) {
		AnimatedTileEntity te = HeldPose.instrument(entity);
		if (te == null) return null;

		JsonContainer.Entry meta = te.getMeta();
		BBModel model = model(meta.music.held.model);
		var sprite = AnimatedRenderer.spriteFor(DecoUnlitSprites.texture(meta));
		if (model == null || sprite == null) return null;

		// The layer follows the instrument entry's own transparency setting.
		RenderType layer = DecoBlockRenderTypes.forTransparency(BLOCK_ATLAS, meta.transparency);
		return new Held(meta, model, sprite, layer, AnimatedRenderer.cardinalLightingOf(entity.level()));
	}

	/** Moves into the body part's space, flipped about Z and shifted so the model's origin sits on the body. */
	private static void onBody(PoseStack pose, PlayerModel parent) {
		parent.body.translateAndRotate(pose);
		// A 180° turn about Z flips both X and Y. The following shift is therefore applied in the
		// flipped frame and moves 1.5 units along the body's positive Y.
		pose.mulPose(Axis.ZN.rotationDegrees(180f));
		pose.translate(0f, -1.5f, 0f);
	}

	/**
	 * draw re-parses the model through parseModel on every call, passing an empty keyframe map, so
	 * no channel is animated.
	 */
	private record Held(JsonContainer.Entry meta, BBModel model, TextureAtlasSprite sprite, RenderType layer, CardinalLighting lighting) {
		void draw(PoseStack pose, VertexConsumer vc, int light) {
			AnimatedRenderer.parseModel(meta, model, Map.of()).renderShaded(pose, vc, light, OverlayTexture.NO_OVERLAY, sprite, lighting);
		}
	}

	/**
	 * A null name returns null without touching the cache. Any other name maps to
	 * assets/decocraft/models/bbmodel/<name>.bbmodel; a name "lute" reads lute.bbmodel. A failed
	 * parse is stored as an empty Optional, so it is not retried until clear.
	 */
	private static BBModel model(String name) {
		if (name == null) return null;
		return MODELS.computeIfAbsent(name, n -> Optional.ofNullable(
				JsonParser.parseModel("assets/decocraft/models/bbmodel/" + n + ".bbmodel"))).orElse(null);
	}
}
