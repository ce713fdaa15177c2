/*
 * An item that switches deco models: the pack tools, the decobrush and block items that double as
 * tools (shears). A tool triggers one script key (its switch key) and works on entries as
 * DecoBenches.toolWorksOn decides for its pack. It claims an entry when it works on it and the
 * entry's script has an action for its key, or the entry's connect_switch is its key (a connecting
 * block steps its shape or piece by hand); blocks then pass the click on to the item, whose use
 * calls the block's onToolModelSwitch on the server and plays the tool's stroke sound. A click on a
 * filler cell acts on the cell's master block.
 */
package com.lanvorio.decocraft.common.items;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.blocks.DecoAnimatedBlock;
import com.lanvorio.decocraft.common.blocks.DecoFillerBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.blocks.RecordPlayerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** A tool that switches the model of the deco blocks and vehicles it works on. */
public interface ModelSwitchTool {

    /** The pack whose entries this tool works on; null works on every pack without a tool of its own. */
    @Nullable String pack();

    /** The script key this tool triggers. */
    String switchKey();

    /** The sound name played on each stroke, or null for none. */
    @Nullable String sound();

    /** Whether the held stack is a tool that acts on this entry: a script action or the connect switch for its key. */
    static boolean claims(ItemStack stack, @Nullable JsonContainer.Entry entry) {
        return stack.getItem() instanceof ModelSwitchTool tool && tool.worksOn(entry)
                && (tool.switchOf(entry) != null || tool.switchKey().equals(entry.connect_switch));
    }

    default boolean worksOn(@Nullable JsonContainer.Entry entry) {
        return entry != null && DecoBenches.toolWorksOn(pack(), entry, switchKey());
    }

    /** The entry's action for this tool's switch key, or null. */
    default @Nullable JsonContainer.Action switchOf(JsonContainer.Entry entry) {
        return entry == null || entry.script == null ? null : entry.script.modelSwitch(switchKey());
    }

    default void strokeSound(Level level, double x, double y, double z) {
        SoundEvent event = DecocraftBlock.soundEvent(sound());
        if (event != null) level.playSound(null, x, y, z, event, SoundSource.PLAYERS, 1f, 1f);
    }

    /** The entry of a deco block, or null for any other block. */
    static @Nullable JsonContainer.Entry entryOf(Block block) {
        if (block instanceof DecocraftBlock deco) return deco.meta;
        if (block instanceof DecoAnimatedBlock animated) return animated.meta;
        if (block instanceof RecordPlayerBlock player) return player.meta;
        return null;
    }

    /** Switches the clicked block's model when the tool claims it; PASS otherwise. */
    static InteractionResult stroke(ModelSwitchTool tool, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof DecoFillerBlock) {
            pos = DecoFillerBlock.masterOf(state, pos);
            state = level.getBlockState(pos);
        }
        Block block = state.getBlock();
        if (!claims(context.getItemInHand(), entryOf(block))) return InteractionResult.PASS;
        // The client only reports success; the server swaps and syncs the block.
        if (!level.isClientSide()) {
            if (block instanceof DecocraftBlock deco) deco.onToolModelSwitch(state, level, pos, tool.switchKey());
            else if (block instanceof DecoAnimatedBlock animated) animated.onToolModelSwitch(state, level, pos, tool.switchKey());
            else if (block instanceof RecordPlayerBlock player) player.onToolModelSwitch(state, level, pos, tool.switchKey());
            tool.strokeSound(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        }
        return InteractionResult.SUCCESS;
    }
}
