// Stand-in for Minecraft's AbstractContainerMenu: an open menu: its slots, synced values and clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final MenuType<?> menuType;
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private ContainerSynchronizer synchronizer;
    /** The slot contents the client was last sent. */
    private final List<ItemStack> remoteSlots = new ArrayList<>();

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected static void checkContainerSize(Container container, int size) {
        if (container.getContainerSize() < size) throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + size);
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Set by the server player opening the menu: where changes go to its client. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        // Nothing is sent on this call, unlike Minecraft, which sends the whole menu right away;
        // here a slot goes out on the first broadcastChanges that finds it non-empty, and a data
        // slot only once its update flag is set.
        this.synchronizer = synchronizer;
    }

    /** Sends the slots and values changed since the last call to the client; a menu nobody watches sends nothing. */
    public void broadcastChanges() {
        if (synchronizer == null) return;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (remoteSlots.size() <= i) remoteSlots.add(ItemStack.EMPTY);
            ItemStack sent = remoteSlots.get(i);
            if (sent.getCount() != now.getCount() || !ItemStack.isSameItemSameComponents(sent, now)) {
                remoteSlots.set(i, now.copy());
                synchronizer.sendSlotChange(this, i, now.copy());
            }
        }
        // The carried stack is never sent here; Minecraft's menu also sends it to the client
        // whenever it changes.
        for (int i = 0; i < dataSlots.size(); i++)
            if (dataSlots.get(i).checkAndClearUpdateFlag()) synchronizer.sendDataChange(this, i, dataSlots.get(i).get());
    }

    /** A value the server sent, set on the client's menu. */
    public void setData(int id, int value) {
        dataSlots.get(id).set(value);
    }

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /** Shift-click moves the stack out; a plain click picks up, puts down or swaps with the carried stack. */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // Clicks outside the slot list, such as outside the window, do nothing here; Minecraft
        // drops the carried stack on such a click.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        if (input == ContainerInput.QUICK_MOVE) {
            ItemStack moved;
            do {
                moved = quickMoveStack(player, slotId);
            } while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved));
        } else if (input == ContainerInput.PICKUP) {
            ItemStack here = slot.getItem();
            if (carried.isEmpty()) {
                if (!here.isEmpty() && slot.mayPickup(player)) {
                    carried = slot.remove(button == 0 ? here.getCount() : (here.getCount() + 1) / 2);
                    slot.onTake(player, carried);
                }
            } else if (slot.mayPlace(carried)) {
                if (here.isEmpty()) {
                    int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                    slot.set(carried.split(n));
                } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                    int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(here) - here.getCount());
                    here.grow(n);
                    carried.shrink(n);
                    slot.setChanged();
                } else if (slot.mayPickup(player)) {
                    slot.set(carried);
                    carried = here;
                }
            }
        }
    }

    /** Moves the stack into the slots from start (inclusive) to end (exclusive), merging first. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int n = Math.min(stack.getCount(), max - here.getCount());
                    if (n > 0) {
                        here.grow(n);
                        stack.shrink(n);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int n = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.setByPlayer(stack.split(n));
                moved = true;
                break;
            }
        }
        return moved;
    }
}
