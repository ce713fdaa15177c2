// Stand-in for Minecraft's EntityRenderDispatcher: one renderer per entity type, made from the registered factories on first use.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        return (EntityRenderer<? super T, ?>) renderers.computeIfAbsent(entity.getType(), type -> {
            EntityRendererProvider<?> p = EntityRendererRegistry.PROVIDERS.get(type);
            return p == null ? null : p.create(new EntityRendererProvider.Context());
        });
    }
}
