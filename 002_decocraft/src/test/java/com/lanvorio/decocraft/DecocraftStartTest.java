package com.lanvorio.decocraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.common.DecoIdAliases;
import com.lanvorio.decocraft.common.DecoVersionData;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.network.server.SModVersions;
import com.lanvorio.decocraft.network.server.SSyncAllUnderlays;
import java.util.List;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.loader.impl.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class DecocraftStartTest {
    private static final Host HOST = HostStart.HOST;

    @Test
    void aJoiningPlayerGetsTheLevelsUnderlaysInOnePacketAndTheVersions() {
        ServerLevel level = HOST.server.overworld();
        BlockPos pos = new BlockPos(3, 64, -7);
        UnderlayManager.get(level).setUnderlay(pos, new UnderlayData("rug", "rug_red", Direction.NORTH));
        HOST.join();
        List<Object> sent = HOST.player.connection.sent;
        SSyncAllUnderlays underlays = assertInstanceOf(SSyncAllUnderlays.class, sent.get(0));
        assertEquals("rug_red", underlays.underlays().get(pos).getMaterialId());
        assertInstanceOf(SModVersions.class, sent.get(1));
        HOST.leave();
        UnderlayManager.get(level).removeUnderlay(pos);
    }

    @Test
    void changingLevelSendsTheNewLevelsUnderlays() {
        HOST.join();
        ServerPlayer player = HOST.player;
        ServerLevel nether = HOST.server.getLevel(ResourceKey.create(ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "dimension")), Identifier.fromNamespaceAndPath("minecraft", "the_nether")));
        BlockPos pos = new BlockPos(0, 70, 0);
        UnderlayManager.get(nether).setUnderlay(pos, new UnderlayData("rug", "rug_blue", Direction.EAST));
        player.connection.sent.clear();
        ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.invoker().afterChangeLevel(player, HOST.server.overworld(), nether);
        SSyncAllUnderlays underlays = assertInstanceOf(SSyncAllUnderlays.class, player.connection.sent.getFirst());
        assertEquals(java.util.Set.of(pos), underlays.underlays().keySet());
        HOST.leave();
    }

    @Test
    void aLevelFromAnOlderVersionIsBroughtUpToDateWhenAPlayerJoins() {
        ServerLevel level = HOST.server.overworld();
        DecoVersionData version = DecoVersionData.get(level);
        version.setVersion("3.10.2");
        assertTrue(version.needsUpgradeWarning());
        HOST.join();
        assertFalse(version.needsUpgradeWarning());
        SModVersions versions = (SModVersions) HOST.player.connection.sent.get(1);
        assertEquals("4.0.0", versions.mods().get("decocraft").version());
        HOST.leave();
    }

    @Test
    void aRemovedIdNamedInReplacesLooksUpItsReplacementButARegisteredIdIsNeverRedirected() {
        Identifier old = Identifier.fromNamespaceAndPath("decocraft", "old_chair");
        Block chair = ModuleBlocks.DECOBLOCKS.get("chair");
        assertSame(chair, BuiltInRegistries.BLOCK.getValue(old));
        assertSame(chair.asItem(), BuiltInRegistries.ITEM.getValue(old));
        assertNull(BuiltInRegistries.SOUND_EVENT.getValue(old), "only blocks and items have aliases");
        Identifier lamp = Identifier.fromNamespaceAndPath("decocraft", "lamp");
        DecoIdAliases.add(lamp, Identifier.fromNamespaceAndPath("decocraft", "chair"));
        assertSame(ModuleBlocks.DECOBLOCKS.get("lamp"), BuiltInRegistries.BLOCK.getValue(lamp));
    }
}
