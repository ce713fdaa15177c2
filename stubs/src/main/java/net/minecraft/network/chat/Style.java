// Stand-in for Minecraft's Style: text formatting flags.
package net.minecraft.network.chat;

public record Style(boolean bold, boolean italic, boolean underlined, boolean strikethrough) {
    public static final Style EMPTY = new Style(false, false, false, false);

    /**
     * Null throws here on unboxing; the game keeps null as unset.
     */
    public Style withBold(Boolean bold) { return new Style(bold, italic, underlined, strikethrough); }
    public Style withItalic(Boolean italic) { return new Style(bold, italic, underlined, strikethrough); }
    public Style withUnderlined(Boolean underlined) { return new Style(bold, italic, underlined, strikethrough); }
    public Style withStrikethrough(Boolean strikethrough) { return new Style(bold, italic, underlined, strikethrough); }
}
