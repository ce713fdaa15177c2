// Stand-in for Fabric API's ModelModifier: listeners that may replace models as they load.
package net.fabricmc.fabric.api.client.model.loading.v1;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public final class ModelModifier {
    public static final Identifier OVERRIDE_PHASE = Identifier.fromNamespaceAndPath("fabric", "override");

    private ModelModifier() {}

    @FunctionalInterface
    public interface OnLoad {
        UnbakedModel modifyModelOnLoad(UnbakedModel model, Context context);

        interface Context {
            Identifier id();
        }
    }

    @FunctionalInterface
    public interface OnLoadBlock {
        BlockStateModel.UnbakedRoot modifyModelOnLoad(BlockStateModel.UnbakedRoot model, Context context);

        interface Context {
            BlockState state();
        }
    }
}
