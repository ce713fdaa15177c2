// Stand-in for Minecraft's ServerPlayer: a player on the server, with its connection and respawn point.
package net.minecraft.server.level;

import java.util.Optional;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    private RespawnConfig respawnConfig;
    private Input lastClientInput = Input.EMPTY;

    public ServerPlayer(ServerLevel level) {
        super(level);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    /** Opens the menu; for an extended provider the opening data goes through the type's codec to the connection, and the menu's changes follow. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public java.util.OptionalInt openMenu(net.minecraft.world.MenuProvider provider) {
        java.util.OptionalInt id = super.openMenu(provider);
        if (id.isPresent() && provider instanceof net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider<?> extended
                && containerMenu.getType() instanceof net.fabricmc.fabric.api.menu.v1.ExtendedMenuType<?, ?> type) {
            net.minecraft.network.RegistryFriendlyByteBuf buf = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer());
            net.minecraft.network.codec.StreamCodec codec = type.getPacketCodec();
            codec.encode(buf, extended.getScreenOpeningData(this));
            connection.send(new net.fabricmc.fabric.api.menu.v1.ExtendedMenuType.Opening(id.getAsInt(), type, codec.decode(buf), provider.getDisplayName()));
            // From now on the menu's changes go to the client, starting with what it holds.
            containerMenu.setSynchronizer(new net.minecraft.world.inventory.ContainerSynchronizer() {
                public void sendSlotChange(net.minecraft.world.inventory.AbstractContainerMenu menu, int slot, net.minecraft.world.item.ItemStack stack) {
                    connection.send(new net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket(menu.containerId, slot, stack));
                }

                public void sendDataChange(net.minecraft.world.inventory.AbstractContainerMenu menu, int dataId, int value) {
                    connection.send(new net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket(menu.containerId, dataId, value));
                }
            });
            containerMenu.broadcastChanges();
        }
        return id;
    }

    /** Each tick the open menu sends what changed to the client, as the game's player does. */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != null) containerMenu.broadcastChanges();
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public net.minecraft.server.MinecraftServer getServer() {
        return level().getServer();
    }

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public void setRespawnPosition(RespawnConfig config, boolean sendMessage) {
        this.respawnConfig = config;
    }

    /** Where the player comes back after death: at its respawn point while that still offers a spot, else at the world spawn (the overworld's origin here). */
    public TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean useCharge) {
        if (respawnConfig != null) {
            ServerLevel level = getServer().getLevel(respawnConfig.respawnData().dimension());
            Optional<RespawnPosAngle> found = findRespawnAndUseSpawnBlock(level, respawnConfig, useCharge);
            if (found.isPresent()) return new TeleportTransition(level, found.get().position(), found.get().yaw(), 0.0F);
        }
        return new TeleportTransition(getServer().overworld(), Vec3.atBottomCenterOf(BlockPos.ZERO), 0.0F, 0.0F);
    }

    /** The spot at a respawn point: the game's beds and anchors are not in this stand-in, so only a forced point with two free cells gives one. */
    private static Optional<RespawnPosAngle> findRespawnAndUseSpawnBlock(ServerLevel level, RespawnConfig config, boolean useCharge) {
        BlockPos pos = config.respawnData().pos();
        if (!config.forced() || !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                || !level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty()) return Optional.empty();
        return Optional.of(new RespawnPosAngle(new Vec3(pos.getX() + 0.5, pos.getY() + 0.1, pos.getZ() + 0.5), config.respawnData().yaw(), false));
    }

    public Input getLastClientInput() {
        return lastClientInput;
    }

    public void setLastClientInput(Input input) {
        this.lastClientInput = input;
    }

    /** Moves the player, into another level if needed (telling its client first, as the game does); relative parts keep the current facing. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        if (level != level()) {
            connection.send(new net.minecraft.network.protocol.game.ClientboundRespawnPacket(level.dimension()));
            level().removeEntity(this);
            ServerLevel from = level();
            setLevel(level);
            level.addFreshEntity(this);
            net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(this, from, level);
        }
        setPos(x, y, z);
        setYRot(relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot);
        setXRot(relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot);
        return true;
    }

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }

    record RespawnPosAngle(Vec3 position, float yaw, boolean isBedSpawn) {
        static RespawnPosAngle of(Vec3 position, BlockPos towards, float yaw) {
            return new RespawnPosAngle(position, yaw, true);
        }
    }
}
