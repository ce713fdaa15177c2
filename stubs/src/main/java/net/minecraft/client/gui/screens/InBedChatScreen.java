// Stand-in for Minecraft's InBedChatScreen: the chat screen shown while in bed.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class InBedChatScreen extends Screen {
    public InBedChatScreen() { super(Component.literal("")); }
}
