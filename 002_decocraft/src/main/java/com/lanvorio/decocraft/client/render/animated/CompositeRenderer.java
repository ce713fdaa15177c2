/*
 * Renders an animated block, optionally with a second composite model drawn over it and a mirror
 * pane. extractRenderState decides per frame whether the composite applies and which texture it
 * uses, and records a node to leave out when the block is a mirror. submit then brackets geometry
 * and crack drawing between beginSubmit and endSubmit, and draws the pane afterwards.
 * renderGeometry and bones both rebuild the composite from the model cache and the same composite
 * settings, so the two paths stay in step. Both static caches live for the whole client and are
 * emptied together by clearSpriteCache.
 */
package com.lanvorio.decocraft.client.render.animated;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.pbr.DecoModelBoxes;
import com.lanvorio.decocraft.client.pbr.DecoUnlitSprites;
import com.lanvorio.decocraft.client.render.DecoBuffers;
import com.lanvorio.decocraft.client.render.mirror.MirrorRenderer;
import com.lanvorio.decocraft.client.render.mirror.MirrorTextureManager;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.models.bbmodel.BBModel;
import com.lanvorio.decocraft.models.bbmodel.BBModelLoader;
import com.lanvorio.decocraft.models.bbmodel.DecoTranslucency;
import com.lanvorio.decocraft.utils.JsonParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.ObjIntConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * Renders animated blocks together with an optional composite model overlay and mirror pane.
 */
public class CompositeRenderer extends AnimatedRenderer {

  /**
   * Atlas identifier that every render type requested in this class is keyed on, for the main
   * model and the composite alike.
   */
  private static final Identifier BLOCK_ATLAS =
      Identifier.fromNamespaceAndPath("minecraft", "textures/atlas/blocks.png");

  /**
   * Shared by all instances and never evicted except through clearSpriteCache.
   */
  private static Map<String, TextureAtlasSprite> SPRITE_CACHE = new HashMap<>();
  /**
   * May hold null values: a model that failed to load is stored as null so it is not read again on
   * every frame.
   */
  private static Map<String, BBModel> COMPOSITE_MODEL_CACHE = new HashMap<>();

  /**
   * Empties both caches, so composite models are read again from disk on their next use.
   */
  public static void clearSpriteCache() {
    SPRITE_CACHE.clear();
    COMPOSITE_MODEL_CACHE.clear();
  }

  public CompositeRenderer(BlockEntityRendererProvider.Context ctx) {
    super(ctx);
  }

  /**
   * Returns the cached model or loads it once; returns null when the resource is absent or loading
   * throws, and caches that null too.
   */
  protected BBModel loadCompositeModel(String modelName) {
    // containsKey rather than a null check from get, so a cached failure (null) returns at once
    // instead of retrying the load.
    if (COMPOSITE_MODEL_CACHE.containsKey(modelName)) {
      return COMPOSITE_MODEL_CACHE.get(modelName);
    }
    // Path example: modelName "lamp" resolves to assets/decocraft/models/bbmodel/lamp.bbmodel.
    try {
      String modelPath = "assets/decocraft/models/bbmodel/" + modelName + ".bbmodel";
      InputStream stream = JsonParser.openPreferred(modelPath);
      // A null stream (resource not found) falls through to the null cache entry below without
      // logging.
      if (stream != null) {
        BBModelLoader loader = new BBModelLoader();
        BBModel model;
        try {
          model = loader.loadModel(stream);
        } finally {
          stream.close();
        }
        COMPOSITE_MODEL_CACHE.put(modelName, model);
        return model;
      }
    } catch (Exception e) {
      Decocraft.LOGGER.error("Failed to load composite model: " + modelName + ".bbmodel", e);
    }
    // Reached both when the stream was null and after a logged exception.
    COMPOSITE_MODEL_CACHE.put(modelName, null);
    return null;
  }

  @Override
  public CompositeRenderState createRenderState() {
    return new CompositeRenderState();
  }

  /**
   * Adds the composite decision to the animated state so extraction and rendering agree on it.
   */
  public static class CompositeRenderState extends AnimatedRenderState {
    public boolean hasComposite = false;
    public String compositeTextureName = "";

    /**
     * Composite flag weighted by 31 plus the texture name hash; two states that differ only in
     * hasComposite differ by exactly 31.
     */
    @Override
    public int variantHash() {
      return (hasComposite ? 1 : 0) * 31
          + (compositeTextureName == null ? 0 : compositeTextureName.hashCode());
    }
  }

