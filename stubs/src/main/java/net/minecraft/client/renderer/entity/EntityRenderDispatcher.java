// Stand-in for Minecraft's EntityRenderDispatcher: one renderer per entity type, made from the registered factories on first use;
// client players get the player renderer. Each living entity renderer gets the layers mods register as it is built (as Fabric API does).
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

    private AvatarRenderer<AbstractClientPlayer> player;

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer) {
            if (player == null) player = withLayers(entity.getType(), new AvatarRenderer<>(new EntityRendererProvider.Context()));
            return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) player;
        }
        return (EntityRenderer<? super T, ?>) renderers.computeIfAbsent(entity.getType(), type -> {
            EntityRendererProvider<?> p = EntityRendererRegistry.PROVIDERS.get(type);
            return p == null ? null : withLayers(type, p.create(new EntityRendererProvider.Context()));
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <R extends EntityRenderer<?, ?>> R withLayers(EntityType<?> type, R renderer) {
        if (renderer instanceof LivingEntityRenderer living) {
            LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderLayers((EntityType<? extends LivingEntity>) type,
                    living, living::addLayer, new EntityRendererProvider.Context());
        }
        return renderer;
    }
}
