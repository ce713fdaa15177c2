// Stand-in for Minecraft's SingleVariant: a block state drawn with one variant.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.util.RandomSource;

public class SingleVariant implements BlockStateModel {
    private final BlockStateModelPart part;

    public SingleVariant(BlockStateModelPart part) { this.part = part; }

    @Override public void collectParts(RandomSource random, List<BlockStateModelPart> parts) { parts.add(part); }
    @Override public Material.Baked particleMaterial() { return part.particleMaterial(); }
    @Override public int materialFlags() { return part.materialFlags(); }

    public record Unbaked(Variant variant) implements BlockStateModel.Unbaked {
        @Override public void resolveDependencies(Resolver resolver) { variant.resolveDependencies(resolver); }
        @Override public BlockStateModel bake(ModelBaker baker) { return new SingleVariant(variant.bake(baker)); }
    }
}
