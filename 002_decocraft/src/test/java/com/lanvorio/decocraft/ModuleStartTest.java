/*
 * Checks in one test, against the started host, that the registries hold each catalogue kind of
 * block and item, plus the creative tabs, block entity types, entities, sounds, menus, network
 * payloads and event listeners. Each check reads the shared game registries and Fabric event
 * objects directly, so it sees only what mod initialization left there. HostStart is read before
 * the first assertion, so the host is already up. Each failure message carries the path or
 * registry key, so the missing entry is named without a stack trace.
 */
package com.lanvorio.decocraft;

import static java.util.Map.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.common.BlockSounds;
import com.lanvorio.decocraft.common.DecoIdAliases;
import com.lanvorio.decocraft.common.DecoSleepEvents;
import com.lanvorio.decocraft.common.blocks.*;
import com.lanvorio.decocraft.common.items.*;
import com.lanvorio.decocraft.server.ServerEvents;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.impl.Host;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

/** After the host's start every kind of the shipped catalogue is registered, with what Decocraft.onInitialize registers around it. */
class ModuleStartTest {
    /**
     * Reading HostStart.HOST runs its static initializer, so the mods are loaded before any
     * registry below is queried.
     */
    private static final Host HOST = HostStart.HOST;

    /**
     * Builds ids in the decocraft namespace; every path checked in this class is one of the mod's
     * own.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("decocraft", path);
    }

    /**
     * Asserts each path is a key of the registry; the message pairs the registry key with the path
     * so the failing entry is named.
     */
    private static void registered(Registry<?> registry, String... paths) {
        for (String path : paths) assertTrue(registry.containsKey(id(path)), registry.key() + " " + path);
    }

