/*
 * Keeps a live set of the chain connection entities the client has loaded, filled from entity load
 * and unload events. Other client code reads it through all() and can register callbacks that run
 * when a chain unloads, after it has left the set.
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;

/**
 * Tracks the {@link ChainConnectionEntity} instances loaded on the client.
 */
@Environment(EnvType.CLIENT)
public final class ChainEntityRegistry {
    /**
     * A concurrent set, returned as is by all(), so readers see later changes and can iterate
     * while loads and unloads happen.
     */
    private static final Set<ChainConnectionEntity> CHAINS = ConcurrentHashMap.newKeySet();

    /** Notified whenever a chain entity unloads. */
    private static final List<Consumer<ChainConnectionEntity>> UNLOAD_LISTENERS = new CopyOnWriteArrayList<>();

    private ChainEntityRegistry() {}

    public static void register() {
        ClientEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            if (entity instanceof ChainConnectionEntity chain) {
                CHAINS.add(chain);
            }
        });
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            if (entity instanceof ChainConnectionEntity chain) {
                CHAINS.remove(chain);
                // Listeners run after removal, so a listener that reads all() no longer finds the
                // chain that unloaded.
                for (Consumer<ChainConnectionEntity> l : UNLOAD_LISTENERS) l.accept(chain);
            }
        });
    }

    public static Set<ChainConnectionEntity> all() {
        return CHAINS;
    }

    /**
     * The copy-on-write list lets listeners be added while an unload is iterating the list.
     */
    public static void addUnloadListener(Consumer<ChainConnectionEntity> listener) {
        UNLOAD_LISTENERS.add(listener);
    }
}
