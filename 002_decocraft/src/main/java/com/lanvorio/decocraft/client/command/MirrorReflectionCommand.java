/*
 * Registers three client subcommands under /decocraft that read or change the mirror reflection
 * settings held in Config. With no argument each one prints its current value. With an argument it
 * stores the value, releases mirror textures through MirrorTextureManager.releaseAll where the
 * change calls for it, and calls Config.persistMirrorReflection before it confirms.
 */
package com.lanvorio.decocraft.client.command;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.render.mirror.MirrorTextureManager;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

/**
 * {@code /decocraft mirror_reflection}, {@code mirror_pixels} and {@code mirror_snap}: the
 * client-side mirror reflection settings.
 *
 * <p>Each change is written back to the config file.
 */
public final class MirrorReflectionCommand {

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private MirrorReflectionCommand() {}

    /**
     * Only a listener is added; Brigadier merges these literals under the "decocraft" root that
     * the other client commands also register.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
            ClientCommands.literal("decocraft")
                // On its own it answers with the current value, like the other toggles.
                .then(ClientCommands.literal("mirror_reflection")
                    .executes(ctx -> {
                        ctx.getSource().sendFeedback(Component.literal(
                            "mirror_reflection = " + Config.mirrorReflectionEnabled));
                        return 1;
                    })
                    .then(ClientCommands.argument("enabled", BoolArgumentType.bool())
                        .executes(ctx -> setEnabled(ctx, BoolArgumentType.getBool(ctx, "enabled")))))
                // Reflection texels per block; 0 keeps the fixed resolution. Changing it
                // releases the existing mirror textures.
                .then(ClientCommands.literal("mirror_pixels")
                    .executes(ctx -> {
                        ctx.getSource().sendFeedback(Component.literal(
                            "mirror_pixels = " + Config.mirrorPixelsPerBlock
                            + " per block (0 = fixed resolution, smooth)"));
                        return 1;
                    })
                    .then(ClientCommands.argument("pixels", IntegerArgumentType.integer(0, 128))
                        .executes(ctx -> {
                            // The 0 to 128 bounds are enforced by the integer argument, so
                            // out-of-range input is rejected before this runs. The value is stored
                            // first, then the textures are released, then persistence runs, so
                            // persistMirrorReflection sees the new value.
                            Config.mirrorPixelsPerBlock = IntegerArgumentType.getInteger(ctx, "pixels");
                            // Textures are released on every change, even when the same number is
                            // entered again.
                            MirrorTextureManager.releaseAll();
                            Config.persistMirrorReflection();
                            ctx.getSource().sendFeedback(Component.literal(
                                "mirror_pixels = " + Config.mirrorPixelsPerBlock + " (saved)"));
                            return 1;
                        })))
                // How far the reflection follows the player in steps, in blocks; 0 tracks
                // continuously.
                .then(ClientCommands.literal("mirror_snap")
                    .executes(ctx -> {
                        ctx.getSource().sendFeedback(Component.literal(
                            "mirror_snap = " + Config.mirrorSnapBlocks + " blocks (0 = continuous)"));
                        return 1;
                    })
                    .then(ClientCommands.argument("blocks", FloatArgumentType.floatArg(0f, 4f))
                        .executes(ctx -> {
                            // The 0 to 4 range comes from the float argument, e.g. 0.5 gives
                            // half-block steps. Unlike mirror_pixels, no textures are released
                            // here.
                            Config.mirrorSnapBlocks = FloatArgumentType.getFloat(ctx, "blocks");
                            Config.persistMirrorReflection();
                            ctx.getSource().sendFeedback(Component.literal(
                                "mirror_snap = " + Config.mirrorSnapBlocks + " (saved)"));
                            return 1;
                        })))
        ));
    }

    /**
     * Called by the mirror_reflection bool argument. Textures are released only when turning off;
     * turning on allocates nothing here.
     */
    private static int setEnabled(CommandContext<FabricClientCommandSource> ctx, boolean value) {
        Config.mirrorReflectionEnabled = value;
        if (!value) MirrorTextureManager.releaseAll();
        Config.persistMirrorReflection();
        // The Sodium/Iris note is added only when turning on while Config.FOREIGN_RENDERER is
        // true, and the setting is stored and saved in either case.
        ctx.getSource().sendFeedback(Component.literal(
            "mirror_reflection = " + value + " (saved)"
            + (value && Config.FOREIGN_RENDERER ? "; not drawn while Sodium or Iris is installed" : "")));
        return 1;
    }
}
