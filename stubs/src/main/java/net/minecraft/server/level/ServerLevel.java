// Stand-in for Minecraft's ServerLevel: a level on the server, with its server.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.dataFiles(dimension));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) (List<?>) getAllEntities().stream().filter(e -> e instanceof ServerPlayer).toList();
    }

    /** Sends the block entity's update packet, if it makes one, to the players that see the block. */
    @Override
    public void sendBlockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState oldState, net.minecraft.world.level.block.state.BlockState newState, int flags) {
        net.minecraft.world.level.block.entity.BlockEntity be = getBlockEntity(pos);
        var packet = be == null ? null : be.getUpdatePacket();
        if (packet == null) return;
        for (ServerPlayer p : net.fabricmc.fabric.api.networking.v1.PlayerLookup.tracking(this, pos)) p.connection.send(packet);
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // This stub sends no particles and always returns 0, unlike Minecraft, which sends the
        // particles to the players near the point and returns how many players it sent them to.
        return 0;
    }
}
