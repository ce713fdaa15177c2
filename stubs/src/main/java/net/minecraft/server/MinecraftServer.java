// Stand-in for Minecraft's MinecraftServer: the server: its levels, players, data packs and task queue; tasks run at once here.
package net.minecraft.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final PlayerList playerList = new PlayerList();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final net.minecraft.server.packs.repository.PackRepository packRepository = new net.minecraft.server.packs.repository.PackRepository();

    public net.minecraft.server.packs.repository.PackRepository getPackRepository() {
        return packRepository;
    }

    /** The data file at this id from the first of the server's packs that has it, or null if none has it. */
    public net.minecraft.server.packs.resources.IoSupplier<java.io.InputStream> getDataResource(net.minecraft.resources.Identifier id) {
        for (net.minecraft.server.packs.repository.Pack pack : packRepository.getAvailablePacks().values()) {
            var in = pack.open().getResource(net.minecraft.server.packs.PackType.SERVER_DATA, id);
            if (in != null) return in;
        }
        return null;
    }

    /** Each level's saved data files by id (the world folder, in memory here). */
    private final Map<ResourceKey<Level>, Map<String, Tag>> dataFiles = new HashMap<>();

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.computeIfAbsent(key, k -> new ServerLevel(this, k));
    }

    public ServerLevel overworld() {
        return getLevel(Level.OVERWORLD);
    }

    /** The data files a level of this dimension reads and saves to. */
    public Map<String, Tag> dataFiles(ResourceKey<Level> dimension) {
        return dataFiles.computeIfAbsent(dimension, k -> new HashMap<>());
    }

    /** Saves every level's data that changed. */
    public boolean saveAllChunks(boolean suppressLogs, boolean flush, boolean force) {
        for (ServerLevel level : levels.values()) level.getDataStorage().saveAndJoin();
        return true;
    }

    public void execute(Runnable task) {
        task.run();
    }

    /** One server tick: every level, then the end-of-tick listeners. */
    public void tick() {
        for (ServerLevel level : levels.values()) level.tick();
        net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
