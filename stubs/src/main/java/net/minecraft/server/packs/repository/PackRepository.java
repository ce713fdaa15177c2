// Stand-in for Minecraft's PackRepository: the packs from all sources, found again on each reload.
package net.minecraft.server.packs.repository;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PackRepository {
    private final Set<RepositorySource> sources;
    private Map<String, Pack> available = Map.of();

    public PackRepository(RepositorySource... sources) {
        this.sources = Set.of(sources);
    }

    public void reload() {
        Map<String, Pack> found = new LinkedHashMap<>();
        for (RepositorySource source : sources) source.loadPacks(p -> found.put(p.getId(), p));
        this.available = found;
    }

    public Map<String, Pack> getAvailablePacks() {
        return available;
    }
}
