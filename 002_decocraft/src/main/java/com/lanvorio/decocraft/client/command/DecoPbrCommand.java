/*
 * Registers the client-only /decocraft pbr command tree and sends each form to its handler. The
 * bare form goes to status, which prints the master switch, the strength, whether the material
 * atlas is ready, the material of the block under the crosshair and the key list. A single word
 * either toggles a static diagnostic flag (profile, gpuparts, gpuparticles, gputimer), sets the
 * master switch or prints usage. Two words either set the pre-pass or master switch, or parse a
 * number and pass it to Config.setPbrValue. status reaches lookedAtMaterial, which resolves the
 * crosshair block through decorefOf and then ModuleBlocks.MAT_TO_ENTRY.
 */
package com.lanvorio.decocraft.client.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.particles.DecoGpuParticles;
import com.lanvorio.decocraft.client.pbr.DecoGpuTimer;
import com.lanvorio.decocraft.client.pbr.DecoMaterialAtlas;
import com.lanvorio.decocraft.client.pbr.DecoProfiler;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;
import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.blocks.RecordPlayerBlock;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Editor commands for the client-side material/PBR pass. All client commands, like the
 *  other Decocraft client commands. */
@Environment(EnvType.CLIENT)
public final class DecoPbrCommand {

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private DecoPbrCommand() {}

