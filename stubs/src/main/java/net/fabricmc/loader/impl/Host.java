// Stand-in for the game host (Fabric Loader's launch, an integrated server and its client): loads the mods on the class path, runs one server with one level and lets one player join with the client, play a few ticks and leave.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.impl.command.client.ClientCommandInternals;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class Host {
    public final MinecraftServer server = new MinecraftServer();
    public ServerPlayer player;

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        Host host = new Host();
        host.start();
        host.join();
        host.tick(20);
        host.leave();
        host.stop();
        Minecraft.getInstance().close();
    }

    /** Adds every mod whose fabric.mod.json is on the class path, runs their main then client entrypoints, loads the client's resources, then loads the overworld's spawn chunk. */
    public void start() throws IOException, ReflectiveOperationException {
        ClassLoader classLoader = Host.class.getClassLoader();
        List<JsonObject> mods = new ArrayList<>();
        for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                JsonObject mod = JsonParser.parseReader(reader).getAsJsonObject();
                String id = mod.get("id").getAsString(), name = mod.get("name").getAsString(), version = mod.get("version").getAsString();
                Loader.INSTANCE.addMod(id, name, version);
                System.out.println("mod " + id + " " + version + " (" + name + ")");
                mods.add(mod);
            }
        }
        // As in Fabric: every main entrypoint, then every client one; a failing one is reported and the start runs on.
        for (String side : List.of("main", "client")) {
            for (JsonObject mod : mods) {
                for (String name : entrypoints(mod, side)) {
                    Object initializer;
                    try {
                        initializer = Class.forName(name, true, classLoader).getDeclaredConstructor().newInstance();
                    } catch (ClassNotFoundException | NoClassDefFoundError e) {
                        System.out.println("skipped entrypoint " + name + ": cannot load it (" + e + ")");
                        continue;
                    }
                    try {
                        if (initializer instanceof ModInitializer main) main.onInitialize();
                        else ((ClientModInitializer) initializer).onInitializeClient();
                    } catch (RuntimeException | Error e) {
                        System.out.println("entrypoint " + name + " failed: " + e + " at " + e.getStackTrace()[0]);
                    }
                }
            }
        }
        // The client loads its resources once started: it stitches its block atlas from the atlas's sprite sources and
        // uploads it, then bakes the models and runs the reload listeners.
        TextureAtlas blocks = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
        Minecraft.getInstance().getTextureManager().register(TextureAtlas.LOCATION_BLOCKS, blocks);
        blocks.upload(SpriteLoader.create(blocks).loadAndStitch(Minecraft.getInstance().getResourceManager(), AtlasIds.BLOCKS));
        Minecraft.getInstance().reloadResourcePacks();

        for (Registry<?> registry : BuiltInRegistries.all()) {
            List<Identifier> ids = registry.keySet().stream().filter(id -> !id.getNamespace().equals("minecraft")).toList();
            System.out.println("registry " + registry.key().identifier() + ": " + ids.size() + " " + ids);
        }
        server.getPackRepository().reload();
        System.out.println("data packs: " + server.getPackRepository().getAvailablePacks().keySet());
        ServerLevel level = server.overworld();
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, level.getChunkSource().getChunkNow(0, 0), true);
        System.out.println("server started with level " + level.dimension().identifier());
    }

    /** Puts a new player into the overworld and the player list, then fires the join event, whose sender sends to that player. */
    public void join() {
        join(new ServerPlayer(server.overworld()));
    }

    /**
     * Puts this player (a new one, or one that left, coming back with its UUID) into its level and the player list, then
     * fires the join event. The host's one client is connected as this player, its level on the server's clock (as the
     * game sends the time on joining): payloads sent to the player reach the client's receivers, and payloads the client
     * sends reach the server's.
     */
    public void join(ServerPlayer player) {
        this.player = player;
        player.level().addFreshEntity(player);
        server.getPlayerList().getPlayers().add(player);
        ServerPlayer joined = player;
        Minecraft client = Minecraft.getInstance();
        client.level = new ClientLevel(player.level().dimension());
        client.level.setGameTime(player.level().getGameTime());
        client.player = new LocalPlayer(client.level, new ClientPacketListener());
        client.player.setUUID(player.getUUID());
        client.player.setPos(player.position());
        LocalPlayer local = client.player;
        local.connection.server = packet -> {
            if (packet instanceof CustomPacketPayload payload) ServerPlayNetworking.receive(joined, payload);
            else joined.connection.handle(packet);
        };
        player.connection.client = packet -> {
            if (packet instanceof CustomPacketPayload payload) ClientPlayNetworking.receive(payload);
            else local.connection.handle(packet);
        };
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, payload -> ServerPlayNetworking.send(joined, payload), server);
        // As Fabric API on joining: a fresh client command dispatcher, filled by the client command listeners.
        ClientCommandInternals.setActiveDispatcher(new CommandDispatcher<>());
        ClientCommandRegistrationCallback.EVENT.invoker().register(ClientCommandInternals.getActiveDispatcher(), client.level.registryAccess());
        System.out.println("player " + player.getUUID() + " joined");
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) server.tick();
        System.out.println(ticks + " ticks run");
    }

    /** Runs client ticks, each as the game's client tick: the open screen, keys, the level and its tick event, sounds, the client tick event. */
    public void clientTick(int ticks) {
        for (int i = 0; i < ticks; i++) Minecraft.getInstance().tick();
    }

    /** Fires the disconnect event, closes the screen and stops the client's sounds, then takes the player out of the player list and the level; prints what was sent to it. */
    public void leave() {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null && client.player.getUUID().equals(player.getUUID())) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.player.connection, client);
            client.gui.setScreen(null);
            client.getSoundManager().stop();
            client.player = null;
            client.level = null;
        }
        player.connection.client = packet -> {};
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, server);
        server.getPlayerList().getPlayers().remove(player);
        player.level().removeEntity(player);
        System.out.println("player left; sent to it: " + player.connection.sent.stream()
                .map(p -> p instanceof CustomPacketPayload payload ? payload.type().id().toString() : p.getClass().getSimpleName()).toList());
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        System.out.println("server stopped");
    }

    private static List<String> entrypoints(JsonObject mod, String side) {
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        if (entrypoints == null || !entrypoints.has(side)) return List.of();
        return entrypoints.getAsJsonArray(side).asList().stream().map(JsonElement::getAsString).toList();
    }
}
