// Stand-in for Fabric API's ServerPlayNetworking: server-side play packets: receivers for client packets, and sending to clients through the codecs.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static java.util.Set<Identifier> getGlobalReceivers() {
        return java.util.Set.copyOf(RECEIVERS.keySet());
    }

    /**
     * This ignores the player and is true whenever the type is registered clientbound, whereas
     * Fabric API checks whether that player's client accepts the channel.
     */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistry.clientboundPlay().get(type.id()) != null;
    }

    /** Encodes the payload with its registered codec and hands the decoded copy to the player's connection. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(roundTrip(PayloadTypeRegistry.clientboundPlay(), payload));
    }

    /** Takes a payload from the player's client: encodes, decodes and runs its receiver. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> void receive(ServerPlayer player, T payload) {
        T decoded = (T) roundTrip(PayloadTypeRegistry.serverboundPlay(), payload);
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) throw new IllegalStateException("No receiver for " + payload.type().id());
        handler.receive(decoded, new Context() {
            public MinecraftServer server() {
                return player.getServer();
            }

            public ServerPlayer player() {
                return player;
            }
        });
    }

    /**
     * Fabric API encodes on one side and decodes on the other, but here both run in one call, so a
     * codec that misreads its own output fails at once.
     */
    @SuppressWarnings("unchecked")
    private static CustomPacketPayload roundTrip(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, CustomPacketPayload payload) {
        var entry = registry.get(payload.type().id());
        if (entry == null) throw new IllegalArgumentException("Unregistered payload type " + payload.type().id());
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        CustomPacketPayload decoded = codec.decode(buf);
        if (buf.isReadable()) throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        return decoded;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }
}
