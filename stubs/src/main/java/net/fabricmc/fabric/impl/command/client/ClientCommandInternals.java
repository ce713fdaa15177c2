// Stand-in for Fabric API's ClientCommandInternals: the client command dispatcher of the current connection, and the running of a typed command line through it.
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public final class ClientCommandInternals {
    private static CommandDispatcher<FabricClientCommandSource> activeDispatcher;

    private ClientCommandInternals() {}

    public static void setActiveDispatcher(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        activeDispatcher = dispatcher;
    }

    public static CommandDispatcher<FabricClientCommandSource> getActiveDispatcher() {
        return activeDispatcher;
    }

    /** Runs the line (without its slash) as the local player; feedback and errors go to the player's chat. Returns whether it was run here. */
    public static boolean executeCommand(String command) {
        if (activeDispatcher == null) return false;
        Minecraft client = Minecraft.getInstance();
        FabricClientCommandSource source = new FabricClientCommandSource() {
            public void sendFeedback(Component message) { client.player.sendSystemMessage(message); }
            public void sendError(Component message) { sendFeedback(message); }
            public Minecraft getClient() { return client; }
            public LocalPlayer getPlayer() { return client.player; }
        };
        try {
            activeDispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        }
        return true;
    }
}
