// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection on the server; sent packets are kept for the host to read.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    public final List<Object> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** The player's client, which the host connects. */
    public java.util.function.Consumer<Object> client = packet -> {};

    public void send(Object packet) {
        sent.add(packet);
        client.accept(packet);
    }

    /**
     * A click the client made on the open menu is made here too, and what it changed goes back; closing closes it here;
     * a sleeping player asking to stop sleeping wakes.
     */
    public void handle(Object packet) {
        switch (packet) {
            case net.minecraft.network.protocol.game.ServerboundContainerClickPacket p when p.containerId() == player.containerMenu.containerId -> {
                player.containerMenu.clicked(p.slotNum(), p.buttonNum(), p.containerInput(), player);
                player.containerMenu.broadcastChanges();
            }
            case net.minecraft.network.protocol.game.ServerboundContainerClosePacket p when p.containerId() == player.containerMenu.containerId -> player.closeContainer();
            case net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket p when p.action()
                    == net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket.Action.STOP_SLEEPING && player.isSleeping() -> player.stopSleeping();
            default -> {}
        }
    }

    /** The keys the client holds: kept as the player's last input, the sneak key also as its shift state. */
    public void handlePlayerInput(net.minecraft.network.protocol.game.ServerboundPlayerInputPacket packet) {
        player.setLastClientInput(packet.input());
        player.setShiftKeyDown(packet.input().shift());
    }

    public void teleport(PositionMoveRotation target, Set<Relative> relatives) {
        Vec3 p = target.position();
        player.setPos(relatives.contains(Relative.X) ? player.getX() + p.x : p.x,
                relatives.contains(Relative.Y) ? player.getY() + p.y : p.y,
                relatives.contains(Relative.Z) ? player.getZ() + p.z : p.z);
        player.setYRot(relatives.contains(Relative.Y_ROT) ? player.getYRot() + target.yRot() : target.yRot());
        player.setXRot(relatives.contains(Relative.X_ROT) ? player.getXRot() + target.xRot() : target.xRot());
        if (!relatives.contains(Relative.DELTA_X)) player.setDeltaMovement(target.deltaMovement());
    }
}
