// Stand-in for Minecraft's SpriteSourceList: the sprite sources of one atlas, run in order into the sprites to stitch.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

public class SpriteSourceList {
    private final List<SpriteSource> sources;

    private SpriteSourceList(List<SpriteSource> sources) {
        this.sources = sources;
    }

    /** The game reads atlases/<atlas>.json; here the block atlas has vanilla's one source, the directory textures/block. */
    public static SpriteSourceList load(ResourceManager manager, Identifier atlas) {
        List<SpriteSource> sources = new ArrayList<>();
        if (AtlasIds.BLOCKS.equals(atlas)) sources.add(new Directory("block"));
        return new SpriteSourceList(sources);
    }

    /** The sprites the sources give, a later source removing or replacing what an earlier one added. */
    public Map<Identifier, SpriteSource.DiscardableLoader> list(ResourceManager manager) {
        Map<Identifier, SpriteSource.DiscardableLoader> sprites = new LinkedHashMap<>();
        SpriteSource.Output output = new SpriteSource.Output() {
            @Override
            public void add(Identifier id, SpriteSource.DiscardableLoader loader) {
                sprites.put(id, loader);
            }

            @Override
            public void removeAll(Predicate<Identifier> predicate) {
                sprites.keySet().removeIf(predicate);
            }
        };
        for (SpriteSource source : sources) source.run(manager, output);
        return sprites;
    }

    /** Every png under textures/<dir>/ as the sprite <namespace>:<dir>/<name>. */
    private record Directory(String dir) implements SpriteSource {
        @Override
        public void run(ResourceManager manager, Output output) {
            manager.listResources("textures/" + dir, id -> id.getPath().endsWith(".png")).forEach((file, resource) -> {
                Identifier id = file.withPath(file.getPath().substring("textures/".length(), file.getPath().length() - ".png".length()));
                output.add(id, loader -> loader.loadSprite(id, resource));
            });
        }

        @Override
        public MapCodec<? extends SpriteSource> codec() {
            return MapCodec.unit(this);
        }
    }
}
