/*
 * Decides at mixin load time which client rendering mixins are applied. onLoad reads
 * decocraft-client.json into four boot flags, records whether options.txt selects Vulkan, then
 * forces flags off for a foreign renderer or macOS OpenGL. Mixin then calls shouldApplyMixin once
 * per mixin class, which checks the class against fixed name groups and those flags. Along the way
 * it copies the PBR and texture-page flags into the static PBR and PAGES fields for other code to
 * read.
 */
package com.lanvorio.decocraft.mixin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvorio.decocraft.Config;
import com.lanvorio.decocraft.common.MixinSwitch;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public class DecocraftClientMixinPlugin implements IMixinConfigPlugin {

    private static final String CLIENT_MIXIN_PACKAGE = "com.lanvorio.decocraft.mixin.client.";
    private static final Set<String> PBR_MIXINS = Set.of(CLIENT_MIXIN_PACKAGE + "GameRendererMixin", CLIENT_MIXIN_PACKAGE + "GlProgramMixin", CLIENT_MIXIN_PACKAGE + "LevelRendererMixin", CLIENT_MIXIN_PACKAGE + "ProjectionMatrixBufferMixin", CLIENT_MIXIN_PACKAGE + "SpriteContentsMixin", CLIENT_MIXIN_PACKAGE + "SpriteAnimationStateMixin");
    private static final Set<String> PREPASS_MIXINS = Set.of(CLIENT_MIXIN_PACKAGE + "ChunkSectionsToRenderMixin");
    private static final Set<String> PAGES_MIXINS = Set.of(CLIENT_MIXIN_PACKAGE + "StitcherPaddingMixin", CLIENT_MIXIN_PACKAGE + "StitcherRegionPaddingMixin");
    private static final Set<String> SHADER_MIXINS = Set.of(CLIENT_MIXIN_PACKAGE + "TextureAtlasMixin");

    /**
     * All boot flags start true, so a missing config file or key leaves that feature enabled.
     */
    private boolean pbrBootEnabled = true;
    private boolean prepassBootEnabled = true;
    private boolean pagesBootEnabled = true;
    private boolean outlinesBootEnabled = true;

    /**
     * Written from shouldApplyMixin and readable from any thread, hence volatile.
     */
    public static volatile boolean PAGES = true;
    public static volatile boolean PBR = true;

    @Override
    public void onLoad(String mixinPackage) {
        // The user config is read first so the forced overrides below win over whatever it set.
        readConfig();
        Config.vulkanBackend = prefersVulkan();
        if (Config.FOREIGN_RENDERER) {
            pbrBootEnabled = false;
            prepassBootEnabled = false;
            pagesBootEnabled = false;
        }
        if (Config.macOpenGl()) {
            // Texture pages are force-disabled on macOS OpenGL.
            pagesBootEnabled = false;
        }
    }

    // True when options.txt selects the Vulkan graphics backend. No file/key (or anything unreadable)
    // falls back to false.
    private static boolean prefersVulkan() {
        Path options = FabricLoader.getInstance().getGameDir().resolve("options.txt");
        if (!Files.exists(options)) return false;
        try {
            for (String line : Files.readAllLines(options)) {
                if (line.startsWith("preferredGraphicsBackend:")) {
                    // Only the first matching line is checked, case-insensitively. For example,
                    // "preferredGraphicsBackend:Vulkan" gives true, and any other value gives
                    // false.
                    return line.toLowerCase(Locale.ROOT).contains("vulkan");
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Unreadable config — assume no Vulkan.
        }
        return false;
    }

    private void readConfig() {
        Path configFile = FabricLoader.getInstance().getConfigDir().resolve("decocraft-client.json");
        if (!Files.exists(configFile)) return;

        try {
            String content = Files.readString(configFile);
            JsonObject json = JsonParser.parseString(content).getAsJsonObject();
            // When both keys are present, pbr wins. colored_lighting is read only when pbr is
            // absent.
            if (json.has("pbr")) {
                pbrBootEnabled = json.get("pbr").getAsBoolean();
            } else if (json.has("colored_lighting")) {
                pbrBootEnabled = json.get("colored_lighting").getAsBoolean();
            }
            if (json.has("terrain_prepass")) {
                prepassBootEnabled = json.get("terrain_prepass").getAsBoolean();
            }
            if (json.has("texture_pages")) {
                pagesBootEnabled = json.get("texture_pages").getAsBoolean();
            }
            if (json.has("simple_outlines")) {
                outlinesBootEnabled = json.get("simple_outlines").getAsBoolean();
            }
        } catch (IOException | RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger("Decocraft").warn("Could not read {}, remaining client settings keep their defaults: {}", configFile, e.toString());
        }
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Sodium compat mixins apply only when Sodium is loaded.
        if (mixinClassName.startsWith(CLIENT_MIXIN_PACKAGE + "Sodium")
            && !FabricLoader.getInstance().isModLoaded("sodium")) {
            return false;
        }
        // This per-class switch is checked before any group rule, so it can veto every mixin
        // below.
        if (MixinSwitch.off(mixinClassName)) return false;
        // This mixin depends only on whether Iris is installed, not on any boot flag.
        if (mixinClassName.equals(CLIENT_MIXIN_PACKAGE + "GlTextureUnitsMixin")) return !Config.irisInstalled();
        // Assigned on every call, but the boot flags change only in onLoad, so each call writes
        // the same values.
        PBR = pbrBootEnabled;
        PAGES = pagesBootEnabled;
        if (PBR_MIXINS.contains(mixinClassName) && !pbrBootEnabled) return false;
        // The prepass mixin needs PBR and the prepass flag both on.
        if (PREPASS_MIXINS.contains(mixinClassName)) return pbrBootEnabled && prepassBootEnabled;
        // Shared by PBR and texture pages; dropped only when both are off.
        if (SHADER_MIXINS.contains(mixinClassName)) {
            return pbrBootEnabled || pagesBootEnabled;
        }

        if (PAGES_MIXINS.contains(mixinClassName)) return pagesBootEnabled;
        if (mixinClassName.equals(CLIENT_MIXIN_PACKAGE + "BlockOutlineShapeMixin")) return outlinesBootEnabled;
        if (mixinClassName.equals(CLIENT_MIXIN_PACKAGE + "GlCommandEncoderTimerMixin")) return true;
        // Mixin classes outside every group are always applied.
        return true;
    }

    @Override
    public String getRefMapperConfig() {
        // Null keeps the mixin config's default refmap.
        return null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null means the plugin adds no mixins beyond those the config lists.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
