// Stand-in for Minecraft's Gui: holds the open screen; opening one lets go of the keys and inits it at the window size over GUI scale 2, replacing one calls the old one's removed.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private Screen screen;

    public Screen screen() { return screen; }

    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) {
            net.minecraft.client.KeyMapping.releaseAll();
            var w = Minecraft.getInstance().getWindow();
            screen.init(w.getWidth() / 2, w.getHeight() / 2);
        }
    }
}
