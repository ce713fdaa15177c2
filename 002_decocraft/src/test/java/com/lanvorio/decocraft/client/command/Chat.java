package com.lanvorio.decocraft.client.command;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** The chat line as the player types it (slash and all): the lines it gets back in chat. */
final class Chat {
    private Chat() {}

    static List<String> type(String line) {
        LocalPlayer player = Minecraft.getInstance().player;
        int before = player.systemMessages.size();
        player.connection.sendCommand(line.substring(1));
        return player.systemMessages.subList(before, player.systemMessages.size()).stream().map(Component::getString).toList();
    }
}
