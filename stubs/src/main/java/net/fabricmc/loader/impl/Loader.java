// Stand-in for Fabric Loader's Loader: the host's loader: a game directory, its config directory and the mods added to it.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class Loader implements FabricLoader {
    public static final Loader INSTANCE = new Loader();

    public Path gameDir = Path.of(System.getProperty("user.dir"));
    /**
     * Fixed at true unless set here, whereas Fabric Loader takes development mode from how the
     * game was launched.
     */
    public boolean development = true;
    public final List<ModContainer> mods = new ArrayList<>();

    /**
     * Accepts an id that is already added, which Fabric Loader rejects at launch; getModContainer
     * then returns the first mod added with that id.
     */
    public void addMod(String id, String name, String version) {
        ModMetadata meta = new ModMetadata() {
            public String getId() { return id; }
            public String getName() { return name; }
            public net.fabricmc.loader.api.Version getVersion() { return () -> version; }
        };
        mods.add(() -> meta);
    }

    @Override
    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream().filter(m -> m.getMetadata().getId().equals(id)).findFirst();
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return mods;
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return development;
    }
}
