// Stand-in for Blaze3d's BindGroupLayout: the named samplers and uniforms a pipeline binds.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.shaders.UniformType;
import java.util.ArrayList;
import java.util.List;

public record BindGroupLayout(List<String> samplers, List<String> uniforms) {
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final List<String> samplers = new ArrayList<>();
        private final List<String> uniforms = new ArrayList<>();

        public Builder withSampler(String name) { samplers.add(name); return this; }
        public Builder withUniform(String name, UniformType type) { uniforms.add(name); return this; }
        public BindGroupLayout build() { return new BindGroupLayout(List.copyOf(samplers), List.copyOf(uniforms)); }
    }
}
