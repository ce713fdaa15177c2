// Stand-in for Minecraft's KeyMapping: a named key binding, whether it is held and the presses not yet handled.
package net.minecraft.client;

public class KeyMapping {
    private static final java.util.List<KeyMapping> ALL = new java.util.ArrayList<>();
    private final String name;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name) { this.name = name; ALL.add(this); }

    public String getName() { return name; }
    public boolean isDown() { return down; }
    /** A press (up to down) also counts one click, as the game's key handler does. */
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    /** Every key let go and its presses dropped, as when a screen opens. */
    public static void releaseAll() {
        for (KeyMapping key : ALL) { key.down = false; key.clickCount = 0; }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
