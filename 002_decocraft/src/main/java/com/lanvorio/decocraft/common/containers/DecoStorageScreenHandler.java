/*
 * Builds the menu for a storage block of any width and height: a grid of storage slots centred
 * above a fixed 9-wide player inventory, plus shift-click transfer between the two regions. The
 * constructor adds storage slots first, then the 27 main player slots, then the 9 hotbar slots. As
 * a result, menu indices below cols*rows always belong to the storage, and quickMoveStack relies
 * on that boundary. startOpen in the constructor is paired with stopOpen in removed. colourOf is a
 * standalone string helper, and its typical result is what the colour-carrying constructor stores
 * for getColour.
 */
package com.lanvorio.decocraft.common.containers;

import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleScreenHandlers;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class DecoStorageScreenHandler extends AbstractContainerMenu {
    private static final int SLOT_SIZE = 18;

    private final Container inventory;
    private final int rows;
    private final int cols;
    private String colour = "";

    /**
     * The colour of a DecoCraft wood/paint block, parsed from its decoref, or empty if none is found.
     * Colours are checked first ("oak_doors_orange" → "orange"), then woods. Black and white come
     * last: they resolve to "black_wood"/"white_wood" when the same decoref with "oak" in their place
     * is a known material, otherwise to plain "black"/"white".
     */
    public static String colourOf(String decoref) {
        if (decoref == null) return "";
        // Wrapping in underscores lets the first and last tokens match as "_token_" too, and stops
        // "red" from matching inside a longer token.
        String s = "_" + decoref + "_";
        // COLOURS lists light_blue and light_gray before blue and gray because "_light_blue_" also
        // contains "_blue_", so "bench_light_blue" returns "light_blue". Black and white are
        // skipped here and only tried after the woods.
        for (String c : COLOURS) if (!c.equals("black") && !c.equals("white") && s.contains("_" + c + "_")) return c;
        for (String w : WOODS) if (s.contains("_" + w + "_")) return w;
        // a black/white block with an oak counterpart is a painted wood; otherwise it stays "black"/"white"
        for (String bw : new String[]{"black", "white"}) {
            if (s.contains("_" + bw + "_")) {
                // substitute "_<color>_" with base material "_oak_" to look up the counterpart
                String base = s.replace("_" + bw + "_", "_oak_");
                // Strips the added underscores: "table_black" becomes "_table_oak_", then
                // "table_oak", and that key decides between "black_wood" and "black".
                base = base.substring(1, base.length() - 1);
                if (ModuleBlocks.MAT_TO_ENTRY.containsKey(base)) {
                    return bw + "_wood";
                }
                return bw;
            }
        }
        return "";
    }

    public String getColour() { return colour; }

    private static final String[] COLOURS = {"light_blue", "light_gray", "red", "orange", "yellow", "lime", "green", "cyan", "blue", "purple", "magenta", "pink", "white", "gray", "black"};
    private static final String[] WOODS = {"birch", "cherry", "ebony", "mint", "oak", "poplar", "spruce"};

    public DecoStorageScreenHandler(int syncId, Inventory playerInventory, Container inventory, int width, int height) {
        super(ModuleScreenHandlers.DECO_STORAGE, syncId);
        // Fails when the container has fewer than width*height slots.
        checkContainerSize(inventory, width * height);
        this.inventory = inventory;
        this.cols = width;
        this.rows = height;

        inventory.startOpen(playerInventory.player);

        // Storage width = 7 + cols*18 + 7, GUI width is max(176, storage width), storage centred.
        int guiW = Math.max(176, 7 + cols * SLOT_SIZE + 7);
        int storageW = 7 + cols * SLOT_SIZE + 7;
        // For example, 5 columns give a 104-wide storage area in a 176-wide GUI, an offset of
        // (176-104)/2 = 36, and a first slot at x 44. With 9 or more columns the offset is 0.
        int storageX = (guiW - storageW) / 2; // left edge of the storage area

        int firstSlotX = storageX + 8;
        
        for (int j = 0; j < rows; ++j) {
            for (int k = 0; k < cols; ++k) {
                this.addSlot(new Slot(inventory, k + j * cols, firstSlotX + k * SLOT_SIZE, 18 + j * SLOT_SIZE));
            }
        }

        // Moves the player inventory 18 pixels per storage row away from 4 rows. Three rows give
        // -18, placing the main rows at y 85 and the hotbar at y 143.
        int heightOffset = (rows - 4) * SLOT_SIZE;
        
        for (int j = 0; j < 3; ++j) {
            for (int k = 0; k < 9; ++k) {
                // Player inventory indices 9 to 35 are the main rows; 0 to 8, added below, are the
                // hotbar.
                this.addSlot(new Slot(playerInventory, k + (j + 1) * 9, 8 + k * SLOT_SIZE, 103 + j * SLOT_SIZE + heightOffset));
            }
        }

        for (int j = 0; j < 9; ++j) {
            this.addSlot(new Slot(playerInventory, j, 8 + j * SLOT_SIZE, 161 + heightOffset));
        }
    }

    public DecoStorageScreenHandler(int syncId, Inventory playerInventory) {
        this(syncId, playerInventory, new SimpleContainer(27), 9, 3);
    }

    public DecoStorageScreenHandler(int syncId, Inventory playerInventory, int width, int height) {
        this(syncId, playerInventory, new SimpleContainer(width * height), width, height);
    }

    /** Size-exact constructor that also carries the block's colour. */
    public DecoStorageScreenHandler(int syncId, Inventory playerInventory, int width, int height, String colour) {
        this(syncId, playerInventory, width, height);
        // Set after the delegated constructor has built every slot; null is stored as "".
        this.colour = colour == null ? "" : colour;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slot) {
        ItemStack itemStack = ItemStack.EMPTY;
        Slot slotObj = this.slots.get(slot);
        if (slotObj != null && slotObj.hasItem()) {
            ItemStack slotStack = slotObj.getItem();
            itemStack = slotStack.copy();
            int containerSlots = cols * rows;
            // A storage slot moves into the player slots, filling from the last index backwards; a
            // player slot moves into the storage from its first slot.
            if (slot < containerSlots) {
                if (!this.moveItemStackTo(slotStack, containerSlots, this.slots.size(), true)) {
                    // Returning EMPTY when nothing moved ends the shift-click.
                    return ItemStack.EMPTY;
                }
            } else {
                if (!this.moveItemStackTo(slotStack, 0, containerSlots, false)) {
                    return ItemStack.EMPTY;
                }
            }

            // A fully emptied source slot is set to EMPTY; a partial move only marks the slot
            // changed.
            if (slotStack.isEmpty()) {
                slotObj.set(ItemStack.EMPTY);
            } else {
                slotObj.setChanged();
            }
        }
        return itemStack;
    }

    @Override
    public boolean stillValid(Player player) {
        return this.inventory.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Balances the startOpen call made in the constructor.
        this.inventory.stopOpen(player);
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }
}
