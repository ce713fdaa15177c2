// Stand-in for Minecraft's ShaderManager: the shader sources of the client resources; getShader is where the game reads a stage's source for a pipeline.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.ShaderType;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class ShaderManager {
    private final ResourceManager resources;

    public ShaderManager(ResourceManager resources) {
        this.resources = resources;
    }

    /** The source of one stage, {@code <ns>:shaders/<path>.vsh} or {@code .fsh}; null when the resources have none. */
    public String getShader(Identifier id, ShaderType type) {
        Identifier file = id.withPath("shaders/" + id.getPath() + (type == ShaderType.VERTEX ? ".vsh" : ".fsh"));
        try (InputStream in = resources.open(file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
