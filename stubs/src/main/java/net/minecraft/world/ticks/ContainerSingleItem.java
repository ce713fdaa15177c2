// Stand-in for Minecraft's ContainerSingleItem: a container of exactly one slot.
package net.minecraft.world.ticks;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface ContainerSingleItem extends Container {
    ItemStack getTheItem();

    ItemStack splitTheItem(int count);

    void setTheItem(ItemStack stack);

    default ItemStack removeTheItem() {
        return splitTheItem(getMaxStackSize());
    }

    @Override
    default int getContainerSize() {
        return 1;
    }

    @Override
    default boolean isEmpty() {
        return getTheItem().isEmpty();
    }

    @Override
    default void clearContent() {
        removeTheItem();
    }

    @Override
    default ItemStack removeItemNoUpdate(int slot) {
        return removeItem(slot, getMaxStackSize());
    }

    @Override
    default ItemStack getItem(int slot) {
        return slot == 0 ? getTheItem() : ItemStack.EMPTY;
    }

    @Override
    default ItemStack removeItem(int slot, int count) {
        return slot != 0 ? ItemStack.EMPTY : splitTheItem(count);
    }

    @Override
    default void setItem(int slot, ItemStack stack) {
        if (slot == 0) setTheItem(stack);
    }

    interface BlockContainerSingleItem extends ContainerSingleItem {
        BlockEntity getContainerBlockEntity();

        @Override
        default boolean stillValid(Player player) {
            return Container.stillValidBlockEntity(getContainerBlockEntity(), player);
        }
    }
}
