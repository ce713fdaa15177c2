/*
 * Static helpers read a Button's position and size, and find a button in a widget list whose
 * displayed message equals the translation of one of the given keys.
 */
package gg.brivodor.partnermod;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Class for compat of different button versions.
 */
public class UButton {
    public static int getWidth(Button button) {
        return button.getWidth();
    }

    public static int getHeight(Button button) {
        return button.getHeight();
    }

    public static int getX(Button button) {
        return button.getX();
    }

    public static int getY(Button button) {
        return button.getY();
    }

    public static Button findButton(List<AbstractWidget> buttonList, Set<String> translationKeys) {
        // Each key becomes a translatable Component, so a button matches only if its message is an
        // equal component.
        Set<Component> texts = translationKeys.stream().map(Component::translatable).collect(Collectors.toSet());
        for (Object button : buttonList) {
            // Non-Button widgets are skipped, and the first match in list order is returned.
            if (button instanceof Button && texts.contains(((Button) button).getMessage())) {
                return (Button) button;
            }
        }
        // Null means an empty list or no match.
        return null;
    }
}
