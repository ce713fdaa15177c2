// Stand-in for Minecraft's TranslatableContents: a translation key with its fallback, equal by content.
package net.minecraft.network.chat;

public record TranslatableContents(String key, String fallback) implements ComponentContents {
}
