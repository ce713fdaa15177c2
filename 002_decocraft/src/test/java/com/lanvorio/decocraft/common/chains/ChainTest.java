/*
 * Tests hanging chains placed with the chain item. A click on one anchor sets a pending start, and
 * a click on a second anchor hangs a ChainConnectionEntity between the two points and uses one
 * item. chainer puts a stool at each end and the player between them, holding two chain items.
 * chains finds the chain entities in the box spanning both stools of a row. Each test uses its own
 * z row (0, 3, 6 or 9), so the search boxes of different tests don't overlap.
 */
package com.lanvorio.decocraft.common.chains;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.HostStart;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;
import java.util.List;
import net.fabricmc.loader.impl.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ChainTest {
    private static final Host HOST = HostStart.HOST;
    /**
     * The two anchors lie six blocks apart along x, and each test shifts both along z by its row.
     */
    private static final BlockPos A = new BlockPos(6000, 64, 0), B = new BlockPos(6006, 64, 0);

    /** The chain item in hand, a stool at each end; the player stands between them. */
    private static ServerPlayer chainer(ServerLevel level, int x) {
        level.setBlock(A.offset(0, 0, x), ModuleBlocks.DECOBLOCKS.get("world_stool").defaultBlockState(), 3);
        level.setBlock(B.offset(0, 0, x), ModuleBlocks.DECOBLOCKS.get("world_stool").defaultBlockState(), 3);
        HOST.join();
        HOST.player.setPos(6003.5, 64, x + 0.5);
        HOST.player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("decocraft", "world_chain_chain")), 2));
        return HOST.player;
    }

    /**
     * For A's east face the hit is (6000.5 + 0.5, 64.5 + 0.25, 0.5) = (6001, 64.75, 0.5), the
     * start the first test expects, and B's west face gives 6006.5 - 0.5 = 6006.
     */
    private static void click(ServerPlayer player, BlockPos pos, Direction face) {
        // high on the face, so the sagging middle runs at a stool's seat height
        Vec3 hit = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, 0.25, 0);
        // The item's own useOn is called directly, not the block's use, so the chain item decides
        // what the click does.
        player.getMainHandItem().getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pos, false)));
    }

    private static List<ChainConnectionEntity> chains(ServerLevel level, int z) {
        // minmax joins the two stools' one-block boxes into a single box covering the whole span
        // of that row.
        return level.getEntitiesOfClass(ChainConnectionEntity.class, new AABB(A.offset(0, 0, z)).minmax(new AABB(B.offset(0, 0, z))));
    }

    @Test
    void twoAnchorClicksHangAChainBetweenThemAndUseOneItem() {
        ServerLevel level = HOST.server.overworld();
        ServerPlayer player = chainer(level, 0);
        click(player, A, Direction.EAST);
        click(player, B, Direction.WEST);

        ChainConnectionEntity chain = chains(level, 0).getFirst();
        assertEquals("world_chain", chain.getChainTypeId());
        assertEquals(new Vec3(6001, 64.75, 0.5), chain.getStartVec());
        assertEquals(new Vec3(6006, 64.75, 0.5), chain.getEndVec());
        // Index 5 of getCurvePoints(10) is taken as the midpoint: the ends at y 64.75 less a
        // half-block sag give 64.25.
        Vec3 middle = chain.getCurvePoints(10).get(5);
        assertEquals(64.25, middle.y, 1e-9, "a 5-block span sags half a block at its middle");
        // The bounding box must reach down to the sag, and the chain must carry at least one
        // feature.
        assertTrue(chain.getBoundingBox().minY < 64.25 && chain.getFeatureCount() > 0);
        assertEquals(1, player.getMainHandItem().getCount());
        HOST.leave();
    }

    @Test
    void aChainThroughABlockIsRefusedAndItsStartDropped() {
        ServerLevel level = HOST.server.overworld();
        ServerPlayer player = chainer(level, 3);
        // A stool midway along row 3 sits in the straight path between the anchors.
        level.setBlock(new BlockPos(6003, 64, 3), ModuleBlocks.DECOBLOCKS.get("world_stool").defaultBlockState(), 3);
        click(player, A.offset(0, 0, 3), Direction.EAST);
        click(player, B.offset(0, 0, 3), Direction.WEST);
        assertEquals("Wire would pass through blocks!", player.lastOverlayMessage.getString());
        // Clicking B again reports a new start, which shows the refused connection also cleared
        // the pending start at A.
        click(player, B.offset(0, 0, 3), Direction.WEST);
        assertTrue(player.lastOverlayMessage.getString().startsWith("Chain start set"));
        assertTrue(chains(level, 3).isEmpty());
        // Nothing was hung, so both items are still in hand.
        assertEquals(2, player.getMainHandItem().getCount());
        HOST.leave();
    }

    @Test
    void twoClicksOnAHangingChainHangANewChainFromIt() {
        ServerLevel level = HOST.server.overworld();
        ServerPlayer player = chainer(level, 9);
        click(player, A.offset(0, 0, 9), Direction.EAST);
        click(player, B.offset(0, 0, 9), Direction.WEST);
        ChainConnectionEntity chain = chains(level, 9).getFirst();
        List<Vec3> curve = chain.getCurvePoints(10);
        // interact takes the hit relative to the chain entity's position, so each curve point is
        // converted from world coordinates first.
        chain.interact(player, InteractionHand.MAIN_HAND, curve.get(2).subtract(chain.position()));
        assertTrue(player.lastOverlayMessage.getString().startsWith("Chain start set"));
        // Points 2 and 8 lie on the same chain; hanging between them adds a second chain entity
        // and uses up the last item.
        chain.interact(player, InteractionHand.MAIN_HAND, curve.get(8).subtract(chain.position()));
        assertEquals("Chain connected!", player.lastOverlayMessage.getString());
        assertEquals(2, chains(level, 9).size());
        assertTrue(player.getMainHandItem().isEmpty());
        HOST.leave();
    }

    @Test
    void leavingDropsThePendingStart() {
        ServerLevel level = HOST.server.overworld();
        ServerPlayer player = chainer(level, 6);
        click(player, A.offset(0, 0, 6), Direction.EAST);
        // Leaving between the two clicks makes the second click set a fresh start instead of
        // connecting, so no chain is hung; this test calls leave itself here, so there is none at
        // the end.
        HOST.leave();
        click(player, B.offset(0, 0, 6), Direction.WEST);
        assertTrue(player.lastOverlayMessage.getString().startsWith("Chain start set"));
        assertTrue(chains(level, 6).isEmpty());
    }
}
