/*
 * Wraps each two-argument Logger.warn call in GlProgram.setupBindGroupLayouts. It drops a call
 * whose message is one of the two uniform kinds and that names a "Deco" shader or uniform in
 * either argument. Every other call is forwarded unchanged.
 */
package com.lanvorio.decocraft.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.opengl.GlProgram;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Mutes the known uniform warnings for our own shaders (names starting with "Deco"): the
 * "Found unknown and unsupported uniform" and "does not use" messages. Every other warning still prints.
 * <p>
 * Not (require = 1): where the target differs, the warnings simply stay unmuted.
 */
@Mixin(GlProgram.class)
public abstract class GlProgramMixin {
    @WrapOperation(
            require = 0,
            method = "setupBindGroupLayouts",
            at = @At(value = "INVOKE", target = "Lorg/slf4j/Logger;warn(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V")
    )
    private void decocraft$muteKnownUniformWarnings(Logger logger, String message, Object name, Object shaderName, Operation<Void> original) {
        // Example: such a message with arguments "Foo" and "DecoGlass" is dropped, while one with
        // "Foo" and "Glass" still prints. A null message always prints.
        if (message != null && (ours(name) || ours(shaderName))
                && (message.startsWith("Found unknown and unsupported uniform") || message.contains("does not use"))) {
            return;
        }
        original.call(logger, message, name, shaderName);
    }

    @Unique
    private static boolean ours(Object arg) {
        // Arguments that are not Strings, null included, never count as ours.
        return arg instanceof String s && s.startsWith("Deco");
    }
}