    @Test
    void startUpRegistersEveryKindOfTheCatalogue() {
        // one block per branch of ModuleBlocks.createBlock; the two hidden states get no item
        Map<String, Class<? extends Block>> blocks = Map.ofEntries(
                entry("decobench", DecobenchBlock.class), entry("kinds_workbench", DecobenchBlock.class), entry("kinds_nature_bench", DecobenchBlock.class),
                entry("decomposer", DecomposerBlock.class), entry("kinds_sprouting_table", DecomposerBlock.class),
                entry("kinds_planter", GrowableBlock.class), entry("kinds_cabinet", DecoStorageBlock.class), entry("kinds_fence", DecoConnectingBlock.class),
                entry("kinds_cart", DecoVehicleBlock.class), entry("kinds_raft", DecoWaterBlock.class), entry("kinds_clock", DecoAnimatedBlock.class),
                entry("kinds_rug", DecocraftBlock.class), entry("kinds_mirror_rug", MirrorBlock.class), entry("kinds_bed", DecoBedBlock.class),
                entry("kinds_stool", DecoSeatBlock.class), entry("kinds_piano", DecoAnimatedBlock.class), entry("lamp", DecoAnimatedBlock.class),
                entry("kinds_radio", RecordPlayerBlock.class), entry("kinds_speaker", DecoAnimatedBlock.class), entry("kinds_lantern", DecoAnimatedBlock.class),
                entry("kinds_shelf", DecoAnimatedBlock.class), entry("kinds_card_table", DecoAnimatedBlock.class), entry("kinds_belt", DecoAnimatedBlock.class),
                entry("kinds_mirror", MirrorBlock.class), entry("chair", DecocraftBlock.class), entry("kinds_door", DecocraftBlock.class),
                entry("kinds_door_open", DecocraftBlock.class), entry("kinds_sconce", DecocraftBlock.class), entry("kinds_sconce_on", DecocraftBlock.class),
                entry("kinds_cactus_pot", DecocraftBlock.class), entry("kinds_gazebo", DecocraftBlock.class), entry("kinds_paintbrush", DecocraftBlock.class),
                entry("filler", DecoFillerBlock.class), entry("roof_filler", DecoFillerBlock.class));
        // Paths whose blocks must have no item of their own, so the loop expects null for them
        // instead of a BlockItem.
        Set<String> hidden = Set.of("kinds_door_open", "kinds_sconce_on", "filler", "roof_filler");
        // Item classes that differ from the default DecoBlockItem; every other visible block's
        // item must be exactly DecoBlockItem.
        Map<String, Class<?>> itemKinds = Map.of("kinds_gazebo", DecoBlueprintItem.class, "kinds_paintbrush", DecoToolBlockItem.class);
        // assertSame on getClass demands the exact class, so a subclass of the expected kind fails
        // as well.
        blocks.forEach((path, kind) -> {
            Block block = BuiltInRegistries.BLOCK.getValue(id(path));
            assertSame(kind, block.getClass(), path);
            // containsKey is checked first so a block without an item reads as null here, not as
            // whatever getValue gives for an absent key.
            Item item = BuiltInRegistries.ITEM.containsKey(id(path)) ? BuiltInRegistries.ITEM.getValue(id(path)) : null;
            // A visible block's item must be a BlockItem pointing at this very block instance; a
            // missing item there ends in a NullPointerException from the cast and call rather than
            // an assertion message.
            if (hidden.contains(path)) assertNull(item, path);
            else assertSame(block, ((BlockItem) item).getBlock(), path);
            // For example kinds_gazebo must carry DecoBlueprintItem, while kinds_rug falls back to
            // DecoBlockItem.
            if (item != null) assertSame(itemKinds.getOrDefault(path, DecoBlockItem.class), item.getClass(), path);
        });
        // Standalone items with no block; Item.class means a plain vanilla item with no mod
        // subclass.
        Map<String, Class<?>> items = Map.of("kinds_rope_chain", ChainItem.class, "kinds_wrench", ToolModelSwitch.class,
                "decobrush", ToolModelSwitch.class, "guide_book", GuideBookItem.class,
                "raw_material", Item.class, "kinds_sap", Item.class, "kinds_plank", Item.class);
        items.forEach((path, kind) -> assertSame(kind, BuiltInRegistries.ITEM.getValue(id(path)).getClass(), path));
        // An old id maps onto its current one: with an empty map passed as the third argument,
        // kinds_old_stool still resolves to kinds_stool.
        assertEquals(id("kinds_stool"), DecoIdAliases.replacement(Registries.ITEM, id("kinds_old_stool"), Map.of()));

        // every item but the guide book is in a creative tab
        Set<Item> shown = new HashSet<>();
        // Gathers the items of both mod tabs into one set, so an item shown in either tab counts.
        for (CreativeModeTab tab : List.of(BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id("crafting")), BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id("furniture"))))
            tab.getDisplayItems().stream().map(ItemStack::getItem).forEach(shown::add);
        // Walks every registered item but checks only the decocraft namespace, so any mod item
        // later added without a tab fails here unless it is the guide book.
        for (Identifier item : BuiltInRegistries.ITEM.keySet())
            if (item.getNamespace().equals("decocraft") && !item.getPath().equals("guide_book"))
                assertTrue(shown.contains(BuiltInRegistries.ITEM.getValue(item)), "not in a tab: " + item);

        // each block entity type takes the blocks of its kind
        Map<String, String> blockEntities = Map.of("decocraft", "kinds_sconce", "animated", "lamp", "jukebox", "kinds_radio",
                "deco_storage", "kinds_cabinet", "decobench", "kinds_nature_bench", "decomposer", "kinds_sprouting_table",
                "growable", "kinds_planter", "mirror", "kinds_mirror");
        // isValid on the block's default state checks that the type accepts that block; one sample
        // block stands for each type's kind.
        blockEntities.forEach((type, block) -> assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id(type))
                .isValid(BuiltInRegistries.BLOCK.getValue(id(block)).defaultBlockState()), type + " " + block));

        // Entity types, sounds and menus are only checked to exist under their ids; their classes
        // are not compared.
        registered(BuiltInRegistries.ENTITY_TYPE, "seat", "sleep", "chain_connection", "vehicle");
        registered(BuiltInRegistries.SOUND_EVENT, "doorbell", "cuckoo", "tick");
        registered(BuiltInRegistries.MENU, "deco_storage", "decobench", "decomposer");

        // Serverbound payloads need both a registered type and a global server receiver, or a
        // packet from the client would have no handler.
        for (String path : List.of("decobench_click", "decobench_craft", "decobench_amount", "decobench_scroll", "decobench_search",
                "decobench_select_tab", "decomposer_craft", "break_underlay", "use_underlay", "build_blueprint")) {
            assertNotNull(PayloadTypeRegistry.serverboundPlay().get(id(path)), path);
            assertTrue(ServerPlayNetworking.getGlobalReceivers().contains(id(path)), path);
        }
        // Clientbound payloads are only checked for their type, since their receivers are on the
        // client side.
        for (String path : List.of("sync_underlay_add", "sync_underlay_remove", "sync_all_underlays", "block_sound", "mod_versions"))
            assertNotNull(PayloadTypeRegistry.clientboundPlay().get(id(path)), path);

        // each event has the listener of the class that registers it
        Map<Event<?>, List<Class<?>>> listeners = Map.ofEntries(
                entry(ServerPlayConnectionEvents.JOIN, List.of(Decocraft.class)), entry(ServerPlayConnectionEvents.DISCONNECT, List.of(Decocraft.class)),
                entry(ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL, List.of(Decocraft.class)), entry(ServerChunkEvents.CHUNK_LOAD, List.of(Decocraft.class)),
                entry(ServerTickEvents.END_SERVER_TICK, List.of(BlockSounds.class, DecoSleepEvents.class)), entry(ServerLifecycleEvents.SERVER_STOPPED, List.of(BlockSounds.class)),
                entry(EntitySleepEvents.ALLOW_BED, List.of(DecoSleepEvents.class)), entry(EntitySleepEvents.ALLOW_RESETTING_TIME, List.of(DecoSleepEvents.class)),
                entry(EntitySleepEvents.STOP_SLEEPING, List.of(DecoSleepEvents.class)), entry(EntitySleepEvents.ALLOW_SLEEPING, List.of(DecoSleepEvents.class)),
                entry(EntitySleepEvents.MODIFY_SLEEPING_DIRECTION, List.of(DecoSleepEvents.class)), entry(AttackBlockCallback.EVENT, List.of(ServerEvents.class)));
        // Each listed owner must contribute a listener; END_SERVER_TICK needs one from BlockSounds
        // and one from DecoSleepEvents.
        listeners.forEach((event, owners) -> {
            // A listener counts as the owner's when its class name starts with the owner's name
            // followed by $$, the form the JVM gives lambdas defined in that class; a listener
            // written as a named class would not match.
            for (Class<?> owner : owners)
                assertTrue(event.listeners().stream().anyMatch(l -> l.getClass().getName().startsWith(owner.getName() + "$$")), owner + " " + event.listeners());
        });
    }
}
