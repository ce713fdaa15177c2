/*
 * A player's use of the underlay under the crosshair, on the server. A model switch tool that
 * claims the underlay's entry runs the tool's switch action; otherwise the entry's on_use runs (its
 * shift_on_use while sneaking, when there is one). Of the action, a link to another entry swaps the
 * underlay's material and model (the animation starts over, chosen here), else the first animation
 * transition whose "from" is the current animation (the entry's default_animation when none is set,
 * a missing "from" matching any) sets its "to"; the action's sound plays. A changed underlay is
 * stored and sent to every player in the level.
 */
package com.lanvorio.decocraft.common.underlay;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.items.ModelSwitchTool;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.server.SSyncUnderlayAdd;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class UnderlayUse {
    private UnderlayUse() {
    }

    public static void use(ServerLevel level, ServerPlayer player) {
        BlockPos pos = UnderlayTargeting.pick(level, player);
        UnderlayManager manager = UnderlayManager.get(level);
        UnderlayData data = pos == null ? null : manager.getUnderlay(pos);
        JsonContainer.Entry meta = data == null ? null : ModuleBlocks.MAT_TO_ENTRY.get(data.getMaterialId());
        if (meta == null) return;
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        JsonContainer.Action action;
        if (ModelSwitchTool.claims(held, meta) && held.getItem() instanceof ModelSwitchTool brush) {
            if (!brush.worksOn(meta)) return;
            action = brush.switchOf(meta);
            if (action != null) brush.strokeSound(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        } else if (meta.script != null) {
            action = player.isSecondaryUseActive() && meta.script.shift_on_use != null ? meta.script.shift_on_use : meta.script.on_use;
        } else {
            return;
        }
        if (action == null) return;
        UnderlayData now = applied(action, data, meta);
        if (action.sound != null) DecocraftBlock.blockSound(level, pos, action.sound);
        if (now == data) return;
        manager.setUnderlay(pos, now);
        for (ServerPlayer sp : level.players()) DecocraftPacketHandler.sendToPlayer(SSyncUnderlayAdd.createPacket(pos, now), sp);
    }

    /** The underlay after the action: linked, animated, or the same instance when nothing applies. */
    static UnderlayData applied(JsonContainer.Action action, UnderlayData data, JsonContainer.Entry meta) {
        JsonContainer.Entry linked = action.link == null ? null : ModuleBlocks.MAT_TO_ENTRY.get(action.link);
        if (linked != null) return new UnderlayData(linked.model, action.link, data.getFacing());
        if (action.animations == null) return data;
        String current = data.getAnimation().isEmpty() ? meta.default_animation : data.getAnimation();
        for (JsonContainer.Animation step : action.animations) {
            if (step.to != null && (step.from == null || step.from.equals(current))) return data.withAnimation(step.to);
        }
        return data;
    }
}