  /**
   * Runs the base extraction first, so meta, blockPos and isValid are filled before the composite
   * and mirror checks read them.
   */
  @Override
  public void extractRenderState(AnimatedTileEntity te,
      AnimatedRenderState state,
      float partialTick,
      Vec3 cameraPos,
      ModelFeatureRenderer.@Nullable CrumblingOverlay crumblingOverlay) {
    super.extractRenderState(te, state, partialTick, cameraPos, crumblingOverlay);

    // Composite
    if (state instanceof CompositeRenderState compositeState && state.meta != null) {
      // The composite applies when a composite model is named and either no "during" animation is
      // set or it equals the tile entity's current animation name.
      if (state.meta.composite != null && state.meta.composite.model != null
          && (state.meta.composite.during == null
          || state.meta.composite.during.equals(te.getAnimationName()))) {
        compositeState.hasComposite = true;
        // An explicit composite texture wins; otherwise the main block's texture for the current
        // on/off state is reused.
        compositeState.compositeTextureName =
            state.meta.composite.texture != null ? state.meta.composite.texture
                : DecoUnlitSprites.texture(state.meta, state.off);
      } else {
        compositeState.hasComposite = false;
      }
    }

    // Mirror entries leave out the "mirror_pane" node and need a render target for the pane.
    if (state.isValid && state.meta != null && state.meta.mirror && state.blockPos != null) {
      // The main model is rendered without this node, and drawPane in submit draws it instead.
      state.excludeNode = "mirror_pane";
      // Makes sure the pane's render target exists before submit draws into it.
      MirrorTextureManager.getOrCreate(state.blockPos);
    }
  }

  @Override
  public void submit(AnimatedRenderState state, PoseStack poseStack,
      SubmitNodeCollector submitNodeCollector, CameraRenderState cam) {
    // The profiler section is popped in the outer finally, so the early returns below still leave
    // it balanced.
    ProfilerFiller profiler = Profiler.get();
    profiler.push("decocraft_composite");
    try {
      if (!state.isValid || state.meta == null || state.model == null) {
        return;
      }
      // endSubmit always runs in the finally, even when submitDisplayOnly ends the frame early or
      // drawing throws.
      beginSubmit();
      try {
        // When this returns true, geometry, cracks and the mirror pane are all skipped for the
        // frame.
        if (submitDisplayOnly(state, poseStack, cam)) {
          return;
        }
        submitGeometry(state, poseStack);
        submitCracks(state, poseStack);
      } finally {
        endSubmit(submitNodeCollector);
      }
      // excludeNode is set only for mirror entries in extractRenderState, so it doubles as the
      // flag for drawing the pane.
      if (state.excludeNode != null) {
        // subRotation counts 45 degree steps from 1; for example subRotation 3 gives (3 - 1) * 45
        // = 90 degrees, and 0 falls back to the facing's rotation.
        float yRot = state.subRotation > 0
            ? (state.subRotation - 1) * 45f : state.facing.toYRot();
        MirrorRenderer.drawPane(poseStack, state.meta, state.model, state.blockPos, yRot, state.packedLight, Vec3.ZERO);
      }
    } finally {
      profiler.pop();
    }
  }

  /**
   * Draws the main model and, when enabled, the composite under the same block transform; display
   * items follow except in the ANIMATED part.
   */
  @Override
  public void renderGeometry(AnimatedRenderState state,
      PoseStack poseStack,
      DecoBuffers bufferSource,
      AnimatedModelRenderer.Part part) {
    // The main renderer is parsed from the current keyframes and pose on every call.
    AnimatedModelRenderer mainRenderer =
        parseModel(state.meta, state.model, state.keyframes, state.pose);
    poseStack.pushPose();
    applyBlockTransform(state, poseStack);

    // Entries with a material take their texture from the on/off sprite lookup; all others use the
    // model name as the texture key.
    String mainTexture = state.meta.material != null
        ? DecoUnlitSprites.texture(state.meta, state.off)
        : state.meta.model;
    TextureAtlasSprite mainSprite = spriteFor(mainTexture);
    // Without a main sprite nothing is drawn at all, including the composite and display items;
    // the pose pushed above is still popped.
    if (mainSprite == null) {
      poseStack.popPose();
      return;
    }

    // These stay null or false unless the composite model loads, and the composite draw below is
    // then skipped.
    AnimatedModelRenderer compositeRenderer = null;
    TextureAtlasSprite compositeSprite = null;
    boolean compositeGlass = false;
    if (state.meta.composite != null && state.meta.composite.model != null
        && state instanceof CompositeRenderState compositeState
        && compositeState.hasComposite) {
      BBModel compositeModel = loadCompositeModel(state.meta.composite.model);
      if (compositeModel != null) {
        // A fresh entry carries only scale, transparency and material from the main meta and
        // composite settings; the glass check and the sprite both depend on these.
        JsonContainer.Entry compositeEntry = new JsonContainer.Entry();
        compositeEntry.scale = state.meta.scale;
        compositeEntry.transparency = state.meta.composite.transparency;
        String compositeTex = compositeState.compositeTextureName;
        compositeEntry.material = compositeTex;
        compositeRenderer = parseModel(compositeEntry, compositeModel,
            state.keyframes, state.pose);
        compositeGlass = DecoTranslucency.glass(compositeEntry, compositeModel);
        compositeSprite = spriteFor(compositeTex);
      }
    }

    // The main model skips excludeNode (the mirror pane) and is drawn at full white tint; the
    // composite uses renderShaded and excludes nothing.
    drawSplit(bufferSource, glass(state.meta, state.model),
            (vc, overlay) -> mainRenderer.renderFiltered(poseStack, vc, state.packedLight, overlay, mainSprite,
            null, state.excludeNode, 1f, 1f, 1f, 1f, state.cardinalLighting, part));
    // Copied into locals because the lambda needs effectively final variables.
    if (compositeRenderer != null) {
      AnimatedModelRenderer composite = compositeRenderer;
      TextureAtlasSprite sprite = compositeSprite;
      drawSplit(bufferSource, compositeGlass,
          (vc, overlay) -> composite.renderShaded(poseStack, vc, state.packedLight, overlay, sprite,
          state.cardinalLighting, part));
    }

    poseStack.popPose();

    // Display items are not part of the animated pass.
    if (part != AnimatedModelRenderer.Part.ANIMATED) {
      // Uses the filter for this part so each display item is drawn in only one pass.
      renderDisplayItems(state, poseStack, bufferSource, displayFilter(part));
    }
  }

