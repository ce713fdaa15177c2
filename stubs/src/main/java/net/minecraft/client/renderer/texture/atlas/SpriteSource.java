// Stand-in for Minecraft's SpriteSource: adds sprites to an atlas being built.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.serialization.MapCodec;
import java.util.function.Predicate;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public interface SpriteSource {
    void run(ResourceManager resources, Output output);

    MapCodec<? extends SpriteSource> codec();

    @FunctionalInterface
    interface DiscardableLoader {
        SpriteContents get(SpriteResourceLoader loader);
    }

    interface Output {
        void add(Identifier id, DiscardableLoader loader);

        void removeAll(Predicate<Identifier> predicate);
    }
}
