// Stand-in for Minecraft's BlockStateModel: the parts a block state draws, and its unbaked forms.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockStateModel {
    void collectParts(RandomSource random, List<BlockStateModelPart> parts);

    Material.Baked particleMaterial();

    int materialFlags();

    /** Fabric's hook: emits each collected part's quads. */
    default void emitQuads(QuadEmitter emitter, BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, Predicate<Direction> cullTest) {
        List<BlockStateModelPart> parts = new java.util.ArrayList<>();
        collectParts(random, parts);
        for (BlockStateModelPart part : parts) part.emitQuads(emitter, cullTest);
    }

    interface Unbaked extends ResolvableModel {
        BlockStateModel bake(ModelBaker baker);
    }

    interface UnbakedRoot extends ResolvableModel {
        BlockStateModel bake(BlockState state, ModelBaker baker);

        Object visualEqualityGroup(BlockState state);
    }

    /** A root that bakes its one unbaked model once, whatever the state. */
    final class SimpleCachedUnbakedRoot implements UnbakedRoot {
        private final Unbaked contents;
        private BlockStateModel baked;

        public SimpleCachedUnbakedRoot(Unbaked contents) { this.contents = contents; }

        @Override
        public void resolveDependencies(Resolver resolver) { contents.resolveDependencies(resolver); }

        @Override
        public BlockStateModel bake(BlockState state, ModelBaker baker) {
            if (baked == null) baked = contents.bake(baker);
            return baked;
        }

        @Override
        public Object visualEqualityGroup(BlockState state) { return this; }
    }
}
