// Stand-in for Fabric API's ResourceManagerHelper: the reload listeners of one pack type, run in order on reload.
package net.fabricmc.fabric.api.resource;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new EnumMap<>(PackType.class);
    private final List<SimpleSynchronousResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelper() {}

    public static ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
        listeners.add(listener);
    }

    /**
     * This runs in registration order, whereas Fabric API sorts listeners by their declared
     * dependencies.
     */
    public void reload(ResourceManager manager) {
        for (SimpleSynchronousResourceReloadListener l : listeners) l.onResourceManagerReload(manager);
    }
}
