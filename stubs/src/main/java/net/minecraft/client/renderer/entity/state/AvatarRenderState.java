// Stand-in for Minecraft's AvatarRenderState: a player-like entity's render state, with its skin.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.resources.Identifier;

public class AvatarRenderState extends LivingEntityRenderState {
    public PlayerSkin skin = new PlayerSkin(new Texture(Identifier.withDefaultNamespace("entity/player/wide/steve")));

    public record PlayerSkin(Texture body) {
    }

    public record Texture(Identifier texturePath) {
    }
}
