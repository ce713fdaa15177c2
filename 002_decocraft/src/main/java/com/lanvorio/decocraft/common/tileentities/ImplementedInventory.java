/*
 * A Container whose slots are the list getItems returns: every Container method works on that
 * list, so an implementer only supplies the list (and setChanged, which a BlockEntity already
 * has). Size is the list's size; taking items splits stacks and marks the owner changed.
 * Choice the tree left open: an implementer that is a block entity stays usable only while it is
 * still in its level and the player is within 8 blocks (the game's own rule for block
 * containers); anything else stays usable. Closing the menu of an open storage variant (a
 * DecoStorageBlock named "..._open", the one getClosedVariantName answers for) swaps the block
 * back to its closed twin, contents kept, since nothing else in the tree closes it again.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.blocks.DecoStorageBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface ImplementedInventory extends Container {

    /** The live slot list; never null. */
    NonNullList<ItemStack> getItems();

    @Override
    default int getContainerSize() {
        return getItems().size();
    }

    @Override
    default boolean isEmpty() {
        for (ItemStack stack : getItems()) if (!stack.isEmpty()) return false;
        return true;
    }

    @Override
    default ItemStack getItem(int slot) {
        return getItems().get(slot);
    }

    @Override
    default ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItems().get(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) getItems().set(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    @Override
    default ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItems().get(slot);
        getItems().set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    default void setItem(int slot, ItemStack stack) {
        // A stack larger than the slot allows is cut down to the limit.
        if (stack.getCount() > getMaxStackSize(stack)) stack.setCount(getMaxStackSize(stack));
        getItems().set(slot, stack);
        setChanged();
    }

    @Override
    default void clearContent() {
        getItems().clear();
        setChanged();
    }

    @Override
    default boolean stillValid(Player player) {
        return !(this instanceof BlockEntity be) || Container.stillValidBlockEntity(be, player);
    }

    @Override
    default void stopOpen(Player player) {
        if (this instanceof BlockEntity be && be.getLevel() != null && !be.getLevel().isClientSide()
                && be.getBlockState().getBlock() instanceof DecoStorageBlock storage && storage.getClosedVariantName() != null)
            DecocraftBlock.scriptLink(be.getLevel(), be.getBlockPos(), be.getBlockState(), storage.getClosedVariantName());
    }
}
