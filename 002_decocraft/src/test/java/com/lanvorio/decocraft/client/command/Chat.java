package com.lanvorio.decocraft.client.command;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** The chat line as the player types it into the chat screen (slash and all) and sends with Enter: the lines it gets back in chat. */
final class Chat {
    private Chat() {}

    static List<String> type(String line) {
        LocalPlayer player = Minecraft.getInstance().player;
        int before = player.systemMessages.size();
        ChatScreen chat = new ChatScreen("");
        Minecraft.getInstance().gui.setScreen(chat);
        line.chars().forEach(c -> chat.charTyped(new CharacterEvent(c, 0)));
        chat.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
        return player.systemMessages.subList(before, player.systemMessages.size()).stream().map(Component::getString).toList();
    }
}
