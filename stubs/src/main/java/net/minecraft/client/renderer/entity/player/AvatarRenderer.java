// Stand-in for Minecraft's AvatarRenderer: renders players and player-like entities with the player model.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.LivingEntity;

public class AvatarRenderer<T extends LivingEntity> extends LivingEntityRenderer<T, AvatarRenderState, PlayerModel> {
    /**
     * Takes no slim-arm flag and always builds a plain PlayerModel, unlike Minecraft's, which
     * takes one.
     */
    public AvatarRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel());
    }

    @Override
    public AvatarRenderState createRenderState() { return new AvatarRenderState(); }
}
