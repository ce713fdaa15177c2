// Stand-in for Minecraft's PlainTextContents: literal text, equal by content.
package net.minecraft.network.chat;

public record PlainTextContents(String text) implements ComponentContents {
}
