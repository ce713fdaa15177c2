/*
 * Checks that the GLSL include files shipped as resources declare every sampler the Java side
 * binds and that the two uniform blocks are exactly as large as the Java side packs them. Each
 * include is read through the game's resource manager as UTF-8 text. Each block's size is counted
 * from its member declarations under std140 rules.
 */
package com.lanvorio.decocraft.client.pbr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.client.render.DecoBindings;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

/** The shader includes the patcher splices in declare what the Java side binds, in the layout it packs. */
class DecoPbrResourcesTest {
    /**
     * Matches one block member such as "vec4 tint;" or "mat4 bones[8];". Group 1 is the type, and
     * group 2 is the array length, or null when the member is not an array.
     */
    private static final Pattern MEMBER = Pattern.compile("(vec4|mat4) \\w+(?:\\[(\\d+)])?;");

    /**
     * Opens decocraft:shaders/include/<name>.glsl, for example "deco_pages" becomes
     * shaders/include/deco_pages.glsl.
     */
    private static String include(String name) throws IOException {
        try (InputStream in = Minecraft.getInstance().getResourceManager()
                .open(Identifier.fromNamespaceAndPath("decocraft", "shaders/include/" + name + ".glsl"))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The bytes of a std140 block of vec4 and mat4 members. */
    private static int blockBytes(String source, String block) {
        // The block's text runs from its "uniform <block> {" header to the first "};" after it, so
        // only that block's members are counted.
        int start = source.indexOf("uniform " + block + " {");
        Matcher m = MEMBER.matcher(source.substring(start, source.indexOf("};", start)));
        int rows = 0;
        while (m.find()) rows += (m.group(1).equals("mat4") ? 4 : 1) * (m.group(2) == null ? 1 : Integer.parseInt(m.group(2)));
        // Under std140 a vec4 takes one 16-byte row and a mat4 takes four, multiplied by the array
        // length. For example "vec4 a; mat4 b[2];" gives 1 + 4 * 2 = 9 rows, so 144 bytes.
        return rows * 16;
    }

    @Test
    void theIncludesDeclareTheSharedLayoutAsTheJavaSidePacksIt() throws IOException {
        String uniforms = include("deco_pbr_uniforms");
        // A sampler may be declared in either include, so the search runs over both texts joined
        // together.
        String declared = uniforms + include("deco_pages");
        for (String sampler : DecoBindings.LAYOUT.samplers()) {
            assertTrue(declared.contains("uniform sampler2D " + sampler + ";"), sampler);
        }
        // The counted sizes must equal the byte sizes the Java side packs for each buffer.
        assertEquals(DecoPbrSettings.UBO_BYTES, blockBytes(uniforms, "DecoPbrSettings"));
        assertEquals(DecoPbrLights.UBO_BYTES, blockBytes(uniforms, "DecoPbrLights"));
    }
}