    /**
     * Only a listener is added here; the command tree is built later, when the Fabric client
     * command event fires.
     */
    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommands.literal("decocraft")
                .then(ClientCommands.literal("pbr")
                // Bare command prints master switch, strength and diagnostics, so the
                // "no materials" / "unknown key" causes are obvious from in-game.
                .executes(DecoPbrCommand::status)
                .then(ClientCommands.argument("key", StringArgumentType.word())
                    .executes(ctx -> {
                        // The one-word form shares the "key" argument with the two-word form
                        // below, so a numeric key typed without a value lands in the default
                        // branch and returns 0.
                        String key = StringArgumentType.getString(ctx, "key");
                        // Matching uses the lowercased word, so "Profile" or "ON" work here, while
                        // the two-word branch compares keys exactly.
                        switch (key.toLowerCase()) {
                            case "profile" -> {
                                // /decocraft pbr profile: starts the profiler, which reports a table.
                                DecoProfiler.start();
                                ctx.getSource().sendFeedback(Component.literal(
                                    "profiling: stand still and leave the mouse alone until the table appears"));
                                return 1;
                            }
                            case "gpuparts" -> {
                                // /decocraft pbr gpuparts: flip the moving-parts posing between
                                // GPU and CPU so the two can be compared.
                                AnimatedGpuRenderer.skinEnabled = !AnimatedGpuRenderer.skinEnabled;
                                // Each toggle flips a static flag and echoes the state after the
                                // flip, so repeating the command alternates on and off; the
                                // command itself writes nothing to the config.
                                ctx.getSource().sendFeedback(Component.literal("gpu parts "
                                    + (AnimatedGpuRenderer.skinEnabled
                                    ? "on: moving parts posed on the GPU"
                                    : "off: moving parts posed on the CPU")));
                                return 1;
                            }
                            case "gpuparticles" -> {
                                // /decocraft pbr gpuparticles: moves the steady Decocraft particles to the GPU.
                                DecoGpuParticles.enabled = !DecoGpuParticles.enabled;
                                ctx.getSource().sendFeedback(Component.literal("gpu particles "
                                    + (DecoGpuParticles.enabled
                                    ? "on: the steady particles (candles, embers, sinks, cauldrons, "
                                        + "sprinklers, brooms, dust...) are worked out on the GPU"
                                    : "off: every particle on the CPU (new ones; those in the air finish)")));
                                return 1;
                            }
                            case "gputimer" -> {
                                // /decocraft pbr gputimer: measure how long the GPU takes each frame
                                // and log it.
                                DecoGpuTimer.ENABLED = !DecoGpuTimer.ENABLED;
                                ctx.getSource().sendFeedback(Component.literal("gpu timer "
                                    + (DecoGpuTimer.ENABLED
                                    ? "on: averages every 300 frames and each slow frame go to the log "
                                        + "(GPU TIMER / GPU SPIKE)"
                                    : "off")));
                                return 1;
                            }
                            // These labels cover both true and false words, and parseBool decides
                            // between them, so "off", "false" and "0" reach the same assignment
                            // and store false; while Config.renderingLocked() is true even "on"
                            // stores false, and the reply shows the value actually stored.
                            case "on", "off", "true", "false", "1", "0" -> {
                                // /decocraft pbr on|off: master switch, separate from the slider values.
                                Config.pbrEnabled = parseBool(key) && !Config.renderingLocked();
                                ctx.getSource().sendFeedback(Component.literal(
                                    "pbr enabled = " + Config.pbrEnabled));
                                return 1;
                            }
                            default -> {
                                ctx.getSource().sendFeedback(Component.literal(
                                    "usage: /decocraft pbr <key> <value>, /decocraft pbr on|off"));
                                // Returning 0 reports zero successes to Brigadier for an
                                // unrecognised single word.
                                return 0;
                            }
                        }
                    })
                    .then(ClientCommands.argument("value", StringArgumentType.word())
                        .executes(ctx -> {
                            // In the two-word form, "prepass" and "enabled" are matched exactly
                            // and case-sensitively before any number parsing, so they take on/off
                            // words rather than numbers.
                            String key = StringArgumentType.getString(ctx, "key");
                            String raw = StringArgumentType.getString(ctx, "value");
                            // This follows the master switch's rule of parseBool(raw) forced false
                            // while rendering is locked; e.g. "prepass yes" stores false, since
                            // only true, on and 1 count.
                            if (key.equals("prepass")) {
                                // The terrain depth pre-pass switch, handled before the numeric keys.
                                Config.terrainDepthPrepass = parseBool(raw) && !Config.renderingLocked();
                                ctx.getSource().sendFeedback(Component.literal(
                                    "terrain depth pre-pass = " + Config.terrainDepthPrepass));
                                return 1;
                            }
                            if (key.equals("enabled")) {
                                // On and off is a switch, not a level; it does not belong in the keys.
                                Config.pbrEnabled = parseBool(raw) && !Config.renderingLocked();
                                ctx.getSource().sendFeedback(Component.literal(
                                    "pbr enabled = " + Config.pbrEnabled));
                                return 1;
                            }
                            // Every other key needs a float; Float.parseFloat also accepts forms
                            // such as "1e-1" or "NaN", and no range is checked here.
                            float value;
                            try {
                                value = Float.parseFloat(raw);
                            } catch (NumberFormatException e) {
                                ctx.getSource().sendFeedback(Component.literal(
                                    "value must be a number: " + raw));
                                return 0;
                            }
                            // The boolean from setPbrValue decides the reply: true gets an
                            // action-bar confirmation, and false falls through to the list of
                            // Config.PBR_KEYS. The float prints in Java's form, e.g. an input of
                            // "2" shows as "2.0".
                            if (Config.setPbrValue(key, value)) {
                                // Confirm on the action bar rather than in chat.
                                ctx.getSource().getPlayer().sendOverlayMessage(
                                    Component.literal("pbr " + key + " = " + value));
                                return 1;
                            }
                            ctx.getSource().sendFeedback(Component.literal(
                                "unknown key; keys: " + String.join(", ", Config.PBR_KEYS)));
                            return 0;
                        }))))));
    }

    /**
     * Only "true", "on" and "1" give true, in any case; lowercasing with Locale.ROOT ignores the
     * system locale, and every other word, typos included, gives false.
     */
    private static boolean parseBool(String raw) {
        String v = raw.toLowerCase(Locale.ROOT);
        return v.equals("true") || v.equals("on") || v.equals("1");
    }

    /**
     * Always returns 1. Locale.ROOT keeps a dot in the strength, e.g. 0.8 prints as "0.80", and
     * "MISSING" appears when DecoMaterialAtlas.material() is null.
     */
    private static int status(CommandContext<FabricClientCommandSource> ctx) {
        FabricClientCommandSource src = ctx.getSource();
        src.sendFeedback(Component.literal(String.format(Locale.ROOT,
            "pbr enabled %s, strength %.2f, materials %s",
            Config.pbrEnabled, Config.pbrStrength, DecoMaterialAtlas.material() != null ? "ready" : "MISSING")));
        // Printed only when the crosshair resolves to a Decocraft block that has a known entry.
        String material = lookedAtMaterial();
        if (material != null) {
            src.sendFeedback(Component.literal("looking at material " + material));
        }
        // "enabled" is listed by hand because the two-word branch handles it before
        // Config.setPbrValue is ever consulted.
        src.sendFeedback(Component.literal(
            "keys: enabled, " + String.join(", ", Config.PBR_KEYS)));
        return 1;
    }

    /** The material of the Decocraft block the player is looking at, or {@code null} when the
     *  crosshair is elsewhere; for checking a decoref material by hand. */
    private static String lookedAtMaterial() {
        Minecraft mc = Minecraft.getInstance();
        // Returns null when there is no level or the hit result is not a BlockHitResult; the
        // pattern binds hit for the block lookup.
        if (mc.level == null || !(mc.hitResult instanceof BlockHitResult hit)) return null;
        BlockState state = mc.level.getBlockState(hit.getBlockPos());
        // Non-Decocraft blocks and Decocraft blocks without meta give a null decoref and end here.
        String decoref = decorefOf(state.getBlock());
        if (decoref == null) return null;
        // A decoref missing from ModuleBlocks.MAT_TO_ENTRY also yields null, so status prints no
        // material line instead of a placeholder.
        JsonContainer.Entry entry = ModuleBlocks.MAT_TO_ENTRY.get(decoref);
        return entry == null ? null : entry.material;
    }

    /** @return the id kept in the block's meta (its decoref, else its material, as the block is
     *  registered), or {@code null} for other blocks or blocks without meta. */
    private static String decorefOf(Block block) {
        // The three block classes are tested in turn, each reading its own meta field; a block
        // matching none of them falls through to the final null.
        if (block instanceof DecocraftBlock deco) return DecoBenches.idOf(deco.meta);
        if (block instanceof DecoAnimatedBlock anim) return DecoBenches.idOf(anim.meta);
        if (block instanceof RecordPlayerBlock rec) return DecoBenches.idOf(rec.meta);
        return null;
    }
}
