/*
 * Runs a crafting bench that turns dyes and one raw material item into stored color and material
 * counters and spends them to make a chosen craftable item. Each server tick goes through tick():
 * every 10th tick one input item is absorbed, and then the pending selection is crafted if the
 * craft flag is 1, the result slot is empty and the counters suffice. The two one-slot containers
 * forward every change to this entity's setChanged, which saves the block and pushes an update
 * packet. Disk state goes through loadAdditional and saveCustom; client sync goes through
 * getUpdateTag, which writes the same keys.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.items.CraftableItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class DecobenchTileEntity extends BlockEntity {

    /**
     * Caps on the stored color and material counters; CRAFTING_TIME is how many ticks the craft
     * conditions must hold, counted by craftingTimer, before one batch is produced.
     */
    public static final float COLORS_MAX = 10000f;
    public static final float RAW_MATERIAL_MAX = 10000f;
    public static final float CRAFTING_TIME = 40f;

    /**
     * Overriding setChanged makes any slot edit, including ones made through a menu, mark the
     * bench dirty and resend it to clients.
     */
    private final SimpleContainer result = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            DecobenchTileEntity.this.setChanged();
        }
    };
    private final SimpleContainer input = new SimpleContainer(1) {
        @Override
        public void setChanged() {
            super.setChanged();
            DecobenchTileEntity.this.setChanged();
        }
    };
    /**
     * pendingCrafting is the selection set from outside; currentCrafting is the copy the tick
     * works on, refilled from pendingCrafting whenever it is empty.
     */
    private ItemStack pendingCrafting = ItemStack.EMPTY;
    private ItemStack currentCrafting = ItemStack.EMPTY;
    /**
     * Color pools in units taken from the Color table, each kept at or below COLORS_MAX by the
     * absorb step.
     */
    private int colorRed = 0;
    private int colorGreen = 0;
    private int colorBlue = 0;
    private int rawMaterial = 0;
    /** Number of items crafted per press of the craft button (1..MAX_AMOUNT). */
    private int amount = 1;
    public static final int MAX_AMOUNT = 16;
    private int timer = 0;
    /**
     * Craft request flag: only the value 1 lets a craft advance, and the tick resets it to 0 on
     * completion or when the conditions fail.
     */
    private int craft = 0;
    private int craftingTimer = 0;
    /**
     * Set only during loadAdditional so that slot writes made while loading do not send block
     * updates.
     */
    private boolean isLoading = false;

    public DecobenchTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public DecobenchTileEntity(BlockPos pos, BlockState state) {
        this(ModuleTileEntities.DECOBENCH, pos, state);
    }

    @SuppressWarnings("unused")
    public static void tick(Level world, BlockPos pos, BlockState state, DecobenchTileEntity be) {
        // All absorbing and crafting is server-side; clients receive the counters through the
        // update tag.
        if (world.isClientSide()) return;
        be.timer++;
        // Absorbs at most one item every 10 ticks, so a stack of 64 dyes takes 640 ticks to drain.
        if (be.timer % 10 == 0) {
            be.timer = 0;
            net.minecraft.world.item.ItemStack inputStack = be.input.getItem(0);
            // Any stack carrying the dye component counts as a dye, and the raw material branch is
            // tried only when it does not.
            DyeColor dye = inputStack.get(DataComponents.DYE);
            if (dye != null) {
                Color dyecolor = Color.byName(dye.getName(), Color.BLACK);
                // Black, and any dye name missing from the table, falls back to BLACK and is never
                // consumed because it would add nothing.
                if (dyecolor != Color.BLACK) {
                    // The dye is taken only if all three pools stay within COLORS_MAX; with red at
                    // 9990, a red dye (12,0,0) would reach 10002 and is left in the slot.
                    if (be.colorRed + dyecolor.getRed() <= COLORS_MAX && be.colorGreen + dyecolor.getGreen() <= COLORS_MAX && be.colorBlue + dyecolor.getBlue() <= COLORS_MAX) {
                        inputStack.setCount(inputStack.getCount() - 1);
                        be.input.setItem(0, inputStack);
                        be.colorRed += dyecolor.getRed();
                        be.colorGreen += dyecolor.getGreen();
                        be.colorBlue += dyecolor.getBlue();
                    }
                }
            } else if (inputStack.getItem() == be.rawMaterialItem()
                    && be.rawMaterial + 1 <= RAW_MATERIAL_MAX) {
                // Raw material adds one unit per item, up to RAW_MATERIAL_MAX.
                inputStack.setCount(inputStack.getCount() - 1);
                be.input.setItem(0, inputStack);
                be.rawMaterial += 1;
            }
        }
        // The comparisons against EMPTY here are by identity, not by isEmpty().
        if (be.currentCrafting == ItemStack.EMPTY && be.pendingCrafting != ItemStack.EMPTY) {
            be.currentCrafting = be.pendingCrafting;
        }
        // A craft advances only while the flag is 1, the selection is a CraftableItem allowed at
        // this bench id and the result slot is empty; otherwise the else branch clears progress
        // every tick.
        if (be.craft == 1 && be.currentCrafting != ItemStack.EMPTY && be.currentCrafting.getItem() instanceof CraftableItem && be.result.getItem(0).isEmpty()
                && DecoBenches.craftsAt(be.currentCrafting, be.benchId())) {
            CraftableItem craftable = (CraftableItem) be.currentCrafting.getItem();
            // Batch size is amount clamped to 1..max stack size; amount 16 on an item that stacks
            // to 1 gives 1.
            int batch = Math.max(1, Math.min(be.amount, be.currentCrafting.getMaxStackSize()));
            // Costs scale with the batch: a recipe of 3 red and 2 material at batch 4 needs 12 red
            // and 8 material; negative color costs are refused.
            if (craftable.getRed() * batch <= be.colorRed && craftable.getRed() >= 0 && craftable.getGreen() * batch <= be.colorGreen && craftable.getGreen() >= 0
                    && craftable.getBlue() * batch <= be.colorBlue && craftable.getBlue() >= 0
                    && craftable.getMaterial() * batch <= be.rawMaterial) {
                be.craftingTimer += 1;
                // Progress counts one per tick, so a batch finishes on the 40th consecutive tick
                // that the checks pass.
                if (be.craftingTimer >= CRAFTING_TIME) {
                    be.colorRed -= craftable.getRed() * batch;
                    be.colorGreen -= craftable.getGreen() * batch;
                    be.colorBlue -= craftable.getBlue() * batch;
                    be.rawMaterial -= craftable.getMaterial() * batch;
                    be.craftingTimer = 0;
                    be.craft = 0;
                    // The result is a copy of the selection at the batch size; currentCrafting is
                    // then cleared and refilled from pendingCrafting on the next tick.
                    be.result.setItem(0, be.currentCrafting.copyWithCount(batch));
                    be.currentCrafting = ItemStack.EMPTY;
                    be.setChanged();
                }
            } else {
                // Insufficient counters abort the request entirely, so the flag must be set again
                // after adding more dye or material.
                be.currentCrafting = ItemStack.EMPTY;
                be.craftingTimer = 0;
                be.craft = 0;
            }
        } else {
            be.currentCrafting = ItemStack.EMPTY;
            be.craftingTimer = 0;
            be.craft = 0;
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // SimpleContainer.setItem calls setChanged, which the flag turns into a plain dirty mark
        // during loading.
        this.isLoading = true;
        this.colorRed = input.getIntOr("color_red", 0);
        this.colorGreen = input.getIntOr("color_green", 0);
        this.colorBlue = input.getIntOr("color_blue", 0);
        this.rawMaterial = input.getIntOr("raw_material", 0);
        // Stored amount is clamped to 1..MAX_AMOUNT, so a corrupt value such as 0 or 99 loads as 1
        // or 16.
        this.amount = Math.max(1, Math.min(MAX_AMOUNT, input.getIntOr("amount", 1)));
        this.craft = input.getIntOr("craft", 0);
        this.craftingTimer = input.getIntOr("crafting_timer", 0);
        this.currentCrafting = input.read("current_crafting", net.minecraft.world.item.ItemStack.OPTIONAL_CODEC)
            .orElse(net.minecraft.world.item.ItemStack.EMPTY);
        net.minecraft.world.item.ItemStack resultStack = input.read("result", net.minecraft.world.item.ItemStack.OPTIONAL_CODEC)
            .orElse(net.minecraft.world.item.ItemStack.EMPTY);
        net.minecraft.world.item.ItemStack inputStack = input.read("input", net.minecraft.world.item.ItemStack.OPTIONAL_CODEC)
            .orElse(net.minecraft.world.item.ItemStack.EMPTY);
        // Missing slot keys load as EMPTY, matching the writers that skip empty stacks.
        this.result.setItem(0, resultStack);
        this.input.setItem(0, inputStack);
        this.isLoading = false;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        // Flag 3 notifies neighbours and clients; the guard also covers a setChanged that arrives
        // before the entity has a level.
        if (!this.isLoading && this.level != null && !this.level.isClientSide()) {
            this.level.blockEntityChanged(this.worldPosition);
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        this.saveCustom(output);
    }

    @Override
    public CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registryLookup) {
        // Mirrors saveCustom key for key so that the client-side loadAdditional reads the same
        // layout as disk loads.
        CompoundTag nbt = super.getUpdateTag(registryLookup);
        nbt.putInt("color_red", this.colorRed);
        nbt.putInt("color_green", this.colorGreen);
        nbt.putInt("color_blue", this.colorBlue);
        nbt.putInt("raw_material", this.rawMaterial);
        nbt.putInt("amount", this.amount);
        nbt.putInt("craft", this.craft);
        nbt.putInt("crafting_timer", this.craftingTimer);
        net.minecraft.nbt.NbtOps ops = net.minecraft.nbt.NbtOps.INSTANCE;
        // Empty stacks are left out rather than encoded; a failed encode is silently skipped
        // through ifPresent.
        if (!this.currentCrafting.isEmpty()) {
            net.minecraft.world.item.ItemStack.OPTIONAL_CODEC.encodeStart(ops, this.currentCrafting)
                .result()
                .ifPresent(tag -> nbt.put("current_crafting", tag));
        }
        if (!this.result.getItem(0).isEmpty()) {
            net.minecraft.world.item.ItemStack.OPTIONAL_CODEC.encodeStart(ops, this.result.getItem(0))
                .result()
                .ifPresent(tag -> nbt.put("result", tag));
        }
        if (!this.input.getItem(0).isEmpty()) {
            net.minecraft.world.item.ItemStack.OPTIONAL_CODEC.encodeStart(ops, this.input.getItem(0))
                .result()
                .ifPresent(tag -> nbt.put("input", tag));
        }
        return nbt;
    }

    // NBT writer to mirror loadAdditional
        private void saveCustom(ValueOutput output) {
            // Writes the keys read by loadAdditional; pendingCrafting and the absorb timer are not
            // written, so they start fresh after a reload.
            output.putInt("color_red", this.colorRed);
            output.putInt("color_green", this.colorGreen);
            output.putInt("color_blue", this.colorBlue);
            output.putInt("raw_material", this.rawMaterial);
            output.putInt("amount", this.amount);
            output.putInt("craft", this.craft);
            output.putInt("crafting_timer", this.craftingTimer);
        if (!this.currentCrafting.isEmpty()) {
            output.store("current_crafting", net.minecraft.world.item.ItemStack.OPTIONAL_CODEC, this.currentCrafting);
        }
        if (!this.result.getItem(0).isEmpty()) {
            output.store("result", net.minecraft.world.item.ItemStack.OPTIONAL_CODEC, this.result.getItem(0));
        }
        if (!this.input.getItem(0).isEmpty()) {
            output.store("input", net.minecraft.world.item.ItemStack.OPTIONAL_CODEC, this.input.getItem(0));
        }
    }

    public int getColorRed() {
        return this.colorRed;
    }

    public int getColorGreen() {
        return this.colorGreen;
    }

    public int getColorBlue() {
        return this.colorBlue;
    }

    /** The registry id of the decobench this entity belongs to, e.g. "decobench". */
    public String benchId() {
        com.lanvorio.decocraft.common.JsonContainer.Entry meta = meta();
        String id = DecoBenches.idOf(meta);
        // Falls back to "decobench" when the block has no meta or DecoBenches returns no id for
        // it.
        return id != null ? id : "decobench";
    }

    /** The raw material item this entity consumes; per-bench, per-instance. */
    public net.minecraft.world.item.Item rawMaterialItem() {
        return DecoBenches.rawMaterial(meta());
    }

    /** The bench metadata of the block this entity belongs to, if any. */
    private com.lanvorio.decocraft.common.JsonContainer.Entry meta() {
        // Null when the block is not a DecocraftBlock; benchId and rawMaterialItem pass that null
        // on to DecoBenches.
        return this.getBlockState().getBlock() instanceof com.lanvorio.decocraft.common.blocks.DecocraftBlock deco ? deco.meta : null;
    }

    public int getAmount() {
        return this.amount;
    }

    public void setAmount(int amount) {
        // Same 1..MAX_AMOUNT clamp as loading; setChanged then saves and resends the new amount.
        this.amount = Math.max(1, Math.min(MAX_AMOUNT, amount));
        this.setChanged();
    }

    public int getRawMaterial() {
        return this.rawMaterial;
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);

        // Both the item drops and the material refund need a level.
        if(this.level == null) return;

        // drop inventories as items when bench is broken (like furnaces)
        Containers.dropContents(this.level, pos, this.input);
        Containers.dropContents(this.level, pos, this.result);

        // convert stored raw material integer back to physical items for this bench
        int left = this.rawMaterial;
        // The counter is zeroed before dropping, so a second removal call refunds nothing.
        this.rawMaterial = 0;
        // Splits the counter into full stacks: 150 units with a stack size of 64 drops 64, 64 and
        // 22.
        while(left > 0) {
            net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(this.rawMaterialItem());
            int toDrop = Math.min(left, stack.getMaxStackSize());
            stack.setCount(toDrop);
            left -= toDrop;
            Containers.dropItemStack(this.level, pos.getX(), pos.getY(), pos.getZ(), stack);
        }
    }

    /** True if this item may be fed into the given bench: a dye, or its own raw material. */
    public static boolean acceptsInput(String benchId, net.minecraft.world.item.ItemStack stack) {
        // Static so it can be checked from the bench id alone; accepts anything with the dye
        // component or a DyeItem, plus the raw material DecoBenches gives for that id.
        return stack.has(net.minecraft.core.component.DataComponents.DYE)
                || stack.getItem() instanceof net.minecraft.world.item.DyeItem
                || stack.getItem() == DecoBenches.rawMaterial(benchId);
    }

    public SimpleContainer getInput() {
        return this.input;
    }

    public SimpleContainer getResult() {
        return this.result;
    }

    public void setResult(net.minecraft.world.item.ItemStack result) {
        this.result.setItem(0, result);
    }

    public int getCraft() {
        return this.craft;
    }

    public void setCraft(int craft) {
        this.craft = craft;
    }

    public int getCraftingTimer() {
        return this.craftingTimer;
    }

    public void setPendingCrafting(net.minecraft.world.item.ItemStack item) {
        // Null is stored as EMPTY so the tick's EMPTY comparisons keep working.
        this.pendingCrafting = (item == null) ? ItemStack.EMPTY : item;
    }

    /**
     * Maps dye names to the color units each dye adds; a red dye adds 12 to the red pool, white
     * adds 4 to each pool.
     */
    private enum Color {
        WHITE(0, "white", 4, 4, 4),
        GRAY(7, "gray", 2, 2, 2),
        LIGHT_GRAY(8, "light_gray", 1, 1, 1),
        BLACK(15, "black", 0, 0, 0),
        ORANGE(1, "orange", 6, 3, 1),
        MAGENTA(2, "magenta", 6, 0, 6),
        LIGHT_BLUE(3, "light_blue", 1, 3, 6),
        YELLOW(4, "yellow", 6, 6, 0),
        LIME(5, "lime", 1, 6, 0),
        PINK(6, "pink", 6, 1, 3),
        CYAN(9, "cyan", 0, 6, 6),
        PURPLE(10, "purple", 3, 0, 3),
        BROWN(12, "brown", 1, 1, 0),
        BLUE(11, "blue", 0, 0, 12),
        GREEN(13, "green", 0, 12, 0),
        RED(14, "red", 12, 0, 0);

        private final int id;
        private final String name;
        private final int red;
        private final int green;
        private final int blue;

        Color(int id, String name, int r, int g, int b) {
            this.id = id;
            this.name = name;
            this.red = r;
            this.green = g;
            this.blue = b;
        }

        /**
         * Linear search by name, returning the given fallback when no constant matches.
         */
        public static Color byName(String name, Color fallback) {
            for (Color c : values()) {
                if (c.name.equals(name)) return c;
            }
            return fallback;
        }

        public int getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public int getRed() {
            return this.red;
        }

        public int getGreen() {
            return this.green;
        }

        public int getBlue() {
            return this.blue;
        }
    }
}
