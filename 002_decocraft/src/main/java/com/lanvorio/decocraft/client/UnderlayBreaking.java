/*
 * Client-side mining of one underlay, the way a block is mined. UnderlayClicks starts it from the
 * attack callback on the targeted underlay and ticks it every client tick. Progress grows each tick
 * by the destroy progress of the underlay material's block (a creative player breaks at once);
 * letting go of attack, looking at another underlay or losing the underlay stops it. At full
 * progress it asks the server to break through UnderlayClicks.requestBreak, which arms the
 * held-attack guard. target and stage feed the crack overlay of UnderlayWorldRenderer: stage is
 * the progress in tenths (0..9, an index into the destroy textures), -1 when nothing is mined.
 * An underlay whose material has no block breaks like a block of hardness 1 (the plainest
 * choice; the tree gives underlays no hardness of their own).
 */
package com.lanvorio.decocraft.client;

import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.common.underlay.UnderlayTargeting;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class UnderlayBreaking {
    /** Progress per tick of a hardness-1 block mined by hand (1 / hardness / 30). */
    private static final float DEFAULT_SPEED = 1F / 30F;

    @Nullable
    private static BlockPos target;
    private static float progress;

    private UnderlayBreaking() {}

    /** Starts mining the underlay at pos; the same underlay again keeps its progress. */
    public static void start(BlockPos underlay) {
        if (underlay.equals(target)) return;
        target = underlay.immutable();
        progress = 0F;
    }

    public static void tick(Minecraft client) {
        if (target == null) return;
        LocalPlayer player = client.player;
        Level level = client.level;
        if (player == null || level == null || !client.options.keyAttack.isDown()
                || !target.equals(UnderlayTargeting.pick(level, player))) {
            stop();
            return;
        }
        progress += player.isCreative() ? 1F : speed(level, player, target);
        if (progress >= 1F) {
            stop();
            UnderlayClicks.requestBreak();
        }
    }

    private static float speed(Level level, LocalPlayer player, BlockPos pos) {
        UnderlayManager manager = UnderlayManager.get(level);
        UnderlayData data = manager != null ? manager.getUnderlay(pos) : null;
        Block block = data != null ? ModuleBlocks.DECOBLOCKS.get(data.getMaterialId()) : null;
        return block != null ? block.defaultBlockState().getDestroyProgress(player, level, pos) : DEFAULT_SPEED;
    }

    private static void stop() {
        target = null;
        progress = 0F;
    }

    public static @Nullable BlockPos target() {
        return target;
    }

    public static int stage() {
        return target == null ? -1 : Math.min(9, (int) (progress * 10F));
    }
}
