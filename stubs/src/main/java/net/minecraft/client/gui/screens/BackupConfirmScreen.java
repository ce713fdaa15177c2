// Stand-in for Minecraft's BackupConfirmScreen: asks whether to back up before going on, or cancel.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class BackupConfirmScreen extends Screen {
    private final Runnable onCancel;
    private final Listener listener;
    private final Component description;

    public BackupConfirmScreen(Runnable onCancel, Listener listener, Component title, Component description, boolean promptForCacheErase) {
        super(title);
        this.onCancel = onCancel;
        this.listener = listener;
        this.description = description;
    }

    public Component getDescription() { return description; }

    /** The "back up and continue" and "continue" buttons. */
    public void proceed(boolean backup) { listener.proceed(backup, false); }

    /** The cancel button. */
    public void cancel() { onCancel.run(); }

    @FunctionalInterface
    public interface Listener {
        void proceed(boolean backup, boolean eraseCache);
    }
}
