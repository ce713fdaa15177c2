/*
 * Sends server packets through DecocraftPacketHandler.sendToPlayer to the host's joined player and
 * checks how the client received them. The underlay packets add, remove and fully replace entries
 * in the client level's UnderlayManager. A block sound plays at its block's centre until the
 * client's block at that spot changes. The mod-list packet is compared with ModVersions.local and
 * prints one system message per difference. The underlay and version assertions run straight after
 * sending, with no tick between. The block sound test ticks the host once before looking.
 */
package com.lanvorio.decocraft.client.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModVersions;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.server.SModVersions;
import com.lanvorio.decocraft.network.server.SSyncAllUnderlays;
import com.lanvorio.decocraft.network.server.SSyncUnderlayAdd;
import com.lanvorio.decocraft.network.server.SSyncUnderlayRemove;
import java.util.List;
import java.util.Map;
import net.fabricmc.loader.impl.Host;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** What the server sends through the host's connection, as the client's receivers take it. Positions x 8400..8419. */
class ClientReceiversTest {
    private static final Host HOST = HostStart.HOST;

    @Test
    void underlaySyncsSetTheClientsUnderlays() {
        HOST.join();
        ServerPlayer player = HOST.player;
        // The manager of the client level, not the server's; every check below reads this one.
        UnderlayManager client = UnderlayManager.get(Minecraft.getInstance().level);
        BlockPos a = new BlockPos(8400, 64, 0), b = new BlockPos(8401, 64, 0);
        // Adds a rug facing east at a; the facing read back shows the packet's data reached the
        // client.
        DecocraftPacketHandler.sendToPlayer(SSyncUnderlayAdd.createPacket(a, new UnderlayData("world_rug", "world_rug", Direction.EAST)), player);
        assertEquals(Direction.EAST, client.getUnderlay(a).getFacing());
        // Removing a leaves no underlay there.
        DecocraftPacketHandler.sendToPlayer(SSyncUnderlayRemove.createPacket(a), player);
        assertNull(client.getUnderlay(a));

        // the full sync replaces whatever the client had
        DecocraftPacketHandler.sendToPlayer(SSyncUnderlayAdd.createPacket(a, new UnderlayData("world_rug", "world_rug", Direction.NORTH)), player);
        DecocraftPacketHandler.sendToPlayer(SSyncAllUnderlays.createPacket(Map.of(b, new UnderlayData("world_rug", "world_rug", Direction.SOUTH))), player);
        // After the full sync only b remains, so the sync replaces entries rather than merging
        // them.
        assertEquals(List.of(b), List.copyOf(client.getAllUnderlays().keySet()));
        HOST.leave();
    }

    @Test
    void aBlockSoundPlaysAtItsBlockUntilTheBlockThereChanges() {
        ServerLevel level = HOST.server.overworld();
        BlockPos pos = new BlockPos(8405, 64, 0);
        // The lamp is placed on the server before joining.
        level.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("lamp").defaultBlockState(), 3);
        HOST.join();
        // The player stands one block east of the lamp.
        HOST.player.setPos(8406.5, 64, 0.5);
        Minecraft mc = Minecraft.getInstance();
        // The client level needs the lamp too, since the sound lasts only while the block stays.
        mc.level.setBlock(pos, ModuleBlocks.DECOBLOCKS.get("lamp").defaultBlockState(), 3);
        List<?> playing = mc.getSoundManager().playing;
        // Clears sounds from earlier tests so the first one here is the lever click.
        playing.clear();

        DecocraftBlock.blockSound(level, pos, "minecraft:block.lever.click");
        // One host tick lets the sound reach the client.
        HOST.tick(1);
        AbstractSoundInstance sound = (AbstractSoundInstance) playing.getFirst();
        assertEquals("minecraft:block.lever.click", sound.getLocation().toString());
        // 8405.5 is the centre of block x 8405.
        assertEquals(8405.5, sound.getX());
        // After a client tick, the sound is still playing.
        mc.tick();
        assertEquals(1, playing.size(), "the lamp, in its default animation, is still there");

        // Changing the client's block to air, then ticking, ends the sound.
        mc.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        mc.tick();
        assertTrue(playing.isEmpty());
        HOST.leave();
        // Clears the server block after leaving.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void theServersModListIsComparedWithTheClientsOneLinePerDifference() {
        HOST.join();
        // The client player's system messages, where the comparison lines appear.
        List<Component> messages = Minecraft.getInstance().player.systemMessages;
        // Joining with identical mod lists must print nothing.
        assertTrue(messages.isEmpty(), "the same modules on both sides say nothing");

        // A mutable HashMap copy of the local list, so entries can be removed and added.
        Map<String, ModVersions.Mod> mods = new java.util.HashMap<>(ModVersions.local());
        // Drops this mod from the server's list but keeps its record for the expected text.
        ModVersions.Mod mine = mods.remove("decocraft");
        // A mod the client lacks.
        mods.put("decocraft_pets", new ModVersions.Mod("Pets", "1.0"));
        DecocraftPacketHandler.sendToPlayer(new SModVersions(mods), HOST.player);
        // The server-only mod is reported first, then the client-only mod.
        assertEquals(List.of("Server has Pets 1.0, which is not installed here",
                mine.name() + " " + mine.version() + " is installed here but not on the server"), messages.stream().map(Component::getString).toList());

        // Cleared so only the next packet's lines count.
        messages.clear();
        // The same mod under a different version number.
        DecocraftPacketHandler.sendToPlayer(new SModVersions(Map.of("decocraft", new ModVersions.Mod(mine.name(), "3.0"))), HOST.player);
        // A version mismatch gives a single "is X here but Y on the server" line.
        assertEquals(List.of(mine.name() + " is " + mine.version() + " here but 3.0 on the server"), messages.stream().map(Component::getString).toList());
        HOST.leave();
    }
}
