/*
 * Registers /decocraft guidebook_editor, the only way into GuidebookEditorScreen. ClientEvents
 * registers it only when PageDocument.editorEnabled(), i.e. in a development environment. The
 * name follows the snake_case literals of the other /decocraft client commands; the tree gives no
 * syntax, so it is one literal with no arguments.
 */
package com.lanvorio.decocraft.client.command;

import com.lanvorio.decocraft.client.screens.GuidebookEditorScreen;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.minecraft.client.Minecraft;

/** {@code /decocraft guidebook_editor}: opens the guidebook layout editor. */
public final class GuidebookEditorCommand {

    private GuidebookEditorCommand() {}

    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
            ClientCommands.literal("decocraft")
                .then(ClientCommands.literal("guidebook_editor")
                    .executes(ctx -> {
                        // On the next client tick: the chat screen this was typed in closes after it runs.
                        Minecraft.getInstance().schedule(GuidebookEditorScreen::open);
                        return 1;
                    }))
        ));
    }
}