  /**
   * Draws a model once into the cutout layer, or, for glass models, splits its faces between the
   * cutout and the translucent layer.
   */
  private static void drawSplit(DecoBuffers buffers, boolean glass, ObjIntConsumer<VertexConsumer> draw) {
    // One overlay value is shared by the cutout and translucent passes, and the finally pairs it
    // with endModel.
    int overlay = DecoModelBoxes.beginModelOverlay();
    try {
      // Non-glass models draw all faces once into the cutout layer.
      if (!glass) {
        draw.accept(buffers.getBuffer(DecoBlockRenderTypes.cutout(BLOCK_ATLAS)), overlay);
        return;
      }
      // Filter 1 goes with the cutout pass and filter 2 with the translucent pass, so each face of
      // a glass model reaches only one layer.
      AnimatedModelRenderer.ModelBox.faceFilter(AnimatedModelRenderer.ModelBox.FACES_OPAQUE);
      draw.accept(buffers.getBuffer(DecoBlockRenderTypes.cutout(BLOCK_ATLAS)), overlay);
      AnimatedModelRenderer.ModelBox.faceFilter(AnimatedModelRenderer.ModelBox.FACES_GLASS);
      draw.accept(buffers.getBuffer(DecoBlockRenderTypes.translucent(BLOCK_ATLAS)), overlay);
    } finally {
      // Reset to 0 so later draws are not left filtered, even if a draw throws.
      AnimatedModelRenderer.ModelBox.faceFilter(AnimatedModelRenderer.ModelBox.FACES_ALL);
      DecoModelBoxes.endModel();
    }
  }

  /**
   * Walks the composite's bones after the main model's; returns false when the base walk fails or
   * the composite has no sprite.
   */
  @Override
  public boolean bones(AnimatedRenderer.AnimatedRenderState state, boolean skinning,
      AnimatedRenderer.@Nullable BoneSink sink,
      @Nullable Consumer<Matrix4f> collide) {
    if (!super.bones(state, skinning, sink, collide)) {
      return false;
    }
    // A block with no active composite still counts as success once the base bones were walked.
    if (state.meta.composite == null || state.meta.composite.model == null
        || !(state instanceof CompositeRenderState compositeState)
        || !compositeState.hasComposite) {
      return true;
    }
    // A composite model that failed to load is ignored instead of failing the whole walk.
    BBModel compositeModel = loadCompositeModel(state.meta.composite.model);
    if (compositeModel == null) {
      return true;
    }
    JsonContainer.Entry compositeEntry = new JsonContainer.Entry();
    compositeEntry.scale = state.meta.scale;
    compositeEntry.transparency = state.meta.composite.transparency;
    compositeEntry.material = compositeState.compositeTextureName;
    AnimatedModelRenderer compositeRenderer =
        parseModel(compositeEntry, compositeModel, state.keyframes, state.pose);
    TextureAtlasSprite compositeSprite = spriteFor(compositeState.compositeTextureName);
    // Unlike renderGeometry, a missing composite sprite makes the whole walk report false.
    if (compositeSprite == null) {
      return false;
    }
    // The base layer is always cutout; the translucent layer is added only for glass composites,
    // matching the split in drawSplit.
    RenderType layer = DecoBlockRenderTypes.forTransparency(BLOCK_ATLAS, false);
    RenderType glassLayer = DecoTranslucency.glass(compositeEntry, compositeModel)
        ? DecoBlockRenderTypes.translucent(BLOCK_ATLAS) : null;
    // A new stack starting from identity, so only the block transform is applied, never the
    // caller's pose.
    PoseStack poseStack = new PoseStack();
    poseStack.pushPose();
    applyBlockTransform(state, poseStack);
    walkBones(compositeRenderer, poseStack, skinning,
              compositeSprite, layer, glassLayer, state, sink, collide);
    poseStack.popPose();
    return true;
  }

}
