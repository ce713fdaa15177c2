/*
 * Declares and attaches the four extra colour targets that PBR pipelines write beside their base
 * colour. At pipeline registration, extraTargets fills the extra slots and hasOurExtras recognises
 * a list that already carries them. At pass creation, extraAttachments always appends exactly
 * EXTRA attachments: real views on the main-colour level pass, unused placeholders elsewhere. A
 * weak set records writer pipelines, and the public plainPass flag forces placeholders.
 */
package com.lanvorio.decocraft.client.render;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.BlendFactor;
import com.mojang.blaze3d.systems.RenderPassDescriptor;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.lanvorio.decocraft.client.pbr.DecoBloom;
import com.lanvorio.decocraft.client.pbr.DecoReflections;
import com.lanvorio.decocraft.mixin.DecocraftClientMixinPlugin;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import org.jspecify.annotations.Nullable;

/**
 * Extra colour outputs of the PBR pipelines: the tile mask and the normal/spec/refl geometry
 * targets, declared on pipelines and attached to the main-colour level pass.
 */
public final class DecoOutputs {

    /**
     * Extra colour attachments after the base target: tile mask, normal, specular, reflections.
     */
    public static final int EXTRA = 4;

    public static final String MASK_OVER_ALPHA = "DECO_MASK_OVER_ALPHA";

    private DecoOutputs() {
    }

    /** Whether PBR is enabled for the client. */
    public static boolean enabled() {
        return DecocraftClientMixinPlugin.PBR;
    }

    // ---------------- pipeline output declarations ----------------

    /**
     * Fills into[1..] for the pipeline being registered: the tile mask (same blend, written only when
     * the pipeline writes colour) and the normal/spec/refl targets (same blend, written only when the
     * pipeline writes colour without blending). Returns true when the pipeline writes colour and
     * blends with a SRC_ALPHA source factor.
     */
    public static boolean extraTargets(ColorTargetState color0, boolean alwaysFullWrite, ColorTargetState[] into) {
        Optional<BlendFunction> blend = color0.blendFunction();
        // Targets stay live only when the caller asks for full writes and the base write mask is
        // non-zero; otherwise every extra gets mask 0, so it is declared but never written.
        boolean live = alwaysFullWrite && color0.writeMask() != 0;
        into[1] = new ColorTargetState(blend, DecoBloom.MASK_FORMAT, live ? 0xF : 0);
        // Geometry targets also require no blending: a blended pipeline with mask 0xF still gets
        // 0xF on the tile mask but 0 on normal, spec and refl.
        int geo = (live && blend.isEmpty()) ? 0xF : 0;
        // Slots 2 to 4 get RGBA8 with the base blend, so the caller's array must hold at least 1 +
        // EXTRA entries.
        for (int i = 2; i < 1 + EXTRA; i++) {
            into[i] = new ColorTargetState(blend, GpuFormat.RGBA8_UNORM, geo);
        }
        return live && blend.isPresent() && blend.get().color().sourceFactor() == BlendFactor.SRC_ALPHA;
    }

    /** True when the target list carries exactly our extra targets after the base target. */
    public static boolean hasOurExtras(ColorTargetState[] formats, int colorCount) {
        // Exactly five targets are required; a list of four or six is rejected before any slot is
        // read.
        if (colorCount != 1 + EXTRA || formats[0] == null) {
            return false;
        }
        for (int i = 1; i <= EXTRA; i++) {
            ColorTargetState t = formats[i];
            GpuFormat want = i == 1 ? DecoBloom.MASK_FORMAT : GpuFormat.RGBA8_UNORM;
            // Every extra must share the blend of slot 1, so mixed blends among the extras also
            // reject the list.
            if (t == null || t.format() != want || !t.blendFunction().equals(formats[1].blendFunction())) {
                return false;
            }
        }
        return true;
    }

    // ---------------- shim-pipeline registry ----------------

    private static final Set<RenderPipeline> WRITERS = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Weak keys let a pipeline be collected without removal; WeakHashMap is not thread-safe, so
     * every access locks the set.
     */
    public static void registerWriter(RenderPipeline pipeline) {
        synchronized (WRITERS) {
            WRITERS.add(pipeline);
        }
    }

    public static boolean writes(@Nullable RenderPipeline pipeline) {
        if (pipeline == null) {
            return false;
        }
        synchronized (WRITERS) {
            return WRITERS.contains(pipeline);
        }
    }

    // ---------------- geometry-pass attachment override ----------------

    /** When set, passes get only unused placeholders for the extra attachments. */
    public static boolean plainPass;

    /**
     * Adds the extra colour attachments to a pass: on the main-colour level pass the tile mask plus
     * the normal/spec/refl views (as far as the patched buffer count allows), otherwise unused
     * placeholders, so the attachment count stays the same.
     */
    public static void extraAttachments(RenderPassDescriptor descriptor) {
        GpuTextureView color0 = descriptor.colorAttachments().get(0).textureView();
        // Real views need plainPass off, an active bloom frame, attachment 0 on the main colour
        // texture and a mask view; any failed condition falls back to placeholders.
        boolean deferred = !plainPass && DecoBloom.frameActive() && color0 != null
                && color0.texture() == DecoBloom.mainColor() && DecoBloom.maskView() != null;
        if (!deferred) {
            for (int i = 0; i < EXTRA; i++) {
                descriptor.withUnusedColorAttachment();
            }
            return;
        }
        descriptor.withColorAttachment(DecoBloom.maskView(), Optional.empty());
        // With 4 patched buffers, normal and spec attach and refl becomes a placeholder; with 5 or
        // more all three attach; below 4 all three are placeholders.
        int p = DecoBloom.patchedBuffers();
        attachOrSkip(descriptor, p >= 4 ? DecoReflections.normalView() : null);
        attachOrSkip(descriptor, p >= 4 ? DecoReflections.specView() : null);
        attachOrSkip(descriptor, p >= 5 ? DecoReflections.reflView() : null);
    }

    private static void attachOrSkip(RenderPassDescriptor d, @Nullable GpuTextureView view) {
        // A missing or closed view still takes its slot as an unused attachment, keeping later
        // attachments at their declared indices.
        if (view != null && !view.isClosed()) {
            d.withColorAttachment(view, Optional.empty());
        } else {
            d.withUnusedColorAttachment();
        }
    }
}
