/*
 * Checks the server's block-sound path and the mod's sound definitions. The first test places a
 * lamp, joins two players at 10 and 20 blocks from it, and shows a sound is queued, sent as an
 * SBlockSound only to the nearer player when a tick ends, and dropped if the host is stopped
 * first. The second gathers every registered sound event and every sound the catalogue names and
 * requires each decocraft one to be a key in the mod's sounds.json.
 */
package com.lanvorio.decocraft.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.network.server.SBlockSound;
import net.fabricmc.loader.impl.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

class BlockSoundsTest {
    private static final Host HOST = HostStart.HOST;

    @Test
    void aBlockSoundReachesTrackingPlayersInHearingRangeWhenTheTickEndsAndStoppingEmptiesTheQueue() {
        ServerLevel level = HOST.server.overworld();
        BlockPos pos = new BlockPos(5000, 64, 0);
        Block lamp = ModuleBlocks.DECOBLOCKS.get("lamp");
        // Flag 3 is Minecraft's usual pair: notify neighbours and send the change to clients.
        level.setBlock(pos, lamp.defaultBlockState(), 3);
        HOST.join();
        ServerPlayer far = HOST.player;
        far.setPos(5020.5, 64, 0.5);
        // Each join points HOST.player at the newly joined player, so far is saved before the
        // second join.
        HOST.join();
        ServerPlayer near = HOST.player;
        near.setPos(5010.5, 64, 0.5);
        // Clears what the joins queued, so the assertions below see only sound packets.
        near.connection.sent.clear();
        far.connection.sent.clear();

        DecocraftBlock.blockSound(level, pos, "minecraft:block.lever.click");
        assertTrue(near.connection.sent.isEmpty(), "queued until the tick ends");
        HOST.tick(1);
        SBlockSound sound = assertInstanceOf(SBlockSound.class, near.connection.sent.getFirst());
        assertEquals(BuiltInRegistries.BLOCK.getId(lamp), sound.block());
        // The packet carries the lamp's registry id and the animation "off".
        assertEquals("off", sound.animation());
        assertTrue(far.connection.sent.isEmpty(), "20 blocks away is out of a 16-block range");

        near.connection.sent.clear();
        DecocraftBlock.blockSound(level, pos, "minecraft:block.lever.click");
        // With the host stopped, the sound queued just before must be discarded on the next tick
        // instead of sent.
        HOST.stop();
        HOST.tick(1);
        assertTrue(near.connection.sent.isEmpty());

        // leave acts on HOST.player, which still names near; pointing it back at far lets the
        // second leave remove that player too.
        HOST.leave();
        HOST.player = far;
        HOST.leave();
    }

    @Test
    void everySoundTheModRegistersOrTheCatalogueNamesIsDefinedInItsSoundsFile() throws java.io.IOException {
        var sounds = com.google.gson.JsonParser.parseString(new String(net.minecraft.client.Minecraft.getInstance().getResourceManager()
                .open(net.minecraft.resources.Identifier.fromNamespaceAndPath("decocraft", "sounds.json")).readAllBytes())).getAsJsonObject();
        // Copied into an ArrayList so catalogue names can be added after the registered ones.
        java.util.List<String> named = new java.util.ArrayList<>(BuiltInRegistries.SOUND_EVENT.keySet().stream().map(Object::toString).toList());
        for (JsonContainer.Entry e : ModuleBlocks.MAT_TO_ENTRY.values()) {
            // on_use sounds are resolved through soundEvent, so they are compared by the
            // identifier they resolve to rather than by the raw catalogue text.
            if (e.script != null && e.script.on_use != null && e.script.on_use.sound != null) named.add(DecocraftBlock.soundEvent(e.script.on_use.sound).location().toString());
            if (e.dance != null) named.add(e.dance.track);
        }
        // substring(10) drops the 10-character "decocraft:" prefix, since the keys in sounds.json
        // have no namespace; ids in any other namespace are skipped.
        for (String id : named) if (id.startsWith("decocraft:")) assertTrue(sounds.has(id.substring(10)), id);
    }
}
