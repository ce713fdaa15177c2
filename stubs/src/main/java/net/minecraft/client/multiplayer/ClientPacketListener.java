// Stand-in for Minecraft's ClientPacketListener: the client's connection; sent packets and payloads are kept for the host to read.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

public class ClientPacketListener {
    public final List<Object> sent = new ArrayList<>();

    public void send(Object packet) {
        sent.add(packet);
    }
}
