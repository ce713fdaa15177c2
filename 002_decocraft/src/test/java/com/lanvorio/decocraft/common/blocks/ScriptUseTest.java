/*
 * Uses placed blocks through Hands.use and checks what their on_use and shift_on_use scripts do. A
 * light is switched on and off, and doors swap to their linked open block and back. An animated
 * box changes animation and hands out items, and block sounds are sent to the player. heard ticks
 * once, collects the SBlockSound packets sent to the player's connection for the given positions,
 * then clears the sent list. Each call therefore sees only what followed the previous one. The
 * BeforeEach and AfterEach pair joins and leaves around every test.
 */
package com.lanvorio.decocraft.common.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.tileentities.AnimatedTileEntity;
import com.lanvorio.decocraft.network.server.SBlockSound;
import java.util.List;
import net.fabricmc.loader.impl.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Using blocks runs their on_use / shift_on_use scripts: lights, link swaps, doors, animations, sounds and gifts. Positions x 2050..2099. */
class ScriptUseTest {
    private static final Host HOST = HostStart.HOST;
    private final ServerLevel level = HOST.server.overworld();
    private ServerPlayer player;

    @BeforeEach
    void join() {
        HOST.join();
        player = HOST.player;
    }

    @AfterEach
    void leave() {
        HOST.leave();
    }

    /** The sounds of the blocks at these positions the player heard at the end of one tick. */
    private List<String> heard(BlockPos... at) {
        // The sounds are checked only after the tick has run.
        HOST.tick(1);
        // Keeps only block-sound packets for the positions asked for, in the order they were sent.
        List<String> sounds = player.connection.sent.stream().filter(p -> p instanceof SBlockSound s && List.of(at).contains(s.pos()))
                .map(p -> ((SBlockSound) p).sound()).toList();
        // Clearing the list, which also drops every other packet, stops a later call from hearing
        // these sounds again.
        player.connection.sent.clear();
        return sounds;
    }

    @Test
    void usingALightTurnsItOnWithItsClickAndAgainOff() {
        BlockPos pos = new BlockPos(2050, 64, 0);
        Hands.place(player, "pl_light", pos);
        // A newly placed light is unlit and gives no light.
        assertEquals(0, level.getBlockState(pos).getLightEmission());
        assertEquals(InteractionResult.SUCCESS, Hands.use(player, pos));
        assertTrue(level.getBlockState(pos).getValue(DecoLight.LIT));
        // Switched on, the light emits level 12.
        assertEquals(12, level.getBlockState(pos).getLightEmission());
        assertEquals(List.of("minecraft:block.lever.click"), heard(pos));
        // A second use switches the light off again.
        Hands.use(player, pos);
        assertEquals(0, level.getBlockState(pos).getLightEmission());
    }

    @Test
    void sneakingOnABlockWithoutAShiftScriptLeavesItAsItIs() {
        BlockPos pos = new BlockPos(2054, 64, 0);
        Hands.place(player, "pl_light", pos);
        player.setShiftKeyDown(true);
        // With no shift script, a crouching use returns PASS and changes nothing.
        assertEquals(InteractionResult.PASS, Hands.use(player, pos));
        player.setShiftKeyDown(false);
        assertFalse(level.getBlockState(pos).getValue(DecoLight.LIT));
    }

