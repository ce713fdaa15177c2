/*
 * Checks that UButton reads position and size from a built Button, and that findButton returns the
 * first button in list order whose translation key is in the given set, or null.
 */
package gg.brivodor.partnermod;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

class UButtonTest {

    private static Button button(String key, int x) {
        // Every test button is 98 by 20 at y 20 with an empty press action; only x and the key
        // vary.
        return Button.builder(Component.translatable(key), b -> {}).bounds(x, 20, 98, 20).build();
    }

    @Test
    void geometryIsReadFromTheButton() {
        Button b = button("menu.options", 10);
        assertEquals(10, UButton.getX(b));
        assertEquals(20, UButton.getY(b));
        assertEquals(98, UButton.getWidth(b));
        assertEquals(20, UButton.getHeight(b));
    }

    @Test
    void findButtonTakesTheFirstButtonOfAKeyInListOrder() {
        // A plain widget with the quit key comes first, so findButton must pass over non-buttons
        // to return quit.
        AbstractWidget label = new AbstractWidget(0, 0, 10, 10, Component.translatable("menu.quit")) {};
        Button options = button("menu.options", 1);
        Button quit = button("menu.quit", 2);
        Button quitAgain = button("menu.quit", 3);
        List<AbstractWidget> widgets = List.of(label, options, quit, quitAgain);

        assertSame(quit, UButton.findButton(widgets, Set.of("menu.quit")));
        // With both keys the earlier widget wins, so options, second in the list, beats quit.
        assertSame(options, UButton.findButton(widgets, Set.of("menu.quit", "menu.options")));
        assertNull(UButton.findButton(widgets, Set.of("menu.multiplayer")));
        // A key no button carries and an empty key set both give null.
        assertNull(UButton.findButton(widgets, Set.of()));
    }
}
