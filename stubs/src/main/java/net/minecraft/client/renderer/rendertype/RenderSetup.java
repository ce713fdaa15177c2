// Stand-in for Minecraft's RenderSetup: the pipeline, textures and flags of a render type.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public record RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures, boolean useLightmap, boolean useOverlay,
                          boolean affectsCrumbling, boolean sortOnUpload, OutputTarget outputTarget, OutlineProperty outline) {
    public static RenderSetupBuilder builder(RenderPipeline pipeline) { return new RenderSetupBuilder(pipeline); }

    public enum OutlineProperty {
        NONE, IS_OUTLINE, AFFECTS_OUTLINE
    }

    public static class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean useLightmap, useOverlay, affectsCrumbling, sortOnUpload;
        private OutputTarget outputTarget = OutputTarget.MAIN_TARGET;
        private OutlineProperty outline = OutlineProperty.NONE;

        RenderSetupBuilder(RenderPipeline pipeline) { this.pipeline = pipeline; }

        public RenderSetupBuilder withTexture(String sampler, Identifier texture) { textures.put(sampler, texture); return this; }
        public RenderSetupBuilder useLightmap() { useLightmap = true; return this; }
        public RenderSetupBuilder useOverlay() { useOverlay = true; return this; }
        public RenderSetupBuilder affectsCrumbling() { affectsCrumbling = true; return this; }
        public RenderSetupBuilder sortOnUpload() { sortOnUpload = true; return this; }
        public RenderSetupBuilder setOutputTarget(OutputTarget target) { outputTarget = target; return this; }
        public RenderSetupBuilder setOutline(OutlineProperty outline) { this.outline = outline; return this; }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, Map.copyOf(textures), useLightmap, useOverlay, affectsCrumbling, sortOnUpload, outputTarget, outline);
        }
    }
}
