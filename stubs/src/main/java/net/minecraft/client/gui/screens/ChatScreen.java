// Stand-in for Minecraft's ChatScreen: the chat line a player types; Enter sends a '/' line as a command, then closes the screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final String initial;
    protected EditBox input;

    public ChatScreen(String initial) {
        super(Component.literal("Chat screen"));
        this.initial = initial;
    }

    @Override
    protected void init() {
        input = addWidget(new EditBox(font, 4, height - 12, width - 4, 12, Component.literal("")));
        input.setMaxLength(256);
        input.setValue(initial);
        input.setFocused(true);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return input.charTyped(event);
    }

    /** Enter: the line (trimmed) runs as a command through the connection when it starts with '/'; the screen closes. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() != 257 && event.key() != 335) return super.keyPressed(event);
        String line = input.getValue().trim();
        if (line.startsWith("/")) minecraft.player.connection.sendCommand(line.substring(1));
        minecraft.gui.setScreen(null);
        return true;
    }
}
