/*
 * Runs the crafting bench menu, which holds the player hotbar, the bench's input and result slots,
 * and a 4-by-7 view-only grid showing a scrollable, filtered list of items craftable at this
 * bench. When a level access is given, the constructor finds the DecobenchTileEntity through it.
 * The constructors without one use ContainerLevelAccess.NULL, which leaves the bench null, gives
 * the input and result fresh one-slot containers, and leaves the bench's colours, material, craft
 * state and amount to arrive through seven DataSlots registered in a fixed order. getTabItems or
 * search rebuild items, keepThisBench filters and dedupes them, and scrollTo copies a window of
 * them into the grid. craft and setAmount push choices to the bench, looking it up lazily when it
 * is not yet known.
 */
package com.lanvorio.decocraft.common.containers;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.ModuleScreenHandlers;
import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.NonNullList;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public class DecobenchScreenHandler extends AbstractContainerMenu {
    public static final int ROWS = 4;
    public static final int COLUMNS = 7;
    /**
     * Menu index of the first grid slot: the hotbar takes 0 to 8, the input 9 and the result 10,
     * so the grid runs from 11 to 38.
     */
    public static final int CONTAINER_SLOT_ID = 11;
    /**
     * Backs only the display grid; scrollTo refills it from items.
     */
    private final SimpleContainer CONTAINER = new SimpleContainer(ROWS * COLUMNS);

    private static final int FIRST_ROW = 37;
    private static final int FIRST_COLUMNS = 54;
    private static final int SPACING = 18;

    private static final int INVENTORY_X = 22;
    private static final int INVENTORY_Y = 146;

    /**
     * The full browsable list for the current tab or search; the grid shows at most 28 entries of
     * it at a time.
     */
    public final NonNullList<ItemStack> items = NonNullList.create();

    private final ContainerLevelAccess context;

    /**
     * Colors, material and crafting progress, filled in by the data slots.
     */
    public int[] colors = new int[3];
    public int[] rawMaterial = new int[1];
    public int[] crafting = new int[2];

    private DecobenchTileEntity decobenchTE;
    private Level world;

    private final String benchId;

    /** Craft amount, synced through a two-way DataSlot. */
    private final int[] amount = {1};

    @SuppressWarnings("unused")
    public DecobenchScreenHandler(int syncId, Inventory playerInventory) {
        this(syncId, playerInventory, ContainerLevelAccess.NULL, "decobench");
    }

    public DecobenchScreenHandler(int syncId, Inventory playerInventory, String benchId) {
        // A null or empty benchId falls back to "decobench", as in the four-argument constructor.
        this(syncId, playerInventory, ContainerLevelAccess.NULL, benchId == null || benchId.isEmpty() ? "decobench" : benchId);
    }

    public DecobenchScreenHandler(int syncId, Inventory playerInventory, ContainerLevelAccess context) {
        this(syncId, playerInventory, context, "decobench");
    }

    public DecobenchScreenHandler(int syncId, Inventory playerInventory, ContainerLevelAccess context, String benchId) {
        super(ModuleScreenHandlers.DECOBENCH, syncId);
        this.benchId = (benchId == null || benchId.isEmpty()) ? "decobench" : benchId;
        this.context = context;
        // With ContainerLevelAccess.NULL this lambda never runs, so decobenchTE and world stay
        // null.
        context.execute((world, pos) -> {
            BlockEntity blockEntity = world.getBlockEntity(pos);
            if (blockEntity instanceof DecobenchTileEntity) {
                decobenchTE = (DecobenchTileEntity) blockEntity;
            } else {
                decobenchTE = null;
            }
            this.world = world;
        });

        for (int i = 0; i < 9; i++) {
            // Only the hotbar is added, at menu indices 0 to 8; the main player inventory rows are
            // not part of this menu.
            this.addSlot(new Slot(playerInventory, i, INVENTORY_X + i * SPACING, INVENTORY_Y));
        }

        // Input and output slots are always on the bench
        SimpleContainer theInput = this.decobenchTE != null ? this.decobenchTE.getInput() : new SimpleContainer(1);
        // Menu index 9. mayPlace reads benchId from the outer menu, which is assigned before this
        // slot is built.
        this.addSlot(new Slot(theInput, 0, 14, 16) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Only inputs this bench accepts can be placed here
                return DecobenchTileEntity.acceptsInput(DecobenchScreenHandler.this.benchId, stack);
            }
            @Override
            public void set(ItemStack stack) {
                super.set(stack);
            }
        });
        SimpleContainer theResult = this.decobenchTE != null ? this.decobenchTE.getResult() : new SimpleContainer(1);
        // Menu index 10. mayPlace returning false makes it take-only, and onTake marks the bench
        // changed so the new result contents are saved.
        this.addSlot(new Slot(theResult, 0, 175, 116) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
            @Override
            public void onTake(Player playerEntity, ItemStack itemStack) {
                super.onTake(playerEntity, itemStack);
                if (DecobenchScreenHandler.this.decobenchTE != null) {
                    DecobenchScreenHandler.this.decobenchTE.setChanged();
                }
            }
        });

        for (int y = 0; y < ROWS; ++y) {
            for (int x = 0; x < COLUMNS; ++x) {
                // Grid slots refuse pickup, so listed items can be viewed but not taken out.
                this.addSlot(new Slot(CONTAINER, x + y * COLUMNS, FIRST_COLUMNS + x * SPACING, FIRST_ROW + y * SPACING) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return false;
                    }
                    @Override
                    public boolean mayPickup(Player playerEntity) {
                        return false;
                    }
                });
            }
        }

        // Data slots syncing the bench state; amount is synced both ways
        this.getTabItems("all");
        // DataSlots are matched by registration order, so both sides must add these seven in the
        // same order: red, green, blue, raw material, craft, crafting timer, amount. Without a
        // bench, get() returns 0 while set() stores the received value in the arrays.
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return DecobenchScreenHandler.this.decobenchTE != null ? DecobenchScreenHandler.this.decobenchTE.getColorRed() : 0;
            }
            @Override
            public void set(int value) {
                DecobenchScreenHandler.this.colors[0] = value;
            }
        });
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return DecobenchScreenHandler.this.decobenchTE != null ? DecobenchScreenHandler.this.decobenchTE.getColorGreen() : 0;
            }
            @Override
            public void set(int value) {
                DecobenchScreenHandler.this.colors[1] = value;
            }
        });
        this.addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    return DecobenchScreenHandler.this.decobenchTE != null ? DecobenchScreenHandler.this.decobenchTE.getColorBlue() : 0;
                }

                @Override
                public void set(int value) {
                    DecobenchScreenHandler.this.colors[2] = value;
                }
            });
        this.addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    return DecobenchScreenHandler.this.decobenchTE != null ? DecobenchScreenHandler.this.decobenchTE.getRawMaterial() : 0;
                }

                @Override
                public void set(int value) {
                    DecobenchScreenHandler.this.rawMaterial[0] = value;
                }
            });
        this.addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    return DecobenchScreenHandler.this.decobenchTE != null ? DecobenchScreenHandler.this.decobenchTE.getCraft() : 0;
                }

                @Override
                public void set(int value) {
                    DecobenchScreenHandler.this.crafting[0] = value;
                }
            });
        this.addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    return DecobenchScreenHandler.this.decobenchTE != null ? DecobenchScreenHandler.this.decobenchTE.getCraftingTimer() : 0;
                }

                @Override
                public void set(int value) {
                    DecobenchScreenHandler.this.crafting[1] = value;
                }
            });

        // Without a bench, get() falls back to the local amount, so a value set on this side is
        // still reported.
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return DecobenchScreenHandler.this.decobenchTE != null ? DecobenchScreenHandler.this.decobenchTE.getAmount() : DecobenchScreenHandler.this.amount[0];
            }
            @Override
            public void set(int value) {
                DecobenchScreenHandler.this.amount[0] = value;
            }
        });

        // Copies the bench values into the arrays, but only on the server with a known bench.
        this.getTEData();
    }

    public String benchId() {
        return benchId;
    }

    /**
     * Refreshes the local copy from the bench when one is known; otherwise it returns the last
     * synced or set value.
     */
    public int getAmount() {
        if (decobenchTE != null) {
            amount[0] = decobenchTE.getAmount();
        }
        return amount[0];
    }

    /** Sets the craft amount, clamped to 1..16, and passes it on to the bench. */
    public void setAmount(int value) {
        // For example, 0 becomes 1 and 20 becomes 16.
        amount[0] = Math.max(1, Math.min(DecobenchTileEntity.MAX_AMOUNT, value));
        if (decobenchTE != null) {
            decobenchTE.setAmount(amount[0]);
        } else {
            // Lazy lookup of the bench. With ContainerLevelAccess.NULL nothing runs and only the
            // local amount changes.
            context.execute((world, pos) -> {
                BlockEntity be = world.getBlockEntity(pos);
                if (be instanceof DecobenchTileEntity te) {
                    decobenchTE = te;
                    te.setAmount(amount[0]);
                }
            });
        }
    }

    /**
     * Keeps only the items craftable at this bench and drops duplicates.
     */
    private void keepThisBench() {
        Set<Item> seen = new HashSet<>();
        // seen.add runs first for every stack, so any later stack of an already-seen Item is
        // dropped even when the first one was removed. Only the first craftable occurrence stays.
        items.removeIf(s -> !seen.add(s.getItem()) || !DecoBenches.craftsAt(s, benchId));
    }

    /**
     * True if this tab has at least one item that craftsAt this bench.
     */
    public boolean tabHasItems(String name) {
        // Checks the group's blocks, then its items, and stops at the first one craftable here.
        // Unknown names return false, and craftable tools are not checked.
        List<Block> blocks = ModuleBlocks.BLOCKS_PER_GROUP.get(name);
        if (blocks != null) {
            for (Block b : blocks) {
                if (DecoBenches.craftsAt(new ItemStack(b), benchId)) return true;
            }
        }
        List<Item> items = ModuleBlocks.ITEMS_PER_GROUP.get(name);
        if (items != null) {
            for (Item i : items) {
                if (DecoBenches.craftsAt(new ItemStack(i), benchId)) return true;
            }
        }
        return false;
    }

    /**
     * These getters refresh the arrays from the bench when it is known; otherwise they return
     * whatever the data slots last wrote.
     */
    public int getColorRed() {
        syncDataFromTE();
        return colors[0];
    }

    public int getColorGreen() {
        syncDataFromTE();
        return colors[1];
    }

    public int getColorBlue() {
        syncDataFromTE();
        return colors[2];
    }

    public int getRawMaterial() {
        syncDataFromTE();
        return rawMaterial[0];
    }

    public int getCrafting() {
        syncDataFromTE();
        return crafting[0];
    }

    public int getCraftingTimer() {
        syncDataFromTE();
        return crafting[1];
    }

    private void syncDataFromTE() {
        if (decobenchTE != null) {
            this.colors[0] = this.decobenchTE.getColorRed();
            this.colors[1] = this.decobenchTE.getColorGreen();
            this.colors[2] = this.decobenchTE.getColorBlue();
            this.rawMaterial[0] = this.decobenchTE.getRawMaterial();
            this.crafting[0] = this.decobenchTE.getCraft();
            this.crafting[1] = this.decobenchTE.getCraftingTimer();
        }
    }

    /**
     * Fills the container slots with the ItemStacks of the list at the given scroll position.
     * @param pos Scroll position, from 0 (top) to 1 (bottom)
     */
    public void scrollTo(float pos) {
        // rowMax is the number of rows that do not fit in the grid. For example, 30 items need
        // (30+6)/7 = 5 rows, giving rowMax 1.
        int rowMax = (this.items.size() + COLUMNS - 1) / COLUMNS - ROWS;
        // Rounds to the nearest row: pos 0.5 with rowMax 1 gives row 1. When the list fits, rowMax
        // is negative; 10 items give -2, and pos 1 gives (int)(-1.5) = -1, which the next line
        // clamps to 0.
        int firstRow = (int)(pos * rowMax + 0.5D);
        if (firstRow < 0) firstRow = 0;
        for (int row = 0; row < ROWS; ++row) {
            for (int column = 0; column < COLUMNS; ++column) {
                int index = column + (row + firstRow) * COLUMNS;
                // Positions past the end of the list are cleared, so a short list leaves the
                // trailing grid slots empty.
                if (index >= 0 && index < this.items.size()) {
                    CONTAINER.setItem(column + row * COLUMNS, this.items.get(index));
                } else {
                    CONTAINER.setItem(column + row * COLUMNS, ItemStack.EMPTY);
                }
            }
        }
        // Sends the refilled grid contents to the client.
        this.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player playerEntity) {
        // The player must be within 8 blocks (64 is 8 squared) of the block's centre. With no
        // level access, evaluate falls back to true.
        return this.context.evaluate((world, blockPos) -> playerEntity.distanceToSqr(blockPos.getX() + 0.5D,
            blockPos.getY() + 0.5D, blockPos.getZ() + 0.5D) <= 64.0D, true);
    }

    /**
     * Puts all the items of the specified group/tab in the browsable list; unknown tabs show "all".
     * @param name Name of the tab being shown
     */
    public void getTabItems(String name) {
        items.clear();
        boolean isBlockTab = ModuleBlocks.BLOCKS_PER_GROUP.containsKey(name);
        boolean isItemTab = ModuleBlocks.ITEMS_PER_GROUP.containsKey(name);
        // Unknown tab names fall back to showing everything.
        if (!isBlockTab && !isItemTab) name = "all";

        // "all" collects every block group, every item group and the craftable tools.
        if ("all".equals(name)) {
            for (List<Block> list : ModuleBlocks.BLOCKS_PER_GROUP.values())
                fillBlockList(list, items);
            for (List<Item> list : ModuleBlocks.ITEMS_PER_GROUP.values())
                fillItemList(list, items);
            // also list the craftable tools
            fillItemList(DecoBenches.craftableTools(), items);
        } else {
            fillBlockList(ModuleBlocks.BLOCKS_PER_GROUP.get(name), items);
            fillItemList(ModuleBlocks.ITEMS_PER_GROUP.get(name), items);
        }

        // Filtering and deduping come before scrolling, so the grid starts at the top of the final
        // list.
        keepThisBench();
        scrollTo(0);
    }

    private void fillBlockList (List<Block> list, NonNullList<ItemStack> pItems) {
        if (list == null)
            return;
        list.forEach(block -> pItems.add(new ItemStack(block)));
    }

    private void fillItemList (List<Item> list, NonNullList<ItemStack> pItems){
        if (list == null)
            return;
        list.forEach(item -> pItems.add(new ItemStack(item)));
    }

    /**
     * Puts all items with a matching name in the browsable list.
     * @param text String text to match items' name
     */
    public void search(String text) {
        items.clear();
        // Case-insensitive match on the item names
        final String needle = text.toLowerCase();

        // The search covers every group and the craftable tools, whatever tab is selected.
        for (List<Block> list : ModuleBlocks.BLOCKS_PER_GROUP.values())
            fillBlockList(list, items);
        for (List<Item> list : ModuleBlocks.ITEMS_PER_GROUP.values())
            fillItemList(list, items);
        fillItemList(DecoBenches.craftableTools(), items);
        // Matches on the displayed name text, lowercased the same way as the needle.
        items.removeIf(value -> !value.getHoverName().getString().toLowerCase().contains(needle));

        keepThisBench();
        scrollTo(0);
    }

    /**
     * Sets the craft selection on the bench.
     * @param craft The selected craft
     */
    public void craft(int craft) {
        // Uses the same lazy bench lookup as setAmount; setChanged marks the bench so the
        // selection is saved.
        if (decobenchTE != null) {
            decobenchTE.setCraft(craft);
            decobenchTE.setChanged();
        } else {
            // Look up the bench block entity
            context.execute((world, pos) -> {
                BlockEntity be = world.getBlockEntity(pos);
                if (be instanceof DecobenchTileEntity te) {
                    decobenchTE = te;
                    te.setCraft(craft);
                    te.setChanged();
                }
            });
        }
    }

    public void scroll(float offset) { scrollTo(offset); }
    /**
     * getTabItems already scrolls to 0, so the second call reapplies the given offset on the new
     * list.
     */
    public void selectTab(String name, float offset) { getTabItems(name); scrollTo(offset); }
    /**
     * True only when the list holds more than the 28 grid slots.
     */
    public boolean canScroll() { return this.items.size() > CONTAINER.getContainerSize(); }
    public ContainerLevelAccess getContext() { return this.context; }
    public int getItemsSize() { return this.items.size(); }

    /**
     * Copies the bench values on the server side.
     */
    private void getTEData() {
        // Skipped when no bench was found or on the client; there the arrays are filled by the
        // data slots instead.
        if (this.world != null && !this.world.isClientSide() && decobenchTE != null) {
            this.colors[0] = decobenchTE.getColorRed();
            this.colors[1] = decobenchTE.getColorGreen();
            this.colors[2] = decobenchTE.getColorBlue();
            this.rawMaterial[0] = decobenchTE.getRawMaterial();
            this.crafting[0] = decobenchTE.getCraft();
            this.crafting[1] = decobenchTE.getCraftingTimer();
        }
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Refreshes the arrays after the base class has sent changed slots and data.
        this.getTEData();
    }

    @Override
    public void removed(Player playerEntity) {
        super.removed(playerEntity);
        // Marks the bench changed on close so its state is saved.
        if (this.decobenchTE != null)
            this.decobenchTE.setChanged();
    }

    @Override
    public ItemStack quickMoveStack(Player playerEntity, int index) {
        // Returning EMPTY makes shift-click move nothing in this menu.
        return ItemStack.EMPTY;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput containerInput, Player playerEntity) {
        super.clicked(slotId, button, containerInput, playerEntity);
    }
}
