/*
 * Checks that the shader manager hands out patched sources for the terrain, entity and item
 * programs, with the includes spliced in at the expected points. It also checks that other
 * programs are either given a default output or passed through unchanged. Patched text is read
 * through the shader manager, and the raw resource text is read directly so the two can be
 * compared.
 */
package com.lanvorio.decocraft.client.pbr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.mojang.blaze3d.shaders.ShaderType;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

/** The shader sources the game reads for its pipelines (test resources shaped as the vanilla programs), patched on the way. */
class DecoShaderPatcherTest {
    static {
        // Reading HOST forces HostStart's static initialisation before any test here asks the game
        // for shaders.
        HostStart.HOST.getClass();
    }

    /**
     * Returns the source text as the shader manager serves it, which is where any patching shows
     * up.
     */
    private static String read(String path, ShaderType type) {
        return Minecraft.getInstance().getShaderManager().getShader(Identifier.parse(path), type);
    }

    /**
     * Returns the unpatched text of the resource. For example "minecraft:core/terrain" with VERTEX
     * opens minecraft:shaders/core/terrain.vsh, and any other type takes the .fsh file.
     */
    private static String file(String path, ShaderType type) throws IOException {
        Identifier id = Identifier.parse(path);
        try (InputStream in = Minecraft.getInstance().getResourceManager()
                .open(id.withPath("shaders/" + id.getPath() + (type == ShaderType.VERTEX ? ".vsh" : ".fsh")))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void terrainEntityAndItemAreShadedWithTheIncludesSplicedIn() {
        // Each key is "<program>.<TYPE>" and maps to a line the patch must leave in that program's
        // source.
        Map<String, String> marks = Map.of(
                "core/terrain.VERTEX", "decoWorldPos = pos;",
                "core/terrain.FRAGMENT", "deco_paged(texCoord0) ? deco_page_nearest(texCoord0) : UseRgss",
                "core/entity.VERTEX", "deco_skin(Position, Normal, Color);",
                "core/entity.FRAGMENT", "DECO_DISCARD;",
                "core/item.VERTEX", "vertexColor = deco_item_light(Color);",
                "core/item.FRAGMENT", "vec4 color = deco_atlas(Sampler0, texCoord0);");
        marks.forEach((key, mark) -> {
            // The key is split at its first dot: "core/entity.FRAGMENT" gives the type FRAGMENT
            // and the id "minecraft:core/entity".
            ShaderType type = ShaderType.valueOf(key.substring(key.indexOf('.') + 1));
            String patched = read("minecraft:" + key.substring(0, key.indexOf('.')), type);
            // The version line has to stay the very first line, so the spliced text must come
            // after it.
            assertTrue(patched.startsWith("#version 330\n") && patched.contains(mark), key);
            // The item vertex program is the one checked program that is not required to contain
            // the DecoPbrLights block.
            if (!key.equals("core/item.VERTEX")) {
                assertTrue(patched.contains("layout(std140) uniform DecoPbrLights"), key + " has the includes");
            }
        });
    }

    @Test
    void otherProgramsGetEmptyOutputsOrStayAsTheyAre() throws IOException {
        // The text fragment program is given a decoMask output written as opaque black.
        assertTrue(read("minecraft:core/rendertype_text", ShaderType.FRAGMENT).contains("decoMask = vec4(0.0, 0.0, 0.0, 1.0);"));
        // a program that no longer has vanilla's anchor lines (a resource pack's), and one of our own
        assertEquals(file("minecraft:core/rendertype_leash", ShaderType.FRAGMENT), read("minecraft:core/rendertype_leash", ShaderType.FRAGMENT));
        assertEquals(file("decocraft:post/quad", ShaderType.VERTEX), read("decocraft:post/quad", ShaderType.VERTEX));
    }
}
