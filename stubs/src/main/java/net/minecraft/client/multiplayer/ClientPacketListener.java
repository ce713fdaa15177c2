// Stand-in for Minecraft's ClientPacketListener: the client's connection; sent packets and payloads are kept for the host to read.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.ValueInput;

public class ClientPacketListener {
    public final List<Object> sent = new ArrayList<>();
    /** Where sent packets go: the host connects it to the server. */
    public java.util.function.Consumer<Object> server = packet -> {};

    public void send(Object packet) {
        sent.add(packet);
        server.accept(packet);
    }

    /** A command typed in chat (without its slash): as with Fabric API, the client commands run it. */
    public void sendCommand(String command) {
        net.fabricmc.fabric.impl.command.client.ClientCommandInternals.executeCommand(command);
    }

    /**
     * A packet from the server other than a payload: an opening menu is built here from its type and data and shown
     * in the screen MenuScreens makes for it; changed slots and values go into the open menu of the same id; a block
     * entity's data is read into the client's block entity at that position; a respawn into another level makes a new
     * client level (on the same clock) for the player, then Fabric's level change event fires.
     */
    @SuppressWarnings("unchecked")
    public void handle(Object packet) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        AbstractContainerMenu open = player.containerMenu;
        switch (packet) {
            case ExtendedMenuType.Opening o -> {
                AbstractContainerMenu menu = ((ExtendedMenuType<AbstractContainerMenu, Object>) o.type()).create(o.containerId(), player.getInventory(), o.data());
                player.containerMenu = menu;
                minecraft.gui.setScreen(MenuScreens.create(o.type(), menu, player.getInventory(), o.title()));
            }
            case ClientboundContainerSetSlotPacket p when p.containerId() == open.containerId -> open.slots.get(p.slot()).set(p.itemStack());
            case ClientboundContainerSetDataPacket p when p.containerId() == open.containerId -> open.setData(p.id(), p.value());
            case ClientboundBlockEntityDataPacket p when minecraft.level != null
                    && minecraft.level.getBlockEntity(p.pos()) instanceof BlockEntity be -> be.loadWithComponents(new ValueInput(p.tag()));
            case ClientboundRespawnPacket p when p.dimension() != minecraft.level.dimension() -> {
                ClientLevel level = new ClientLevel(p.dimension());
                level.setGameTime(minecraft.level.getGameTime());
                minecraft.level = level;
                player.setLevel(level);
                net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.invoker().afterLevelChange(minecraft, level);
            }
            default -> {}
        }
    }
}
