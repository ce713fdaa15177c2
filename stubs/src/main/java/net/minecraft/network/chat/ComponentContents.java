// Stand-in for Minecraft's ComponentContents: what a component shows, compared by content.
package net.minecraft.network.chat;

public interface ComponentContents {
}
