// Stand-in for Minecraft's RenderType: a named render setup.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;

public class RenderType {
    private final String name;
    private final RenderSetup setup;

    protected RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) { return new RenderType(name, setup); }

    public String name() { return name; }
    public RenderSetup setup() { return setup; }
    public RenderPipeline pipeline() { return setup.pipeline(); }
    public boolean sortOnUpload() { return setup.sortOnUpload(); }

    public VertexFormat format() {
        VertexFormat f = setup.pipeline().getVertexFormatBinding(0);
        return f != null ? f : DefaultVertexFormat.NEW_ENTITY;
    }

    public PrimitiveTopology primitiveTopology() { return setup.pipeline().getPrimitiveTopology(); }

    /** Resolves each named texture through the client's texture manager. */
    public PreparedRenderType prepare() {
        List<PreparedRenderType.Texture> textures = new ArrayList<>();
        setup.textures().forEach((sampler, id) -> textures.add(new PreparedRenderType.Texture(sampler,
                Minecraft.getInstance().getTextureManager().getTexture(id).getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST))));
        return new PreparedRenderType(this, textures);
    }

    @Override
    public String toString() { return name; }
}
