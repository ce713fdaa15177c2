// Stand-in for Minecraft's BlockEntityRenderDispatcher: one renderer per block entity type, made from the registered factories on first use.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity, S extends BlockEntityRenderState> BlockEntityRenderer<E, S> getRenderer(E blockEntity) {
        // Renderers are built here on first request, whereas Minecraft builds them all when
        // resources reload.
        return (BlockEntityRenderer<E, S>) renderers.computeIfAbsent(blockEntity.getType(), type -> {
            BlockEntityRendererProvider<?, ?> p = BlockEntityRenderers.PROVIDERS.get(type);
            return p == null ? null : p.create(new BlockEntityRendererProvider.Context());
        });
    }
}
