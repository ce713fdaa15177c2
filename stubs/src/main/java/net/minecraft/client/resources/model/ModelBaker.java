// Stand-in for Minecraft's ModelBaker: what a model bakes against.
package net.minecraft.client.resources.model;

import net.minecraft.client.resources.model.sprite.Material;

public interface ModelBaker {
    MaterialBaker materials();

    @FunctionalInterface
    interface MaterialBaker {
        Material.Baked get(Material material, ModelDebugName name);
    }
}
