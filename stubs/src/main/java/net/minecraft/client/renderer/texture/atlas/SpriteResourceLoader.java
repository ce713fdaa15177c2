// Stand-in for Minecraft's SpriteResourceLoader: turns a resource into sprite contents.
package net.minecraft.client.renderer.texture.atlas;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

@FunctionalInterface
public interface SpriteResourceLoader {
    SpriteContents loadSprite(Identifier id, Resource resource);
}
