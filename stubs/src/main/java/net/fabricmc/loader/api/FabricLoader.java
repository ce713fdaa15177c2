// Stand-in for Fabric Loader's FabricLoader: the running loader: mods, directories and side.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return net.fabricmc.loader.impl.Loader.INSTANCE;
    }

    boolean isModLoaded(String id);

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    Path getGameDir();

    Path getConfigDir();

    boolean isDevelopmentEnvironment();
}
