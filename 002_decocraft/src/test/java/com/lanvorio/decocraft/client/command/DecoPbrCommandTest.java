/*
 * Types /decocraft pbr commands into the real chat screen through Chat.type, then checks the chat
 * lines returned, the action bar message and the static Config fields the commands change. Each
 * test joins the host first and saves pbrEnabled, terrainDepthPrepass and pbrStrength. The
 * after-each hook restores those values and clears the aimed block before leaving, since these
 * static fields would otherwise carry into later tests.
 */
package com.lanvorio.decocraft.client.command;

import static com.lanvorio.decocraft.HostStart.HOST;
import static com.lanvorio.decocraft.client.command.Chat.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.client.particles.DecoGpuParticles;
import com.lanvorio.decocraft.client.pbr.DecoGpuTimer;
import com.lanvorio.decocraft.client.pbr.DecoProfiler;
import com.lanvorio.decocraft.client.render.animated.AnimatedGpuRenderer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /decocraft pbr, looking at x 8000. */
class DecoPbrCommandTest {
    /**
     * The key list as the command prints it, comma-separated, built from Config.PBR_KEYS so the
     * expected text follows that array.
     */
    private static final String KEYS = String.join(", ", Config.PBR_KEYS);
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Config values as they were before the test, put back by leave.
     */
    private boolean pbr, prepass;
    private float strength;

    @BeforeEach
    void join() {
        HOST.join();
        pbr = Config.pbrEnabled;
        prepass = Config.terrainDepthPrepass;
        strength = Config.pbrStrength;
    }

    @AfterEach
    void leave() {
        Config.pbrEnabled = pbr;
        Config.terrainDepthPrepass = prepass;
        Config.pbrStrength = strength;
        mc.hitResult = null;
        HOST.leave();
    }

    @Test
    void theStatusNamesTheSwitchTheStrengthTheMaterialLookedAtAndTheKeys() {
        BlockPos at = new BlockPos(8000, 64, 0);
        // The trunk is placed only in the client level and aimed at directly, so the status can
        // name the material looked at.
        mc.level.setBlock(at, ModuleBlocks.DECOBLOCKS.get("craft_trunk").defaultBlockState(), 3);
        mc.hitResult = new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
        Config.pbrEnabled = true;
        Config.pbrStrength = 0.8f;
        List<String> lines = type("/decocraft pbr");
        // The material atlas is ready once a frame built it.
        assertTrue(lines.get(0).matches("pbr enabled true, strength 0\\.80, materials (ready|MISSING)"), lines.get(0));
        assertEquals(List.of("looking at material craft_trunk", "keys: enabled, " + KEYS), lines.subList(1, 3));
    }

    @Test
    void theStatusNamesTheMaterialOfABlockWhoseEntryHasNoDecoref() {
        BlockPos at = new BlockPos(8001, 64, 0);
        mc.level.setBlock(at, ModuleBlocks.DECOBLOCKS.get("world_stool").defaultBlockState(), 3);
        mc.hitResult = new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
        assertEquals("looking at material world_stool", type("/decocraft pbr").get(1));
    }

    @Test
    void oneWordTogglesTheDiagnosticsAndTheSwitchOrAnswersWithTheUsage() {
        // These three switches are outside Config and not restored by leave, so they are saved
        // here and put back in finally even when an assertion fails.
        boolean parts = AnimatedGpuRenderer.skinEnabled, particles = DecoGpuParticles.enabled, timer = DecoGpuTimer.ENABLED;
        try {
            // profile starts the profiler and answers with one line; the table it leads to is not
            // awaited here.
            assertEquals(List.of("profiling: stand still and leave the mouse alone until the table appears"), type("/decocraft pbr profile"));
            assertTrue(DecoProfiler.running());
            type("/decocraft pbr gpuparts");
            assertEquals(!parts, AnimatedGpuRenderer.skinEnabled);
            type("/decocraft pbr gpuparticles");
            assertEquals(!particles, DecoGpuParticles.enabled);
            // The expected answer depends on the state before the call: on with the log text when
            // the timer was off, off when it was on.
            assertEquals(List.of("gpu timer " + (timer ? "off" : "on: averages every 300 frames and each slow frame go to the log (GPU TIMER / GPU SPIKE)")),
                    type("/decocraft pbr gputimer"));
            assertEquals(!timer, DecoGpuTimer.ENABLED);

            // The on/off form accepts OFF in capitals and 1 as well as the plain words.
            assertEquals(List.of("pbr enabled = false"), type("/decocraft pbr OFF"));
            assertEquals(List.of("pbr enabled = true"), type("/decocraft pbr 1"));
            // A known key without a value is neither a toggle nor a setting, so the usage line
            // comes back and pbrEnabled keeps its value.
            assertEquals(List.of("usage: /decocraft pbr <key> <value>, /decocraft pbr on|off"), type("/decocraft pbr strength"));
            assertTrue(Config.pbrEnabled);
        } finally {
            AnimatedGpuRenderer.skinEnabled = parts;
            DecoGpuParticles.enabled = particles;
            DecoGpuTimer.ENABLED = timer;
        }
    }

    @Test
    void keyAndValueSetsAKnownKeyOnTheActionBarAndRefusesAWordOrAnUnknownKey() {
        // The confirmation for strength is read from the action bar message.
        type("/decocraft pbr strength 0.25");
        assertEquals("pbr strength = 0.25", mc.player.lastOverlayMessage.getString());
        assertEquals(0.25f, Config.pbrStrength);
        // prepass and enabled take on and no as boolean values.
        assertEquals(List.of("terrain depth pre-pass = true"), type("/decocraft pbr prepass on"));
        assertEquals(List.of("pbr enabled = false"), type("/decocraft pbr enabled no"));

        // A word where a number belongs is refused, and strength stays 0.25, as the last assertion
        // shows.
        assertEquals(List.of("value must be a number: half"), type("/decocraft pbr strength half"));
        assertEquals(List.of("unknown key; keys: " + KEYS), type("/decocraft pbr shine 1"));
        assertEquals(0.25f, Config.pbrStrength);
    }
}
