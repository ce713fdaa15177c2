/*
 * Covers three blocks and items: a damage block that hurts whoever stands in it, a mirror whose
 * placement brings a mirror block entity, and the guide book, which opens its screen only when
 * used in a client level. Each test joins a fresh player before it runs and removes them after.
 * place puts a decoration's block item in the main hand and uses it on the top face of the target
 * position.
 */
package com.lanvorio.decocraft.common.blocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleItems;
import com.lanvorio.decocraft.common.items.GuideBookItem;
import com.lanvorio.decocraft.common.tileentities.MirrorTileEntity;
import java.util.concurrent.atomic.AtomicInteger;
import net.fabricmc.loader.impl.Host;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DamageMirrorGuideTest {
    private static final Host HOST = HostStart.HOST;
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void join() {
        HOST.join();
        player = HOST.player;
        level = player.level();
    }

    @AfterEach
    void leave() {
        HOST.leave();
    }

    private void place(String id, BlockPos pos) {
        Item item = ModuleBlocks.DECOBLOCKS.get(id).asItem();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        item.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
    }

    @Test
    void standingInADamageBlockHurtsByItsAmount() {
        BlockPos pos = new BlockPos(4060, 64, 0);
        place("use_spikes", pos);
        // Stands the player on the floor of the spikes' block space, inside the block.
        player.setPos(Vec3.atBottomCenterOf(pos));
        float health = player.getHealth();
        HOST.tick(1);
        // One tick in the spikes costs exactly 3 health.
        assertEquals(health - 3, player.getHealth());
        // Two blocks east is outside the spikes, so another tick leaves health where it was.
        player.setPos(Vec3.atBottomCenterOf(pos.relative(Direction.EAST, 2)));
        HOST.tick(1);
        assertEquals(health - 3, player.getHealth());
    }

    @Test
    void aPlacedMirrorKeepsAMirrorBlockEntityForItsPane() {
        BlockPos pos = new BlockPos(4060, 64, 4);
        place("use_mirror", pos);
        assertInstanceOf(MirrorBlock.class, level.getBlockState(pos).getBlock());
        assertInstanceOf(MirrorTileEntity.class, level.getBlockEntity(pos));
        // A single placed mirror is not a whole mirror.
        assertFalse(MirrorBlock.of(level.getBlockState(pos).getBlock()).whole());
    }

    @Test
    void theGuideBookOpensOnlyOnTheClient() {
        AtomicInteger opened = new AtomicInteger();
        // The static opener is saved so it can be put back, letting later tests open the real
        // screen.
        Runnable client = GuideBookItem.clientScreenOpener;
        GuideBookItem.clientScreenOpener = opened::incrementAndGet;
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModuleItems.GUIDE_BOOK));
        // On the server level the use reports SUCCESS but the opener is never called.
        assertEquals(InteractionResult.SUCCESS, ModuleItems.GUIDE_BOOK.use(level, player, InteractionHand.MAIN_HAND));
        assertEquals(0, opened.get());
        // A ClientLevel for the overworld counts as the client, so the opener runs exactly once.
        ModuleItems.GUIDE_BOOK.use(new ClientLevel(Level.OVERWORLD), player, InteractionHand.MAIN_HAND);
        assertEquals(1, opened.get());
        GuideBookItem.clientScreenOpener = client;
    }
}
