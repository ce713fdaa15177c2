// Stand-in for Minecraft's ClientPacketListener: the client's connection; sent packets and payloads are kept for the host to read.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class ClientPacketListener {
    public final List<Object> sent = new ArrayList<>();
    /** Where sent packets go: the host connects it to the server. */
    public java.util.function.Consumer<Object> server = packet -> {};

    public void send(Object packet) {
        sent.add(packet);
        server.accept(packet);
    }

    /** A command typed in chat (without its slash): as with Fabric API, the client commands run it. */
    public void sendCommand(String command) {
        net.fabricmc.fabric.impl.command.client.ClientCommandInternals.executeCommand(command);
    }
}
