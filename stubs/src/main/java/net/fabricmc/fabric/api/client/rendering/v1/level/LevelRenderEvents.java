// Stand-in for Fabric API's LevelRenderEvents: points in the level frame where mods draw.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    public static final Event<Listener> START_MAIN = event();
    public static final Event<Listener> AFTER_SOLID_FEATURES = event();
    public static final Event<Listener> AFTER_TRANSLUCENT_FEATURES = event();
    public static final Event<Listener> END_MAIN = event();

    private LevelRenderEvents() {}

    private static Event<Listener> event() {
        return new Event<>(listeners -> context -> {
            for (Listener l : listeners) l.onRender(context);
        });
    }

    @FunctionalInterface
    public interface Listener {
        void onRender(LevelRenderContext context);
    }
}
