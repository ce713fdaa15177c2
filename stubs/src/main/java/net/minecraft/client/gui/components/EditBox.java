// Stand-in for Minecraft's EditBox: a one-line text field with a cursor; typing edits the value while focused and visible.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget implements GuiEventListener {
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int highlight;
    private boolean focused;
    private boolean visible = true;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() { return value; }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        cursor = highlight = this.value.length();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }
    public void setTextColor(int color) { textColor = color; }
    public int getCursorPosition() { return cursor; }
    public void setCursorPosition(int pos) { cursor = Math.clamp(pos, 0, value.length()); }
    public void setHighlightPos(int pos) { highlight = Math.clamp(pos, 0, value.length()); }
    @Override public void setFocused(boolean focused) { this.focused = focused; }
    @Override public boolean isFocused() { return focused; }

    private boolean canEdit() { return focused && visible; }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Only ISO control characters are refused here, while Minecraft's EditBox also refuses the
        // section sign and characters typed while the box is not editable.
        if (!canEdit() || Character.isISOControl(event.codepoint())) return false;
        insert(Character.toString(event.codepoint()));
        return true;
    }

    private void insert(String text) {
        int from = Math.min(cursor, highlight), to = Math.max(cursor, highlight);
        String next = value.substring(0, from) + text + value.substring(to);
        // An insert that would pass the limit is dropped whole here, where Minecraft's EditBox
        // inserts as much of the text as still fits.
        if (next.length() > maxLength) return;
        value = next;
        cursor = highlight = from + text.length();
    }

    /** Backspace, delete, left, right, home and end. */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canEdit()) return false;
        // Only these GLFW keys are handled, with no Shift selection or Ctrl shortcuts as in
        // Minecraft's EditBox.
        switch (event.key()) {
            case 259 -> { if (cursor != highlight) insert(""); else if (cursor > 0) { highlight = cursor - 1; insert(""); } }
            case 261 -> { if (cursor != highlight) insert(""); else if (cursor < value.length()) { highlight = cursor + 1; insert(""); } }
            case 263 -> cursor = highlight = Math.max(0, cursor - 1);
            case 262 -> cursor = highlight = Math.min(value.length(), cursor + 1);
            case 268 -> cursor = highlight = 0;
            case 269 -> cursor = highlight = value.length();
            default -> { return false; }
        }
        return true;
    }

    /** A click inside focuses the box; one outside unfocuses it. */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!visible) return false;
        boolean inside = event.x() >= getX() && event.x() < getX() + width && event.y() >= getY() && event.y() < getY() + height;
        // Focus changes but the cursor stays put, where Minecraft's EditBox also moves it to the
        // clicked character.
        setFocused(inside);
        return inside;
    }

    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
    }
}
