// Stand-in for Blaze3d's RenderPipeline: shaders, defines, targets and state of one draw pipeline, built from snippets.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;
    private final Map<Integer, VertexFormat> vertexBindings;
    private final PrimitiveTopology topology;

    /** Only what the stand-in reads back is kept: nothing is compiled. */
    private RenderPipeline(Builder b) {
        // A builder with no location gives a pipeline with a null location here, where Blaze3d's
        // build throws IllegalStateException for a missing location or shader.
        location = b.location.orElse(null);
        vertexBindings = Map.copyOf(b.vertexBindings);
        topology = b.topology;
    }

    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) b.apply(s.builder);
        return b;
    }

    public Identifier getLocation() { return location; }
    public VertexFormat getVertexFormatBinding(int slot) { return vertexBindings.get(slot); }
    public PrimitiveTopology getPrimitiveTopology() { return topology; }

    @Override
    public String toString() { return String.valueOf(location); }

    /** A reusable part of a builder's settings. */
    public record Snippet(Builder builder) {
    }

    public static class Builder {
        private Optional<Identifier> location = Optional.empty();
        private Optional<Identifier> vertexShader = Optional.empty();
        private Optional<Identifier> fragmentShader = Optional.empty();
        private final Map<String, Object> defines = new HashMap<>();
        private Optional<List<BindGroupLayout>> bindGroupLayouts = Optional.empty();
        private final ColorTargetState[] colorTargetStates = new ColorTargetState[8];
        private int activeColorTargetStateCount;
        private Optional<DepthStencilState> depthStencilState = Optional.of(DepthStencilState.DEFAULT);
        private boolean cull = true;
        private final Map<Integer, VertexFormat> vertexBindings = new HashMap<>();
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;

        private void apply(Builder o) {
            if (o.location.isPresent()) location = o.location;
            if (o.vertexShader.isPresent()) vertexShader = o.vertexShader;
            if (o.fragmentShader.isPresent()) fragmentShader = o.fragmentShader;
            defines.putAll(o.defines);
            if (o.bindGroupLayouts.isPresent()) {
                List<BindGroupLayout> all = new ArrayList<>(bindGroupLayouts.orElse(List.of()));
                all.addAll(o.bindGroupLayouts.get());
                bindGroupLayouts = Optional.of(all);
            }
            if (o.activeColorTargetStateCount > 0) {
                System.arraycopy(o.colorTargetStates, 0, colorTargetStates, 0, o.activeColorTargetStateCount);
                activeColorTargetStateCount = o.activeColorTargetStateCount;
            }
            depthStencilState = o.depthStencilState;
            cull = o.cull;
            vertexBindings.putAll(o.vertexBindings);
            topology = o.topology;
        }

        public Builder withLocation(Identifier location) { this.location = Optional.of(location); return this; }
        public Builder withVertexShader(Identifier shader) { vertexShader = Optional.of(shader); return this; }
        public Builder withFragmentShader(Identifier shader) { fragmentShader = Optional.of(shader); return this; }
        public Builder withShaderDefine(String name) { defines.put(name, ""); return this; }
        public Builder withShaderDefine(String name, int value) { defines.put(name, value); return this; }
        public Builder withShaderDefine(String name, float value) { defines.put(name, value); return this; }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            List<BindGroupLayout> all = new ArrayList<>(bindGroupLayouts.orElse(List.of()));
            all.add(layout);
            bindGroupLayouts = Optional.of(all);
            return this;
        }

        /** Sets the first colour target. */
        public Builder withColorTargetState(ColorTargetState state) {
            colorTargetStates[0] = state;
            activeColorTargetStateCount = Math.max(1, activeColorTargetStateCount);
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) { depthStencilState = Optional.of(state); return this; }
        public Builder withDepthStencilState(Optional<DepthStencilState> state) { depthStencilState = state; return this; }
        public Builder withCull(boolean cull) { this.cull = cull; return this; }
        public Builder withVertexBinding(int slot, VertexFormat format) { vertexBindings.put(slot, format); return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology topology) { this.topology = topology; return this; }

        public Snippet buildSnippet() {
            Builder copy = new Builder();
            copy.apply(this);
            return new Snippet(copy);
        }

        public RenderPipeline build() { return new RenderPipeline(this); }
    }
}