    @Test
    void aDoorBesideItsTwinIsMirroredAndOpensToTheLinkedBlockKeepingFacingAndMirror() {
        // left and right are neighbours along x. lone is three blocks past right, so it has no
        // twin beside it.
        BlockPos left = new BlockPos(2058, 64, 0), right = new BlockPos(2059, 64, 0), lone = new BlockPos(2062, 64, 0);
        Hands.place(player, "pl_door", left);
        Hands.place(player, "pl_door", right);
        Hands.place(player, "pl_door", lone);
        assertFalse(level.getBlockState(left).getValue(DecoDoor.MIRRORED));
        // Only the second door, placed beside the first, is mirrored.
        assertTrue(level.getBlockState(right).getValue(DecoDoor.MIRRORED));

        Hands.use(player, right);
        Hands.use(player, lone);
        BlockState open = level.getBlockState(right);
        // Opening replaces the door with a separate linked block, pl_door_open.
        assertEquals(ModuleBlocks.DECOBLOCKS.get("pl_door_open"), open.getBlock());
        assertEquals(Direction.SOUTH, open.getValue(BlockStateProperties.HORIZONTAL_FACING));
        assertTrue(open.getValue(DecoDoor.MIRRORED));
        // The mirrored door swings the other way: its shape is the lone door's flipped across x.
        assertEquals(1 - level.getBlockState(lone).getShape(level, lone).max(Direction.Axis.X), open.getShape(level, right).min(Direction.Axis.X), 1e-9);
        // One opening sound for each door, in the order they were used.
        assertEquals(List.of("minecraft:block.wooden_door.open", "minecraft:block.wooden_door.open"), heard(right, lone));

        Hands.use(player, right);
        // Closing the door swaps back to the closed block and keeps it mirrored.
        assertEquals(ModuleBlocks.DECOBLOCKS.get("pl_door"), level.getBlockState(right).getBlock());
        assertTrue(level.getBlockState(right).getValue(DecoDoor.MIRRORED));
    }

    @Test
    void anOpenDoorBrokenDropsTheDoor() {
        BlockPos pos = new BlockPos(2070, 64, 0);
        Hands.place(player, "kinds_door", pos);
        Hands.use(player, pos);
        BlockState open = level.getBlockState(pos);
        assertEquals(ModuleBlocks.DECOBLOCKS.get("kinds_door_open"), open.getBlock());
        // As in a player's break, playerWillDestroy runs before destroyBlock, which here drops
        // items and names the player.
        open.getBlock().playerWillDestroy(level, pos, open, player);
        level.destroyBlock(pos, true, player);
        // Exactly one item entity appears at pos, and it is the closed door's item, not the open
        // block's.
        assertEquals(List.of(ModuleBlocks.DECOBLOCKS.get("kinds_door").asItem()), level.getAllEntities().stream()
                .filter(e -> e instanceof ItemEntity i && i.blockPosition().equals(pos)).map(e -> ((ItemEntity) e).getItem().getItem()).toList());
    }

    @Test
    void usingAnAnimatedBlockPlaysItsTransitionAndGivesWhatItsChanceAllows() {
        BlockPos pos = new BlockPos(2066, 64, 0);
        Hands.place(player, "pl_box", pos);
        AnimatedTileEntity box = (AnimatedTileEntity) level.getBlockEntity(pos);
        assertEquals("off", box.getAnimationName());
        Hands.use(player, pos);
        assertEquals("on", box.getAnimationName());
        // Starting "on" plays the chest-open sound.
        assertEquals(List.of("minecraft:block.chest.open"), heard(pos));
        Item stool = ModuleBlocks.DECOBLOCKS.get("pl_stool").asItem(), bench = ModuleBlocks.DECOBLOCKS.get("pl_bench").asItem();
        // The use hands out two stools and no bench.
        assertEquals(2, count(stool));
        assertEquals(0, count(bench));
        // Back to "off": the gift is only for starting "on", and that transition has no sound.
        Hands.use(player, pos);
        assertEquals("off", box.getAnimationName());
        assertEquals(2, count(stool));
        assertEquals(List.of(), heard(pos));
    }

    private int count(Item item) {
        int n = 0;
        // Adds up the matching stacks over all 41 slots of the player inventory: 36 main, 4 armour
        // and the offhand.
        for (int i = 0; i < 41; i++) if (player.getInventory().getItem(i).getItem() == item) n += player.getInventory().getItem(i).getCount();
        return n;
    }
}
