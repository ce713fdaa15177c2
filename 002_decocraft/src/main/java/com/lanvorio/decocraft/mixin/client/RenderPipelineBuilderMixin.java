/*
 * Edits a RenderPipeline.Builder's shadowed fields just before build and records the finished
 * pipeline afterwards. The two hooks share decocraft$writesOutputs, which the HEAD hook must set
 * before the RETURN hook reads it during the same build.
 */
package com.lanvorio.decocraft.mixin.client;

import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.lanvorio.decocraft.client.render.DecoBindings;
import com.lanvorio.decocraft.client.render.DecoOutputs;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Pipelines with patched or own shaders get our bind group layout. When the output extension is enabled,
 * pipelines with at most one color target (or with our extras already set) get our extra color targets,
 * and DECO_MASK_OVER_ALPHA is defined when the extra targets ask for it. On return the pipelines are
 * registered with DecoBindings and, for patched writers, with DecoOutputs.
 */
@Mixin(RenderPipeline.Builder.class)
public abstract class RenderPipelineBuilderMixin {
    @Shadow private Optional<Identifier> vertexShader;
    @Shadow private Optional<Identifier> fragmentShader;
    @Shadow private Optional<List<BindGroupLayout>> bindGroupLayouts;
    @Shadow @Final private ColorTargetState[] colorTargetStates;
    @Shadow private int activeColorTargetStateCount;
    /**
     * True only when this build widened the outputs and its shaders are patched.
     */
    @Unique private boolean decocraft$writesOutputs;

    @Inject(method = "build", at = @At("HEAD"))
    private void decocraft$declareOurs(CallbackInfoReturnable<RenderPipeline> cir) {
        boolean patched = DecoBindings.patched(vertexShader, fragmentShader);
        if (patched || DecoBindings.ownShaders(vertexShader, fragmentShader)) {
            // withLayout receives the current Optional, which may be empty, and its result always
            // replaces it.
            bindGroupLayouts = Optional.of(DecoBindings.withLayout(bindGroupLayouts));
        }
        // Output extension: only for pipelines with at most one color target or with our extras already set.
        decocraft$writesOutputs = false;
        // The flag was reset just above, so a builder built twice does not carry over the first
        // build's value.
        if (DecoOutputs.enabled() && (activeColorTargetStateCount <= 1
                || DecoOutputs.hasOurExtras(colorTargetStates, activeColorTargetStateCount))) {
            // With no active target, ColorTargetState.DEFAULT becomes slot 0. With one target, the
            // existing slot 0 is written back unchanged.
            ColorTargetState primary = activeColorTargetStateCount == 0 ? ColorTargetState.DEFAULT : colorTargetStates[0];
            colorTargetStates[0] = primary;
            // extraTargets is handed the whole array, and its boolean result alone decides the
            // define.
            if (DecoOutputs.extraTargets(primary, patched, colorTargetStates)) {
                ((RenderPipeline.Builder) (Object) this).withShaderDefine("DECO_MASK_OVER_ALPHA");
            }
            // Five active targets mean build reads slots 0 to 4, with slot 0 being the primary set
            // above.
            activeColorTargetStateCount = 5;
            // Only patched shaders become output writers. Own shaders get the wider targets but
            // are not registered with DecoOutputs.
            decocraft$writesOutputs = patched;
        }
    }

    @Inject(method = "build", at = @At("RETURN"))
    private void decocraft$remember(CallbackInfoReturnable<RenderPipeline> cir) {
        // The shader test is repeated on the builder's fields rather than kept from HEAD.
        if (DecoBindings.patched(vertexShader, fragmentShader) || DecoBindings.ownShaders(vertexShader, fragmentShader)) {
            DecoBindings.register(cir.getReturnValue());
        }
        if (decocraft$writesOutputs) {
            DecoOutputs.registerWriter(cir.getReturnValue());
        }
    }
}
