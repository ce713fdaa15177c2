/*
 * Runs the decomposer station's menu. It adds inventory slots 0–8, then input, result and fuel
 * slots. When the level access finds a DecomposerTileEntity, those three slots use its containers;
 * otherwise (for example with ContainerLevelAccess.NULL) each is a one-slot SimpleContainer. Three
 * data slots read the craft id, craft timer and fuel from the block entity. On the client they
 * write these into the crafting and fuel arrays for the screen. On the server, broadcastChanges
 * copies the same values into those arrays before the base class syncs. What the input and fuel
 * slots accept depends on stationId.
 */
package com.lanvorio.decocraft.common.containers;

import com.lanvorio.decocraft.common.ModuleScreenHandlers;
import com.lanvorio.decocraft.common.tileentities.DecomposerTileEntity;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.Identifier;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class DecomposerScreenHandler extends AbstractContainerMenu {
    /**
     * Pixel pitch between inventory slots: slot i sits at x = -26 + i * 18, so slot 3 is at 28.
     */
    private static final int SPACING = 18;
    private static final int INVENTORY_X = -26;
    private static final int INVENTORY_Y = 116;

    // Build an Identifier from a "namespace:path" string; without a namespace
    // the "minecraft" namespace is used.
    private static Identifier parseIdentifier(String location) {
        // Splitting with limit 2 keeps any further colons in the path: "a:b:c" gives namespace "a"
        // and path "b:c".
        if (location.contains(":")) {
            String[] parts = location.split(":", 2);
            return Identifier.fromNamespaceAndPath(parts[0], parts[1]);
        }
        return Identifier.fromNamespaceAndPath("minecraft", location);
    }

    public final NonNullList<ItemStack> items = NonNullList.create();
    private final ContainerLevelAccess context;
    /**
     * Index 0 holds the craft id and index 1 the craft timer. The client's data slots write them;
     * on the server getTEData writes them.
     */
    public int[] crafting = new int[2];
    public int[] fuel = new int[1];
    /**
     * Set only when the level access actually runs its callback, so it stays null for the
     * NULL-context constructors.
     */
    private DecomposerTileEntity decomposerTE;
    private Level world;
    /** The station this UI serves; decides what the input and fuel slots accept. */
    private final String stationId;

    public String stationId() {
        return stationId;
    }

    /**
     * Constructors without a level access resolve no block entity and leave the station id at
     * "decomposer" unless one is given.
     */
    public DecomposerScreenHandler(int syncId, Inventory inventory) {
        this(syncId, inventory, ContainerLevelAccess.NULL, "decomposer");
    }

    public DecomposerScreenHandler(int syncId, Inventory inventory, String stationId) {
        this(syncId, inventory, ContainerLevelAccess.NULL, stationId);
    }

    public DecomposerScreenHandler(int syncId, Inventory inventory, ContainerLevelAccess context) {
        this(syncId, inventory, context, "decomposer");
    }

    public DecomposerScreenHandler(int syncId, Inventory inventory, ContainerLevelAccess context, String stationId) {
        super(ModuleScreenHandlers.DECOMPOSER, syncId);
        // A null or empty station id falls back to "decomposer", so the slot checks always get a
        // non-null id.
        this.stationId = stationId == null || stationId.isEmpty() ? "decomposer" : stationId;
        this.context = context;
        // This must run before any slot is added, because each station slot picks the block
        // entity's container or a placeholder based on decomposerTE.
        context.execute((world, pos) -> {
            BlockEntity blockEntity = world.getBlockEntity(pos);
            if (blockEntity instanceof DecomposerTileEntity) {
                this.decomposerTE = (DecomposerTileEntity) blockEntity;
            } else {
                this.decomposerTE = null;
            }
            this.world = world;
        });

        // Menu slots 0–8 map to inventory slots 0–8. The input, result and fuel slots that follow
        // become menu slots 9, 10 and 11.
        for (int i = 0; i < 9; ++i) {
            this.addSlot(new Slot(inventory, i, INVENTORY_X + i * SPACING, INVENTORY_Y));
        }

        this.addSlot(new Slot(decomposerTE == null ? new SimpleContainer(1) : decomposerTE.getInput(), 0, 28, 38) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return DecomposerTileEntity.acceptsInput(DecomposerScreenHandler.this.stationId, stack);
            }
        });
        this.addSlot(new Slot(decomposerTE == null ? new SimpleContainer(1) : decomposerTE.getResult(), 0, 63, 38) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // The result slot is take-only; nothing can be placed into it.
                return false;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                // Marks the block entity changed after the output is taken, so the change is
                // saved. This is skipped when there is no block entity.
                super.onTake(player, stack);
                if (DecomposerScreenHandler.this.decomposerTE != null)
                    DecomposerScreenHandler.this.decomposerTE.setChanged();
            }
        });
        this.addSlot(new Slot(decomposerTE == null ? new SimpleContainer(1) : decomposerTE.getFuel(), 0, 10, 84) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return DecomposerTileEntity.acceptsFuel(DecomposerScreenHandler.this.stationId, stack);
            }
        });

        // The data slots are indexed in the order they are added (craft, timer, fuel), so both
        // sides must build them in this same order.
        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return (DecomposerScreenHandler.this.decomposerTE != null
                        ? DecomposerScreenHandler.this.decomposerTE.getCraft()
                        : 0);
            }

            @Override
            public void set(int value) {
                DecomposerScreenHandler.this.crafting[0] = value;
            }
        });

        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return (DecomposerScreenHandler.this.decomposerTE != null
                        ? DecomposerScreenHandler.this.decomposerTE.getCraftingTimer()
                        : 0);
            }

            @Override
            public void set(int value) {
                DecomposerScreenHandler.this.crafting[1] = value;
            }
        });

        this.addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return (DecomposerScreenHandler.this.decomposerTE != null
                        ? DecomposerScreenHandler.this.decomposerTE.getCurrentFuel()
                        : 0);
            }

            @Override
            public void set(int value) {
                DecomposerScreenHandler.this.fuel[0] = value;
            }
        });

        // Seeds the arrays from the block entity as soon as the menu opens on the server.
        getTEData();
    }

    private void getTEData() {
        // This runs only on the server with a resolved block entity; client-side arrays are filled
        // through the data slots' set().
        if (world != null && !world.isClientSide() && decomposerTE != null) {
            crafting[0] = decomposerTE.getCraft();
            crafting[1] = decomposerTE.getCraftingTimer();
            fuel[0] = decomposerTE.getCurrentFuel();
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Without a level access the menu stays valid. Otherwise the player must be within 8
        // blocks (64 = 8²) of the block's center.
        return this.context.evaluate((world, pos) -> player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5,
                pos.getZ() + 0.5) <= 64.0, true);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Marks the block entity changed when the menu closes, so contents changed through the
        // slots are saved.
        if (this.decomposerTE != null)
            this.decomposerTE.setChanged();
    }

    @Override
    public void broadcastChanges() {
        getTEData();
        super.broadcastChanges();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click moves nothing; returning EMPTY ends the quick-move at once.
        return ItemStack.EMPTY;
    }

    /**
     * Passes the chosen craft to the block entity; this does nothing when none was resolved.
     */
    public void craft(int craft) {
        if (this.decomposerTE != null)
            this.decomposerTE.setCraft(craft);
    }

    public ContainerLevelAccess getContext() {
        return this.context;
    }

    @Override
    public void clicked(int slotId, int button, ContainerInput containerInput, final Player player) {
        super.clicked(slotId, button, containerInput, player);
    }
}
