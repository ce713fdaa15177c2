// Stand-in for Minecraft's ModelBakery: the block breaking render types, one per stage.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public class ModelBakery {
    public static final List<RenderType> DESTROY_TYPES;

    static {
        List<RenderType> types = new ArrayList<>();
        // The game uses the crumbling render type here, not cutout.
        for (int i = 0; i < 10; i++) types.add(RenderTypes.entityCutout(Identifier.withDefaultNamespace("textures/block/destroy_stage_" + i + ".png")));
        DESTROY_TYPES = List.copyOf(types);
    }
}
