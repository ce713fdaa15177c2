// Stand-in for Minecraft's ResolvableModel: a model that names the models it depends on.
package net.minecraft.client.resources.model;

import net.minecraft.resources.Identifier;

public interface ResolvableModel {
    void resolveDependencies(Resolver resolver);

    @FunctionalInterface
    interface Resolver {
        void markDependency(Identifier id);
    }
}
