// Stand-in for Minecraft's AbstractTexture: a texture the TextureManager holds by id.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
