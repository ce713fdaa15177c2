/*
 * Turns items in a one-slot input into a station's raw material, running on a fuel pool. Each
 * tick, `tick` first tries to burn one fuel item into `currentFuel`, at most once every 11 ticks.
 * Then, while `craft` is 1 and the input is a deco item or matches a configured ingredient, it
 * advances `craftingTimer` and every 40 fueled ticks moves the input's worth of raw material into
 * the result slot. The three containers forward every change to this entity's `setChanged`, which
 * saves and syncs the block unless a load is in progress. `saveCustom`, `loadAdditional` and
 * `getUpdateTag` share the same keys, and all per-station rules come from DecoBenches through
 * `stationId`.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.items.DecoBlockItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class DecomposerTileEntity extends BlockEntity {

	/**
	 * Number of fueled ticks the crafting timer must reach before one input is decomposed; the int
	 * timer is compared against this float.
	 */
	public static final float CRAFTING_TIME = 40F;
	/**
	 * Cap on the fuel pool: a fuel item is burned only if its burn time still fits under this cap,
	 * or if the pool is empty, so a single item may push an empty pool past it.
	 */
	public static final float FUEL_MAX = 16000F;

	/**
	 * Parses an Identifier from string format "namespace:path" or just "path" (defaults to minecraft namespace)
	 * Handles the case where the string contains a colon like "decocraft:bit-proof"
	 */
	private static Identifier parseIdentifier(String location) {
		if (location.contains(":")) {
			// Split on the first colon only
			String[] parts = location.split(":", 2);
			return Identifier.fromNamespaceAndPath(parts[0], parts[1]);
		} else {
			// A bare path such as "stone" becomes minecraft:stone.
			return Identifier.fromNamespaceAndPath("minecraft", location);
		}
	}

	/**
	 * Holds the item to decompose; the override forwards every slot change to the block entity so
	 * it is saved and synced.
	 */
	private final SimpleContainer input = new SimpleContainer(1) {
		@Override
		public void setChanged() {
			super.setChanged();
			DecomposerTileEntity.this.setChanged();
		}
	};

	/**
	 * Receives raw material; tick only adds to it when it is empty, or holds the same item and the
	 * total still fits one stack.
	 */
	private final SimpleContainer result = new SimpleContainer(1) {
		@Override
		public void setChanged() {
			super.setChanged();
			DecomposerTileEntity.this.setChanged();
		}
	};

	/**
	 * Holds fuel items waiting to be burned into currentFuel.
	 */
	private final SimpleContainer fuel = new SimpleContainer(1) {
		@Override
		public void setChanged() {
			super.setChanged();
			DecomposerTileEntity.this.setChanged();
		}
	};

	/**
	 * Fuel pool in burn units; each fueled crafting tick costs 10 and the pool is clamped at zero.
	 */
	private int currentFuel = 0;
	/**
	 * Ticks since a fuel item was last burned; it resets only on a burn, and the check is "> 10",
	 * so at most one item is burned per 11 ticks.
	 */
	private long fuelTimer = 0;
	/**
	 * 1 while crafting is requested through setCraft; tick clears it when the flag, the result
	 * room or the input check fails.
	 */
	private int craft = 0;
	private int craftingTimer = 0;
	/**
	 * True only inside loadAdditional, so the slot writes there don't send level updates from
	 * setChanged.
	 */
	private boolean isLoading = false;

	public DecomposerTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	// Drop the input, result and fuel stacks when the block is removed.
	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState oldState) {
		super.preRemoveSideEffects(pos, oldState);
		// Without a level nothing can be spawned, so the slots are left as they are.
		if (this.level == null) return;
		Containers.dropContents(this.level, pos, this.input);
		Containers.dropContents(this.level, pos, this.result);
		Containers.dropContents(this.level, pos, this.fuel);
	}

	public DecomposerTileEntity(BlockPos p, BlockState s) {
		// Uses the decomposer type registered in ModuleTileEntities.
		this(ModuleTileEntities.DECOMPOSER, p, s);
	}

	public static void tick(Level world, BlockPos pos, BlockState state, DecomposerTileEntity tile) {
		// Counts up even while the fuel slot is empty, so fuel put in after a long idle burns on
		// the next tick.
		tile.fuelTimer++;

		if (!tile.fuel.isEmpty() && tile.fuelTimer > 10) {
			var fuelStack = tile.fuel.getItem(0);
			int burnTime = 0;

			// Check per-station fuel config
			int ownFuel = com.lanvorio.decocraft.common.DecoBenches.fuelBurnTime(tile.stationId(), fuelStack);
			if (ownFuel >= 0) {
				burnTime = ownFuel;
			}
			else if (!"".isEmpty()) {
				if ("".startsWith("#")) {
					TagKey<net.minecraft.world.item.Item> tag = TagKey.create(Registries.ITEM, parseIdentifier("".substring(1)));
					if (fuelStack.is(tag)) burnTime = 1600;
				} else {
					Item item = BuiltInRegistries.ITEM.getValue(parseIdentifier(""));
					if (fuelStack.getItem() == item) burnTime = 1600;
				}
			} else if (fuelStack.getItem() == Items.COBBLESTONE){
				burnTime = 1600;
			} else if (fuelStack.getItem() == Items.COAL){
				burnTime = 1600;
			} else if (fuelStack.getItem() == Items.CHARCOAL){
				burnTime = 1600;
			} else if (fuelStack.is(TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", "logs")))) {
				burnTime = 300;
			} else if (fuelStack.is(TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", "planks")))) {
				burnTime = 300;
			} else if (fuelStack.getItem() == Items.WHEAT_SEEDS
					|| fuelStack.getItem() == Items.BEETROOT_SEEDS
					|| fuelStack.getItem() == Items.MELON_SEEDS
					|| fuelStack.getItem() == Items.PUMPKIN_SEEDS
					|| fuelStack.getItem() == Items.POTATO
					|| fuelStack.getItem() == Items.CARROT
					|| fuelStack.getItem() == Items.COCOA_BEANS
					|| fuelStack.getItem() == Items.KELP
					|| fuelStack.getItem() == Items.SWEET_BERRIES
					|| fuelStack.getItem() == Items.GLOW_BERRIES) {
				burnTime = 100;
			}
			
			// Example: with the pool at 15000, coal (1600) would make 16600 > 16000, so it waits;
			// with the pool at 0 it is always taken.
			if (burnTime > 0 && (tile.currentFuel + burnTime <= FUEL_MAX || tile.currentFuel == 0)) {
				// Items that leave a crafting remainder have the slot set to that remainder;
				// others lose one item from the stack.
				var remainder = fuelStack.getItem().getCraftingRemainder();
				if (remainder != null) {
					tile.fuel.setItem(0, remainder.create());
				} else {
					tile.fuel.removeItem(0, 1);
				}
				tile.fuelTimer = 0;
				tile.currentFuel += burnTime;
			}
		}

		// Crafting runs only while requested, while the result slot can take one more raw material
		// item and while the input holds something; otherwise the else branch drops both the
		// progress and the request.
		if (tile.craft == 1 && canAddItem(tile.result, new ItemStack(tile.rawMaterialItem())) && !tile.input.getItem(0).isEmpty()) {
			// Deco items bypass the ingredient table when the station decomposes deco directly.
			boolean found = tile.input.getItem(0).getItem() instanceof com.lanvorio.decocraft.common.items.DecoBlockItem
					&& com.lanvorio.decocraft.common.DecoBenches.decomposesDeco(tile.stationId());
			if (!found) { // Skip the ingredient check when a deco block is decomposed directly
				// Keys are item ids or "#"-prefixed tag ids, and values are how many input items
				// one output costs; for example a key "#minecraft:logs" with value 4 needs four
				// items carrying that tag.
				for (var vanillaRecipe : com.lanvorio.decocraft.common.DecoBenches.ingredients(tile.stationId()).entrySet()) {
					var input = tile.input.getItem(0);
					if (vanillaRecipe.getKey().startsWith("#")) {
						TagKey<net.minecraft.world.item.Item> tag = TagKey.create(Registries.ITEM, parseIdentifier(vanillaRecipe.getKey().substring(1)));
						if (input.is(tag) && input.getCount() >= vanillaRecipe.getValue()) {
							found = true;
							break;
						}
					} else {
						Item item = BuiltInRegistries.ITEM.getValue(parseIdentifier(vanillaRecipe.getKey()));
						if (input.getItem() == item && input.getCount() >= vanillaRecipe.getValue()) {
							found = true;
							break;
						}
					}
				}
			}
			if (!found) {
				// Returns without resetting craft or the timer and without spending fuel, so the
				// request stays pending until the input matches.
				return;
			}
			// For a deco input, its material plus what is already in the result slot must fit one
			// raw stack: material 10 with 60 already there and a stack size of 64 gives 70, so it
			// waits; non-deco inputs skip this check.
			if (!(tile.input.getItem(0).getItem() instanceof com.lanvorio.decocraft.common.items.DecoBlockItem) ||
					((com.lanvorio.decocraft.common.items.DecoBlockItem) tile.input.getItem(0).getItem()).getMaterial() +
							tile.result.getItem(0).getCount() <= new ItemStack(tile.rawMaterialItem()).getMaxStackSize()) {
				// With an empty pool the timer neither advances nor resets, so progress resumes
				// once fuel burns.
				if (tile.currentFuel > 0) {
					tile.craftingTimer++;
					
					if (tile.craftingTimer >= DecomposerTileEntity.CRAFTING_TIME) {
						tile.craftingTimer = 0;
						
						if (tile.input.getItem(0).getItem() instanceof com.lanvorio.decocraft.common.items.DecoBlockItem
								&& com.lanvorio.decocraft.common.DecoBenches.decomposesDeco(tile.stationId())) {
							// The output count equals the deco item's material value, yet only one
							// deco item is taken from the input.
							var mat = new ItemStack(tile.rawMaterialItem());
							mat.setCount(((com.lanvorio.decocraft.common.items.DecoBlockItem) tile.input.getItem(0).getItem()).getMaterial());
							tile.input.removeItem(0, 1); // always remove just one instead of mat.getCount() to avoid
							// allowing more than one deco to go through, regardless of size
							addItem(tile.result, mat);
						} else {
							// Walks the table again in the same order; this time only the item or
							// tag is matched because the count was already checked above, then the
							// recipe's count is removed and one raw material item is added.
							for (var vanillaRecipe : com.lanvorio.decocraft.common.DecoBenches.ingredients(tile.stationId()).entrySet()) {
								var input = tile.input.getItem(0);
								boolean matches = false;
								if (vanillaRecipe.getKey().startsWith("#")) {
									TagKey<net.minecraft.world.item.Item> tag = TagKey.create(Registries.ITEM, parseIdentifier(vanillaRecipe.getKey().substring(1)));
									matches = input.is(tag);
								} else {
									Item item = BuiltInRegistries.ITEM.getValue(parseIdentifier(vanillaRecipe.getKey()));
									matches = input.getItem() == item;
								}
								if (matches) {
									tile.input.removeItem(0, vanillaRecipe.getValue());
									addItem(tile.result, new ItemStack(tile.rawMaterialItem()));
									break;
								}
							}
						}
					}

					// Each fueled tick costs 10 whether or not an item finished, so coal (1600)
					// lasts 160 ticks, which is four 40-tick items.
					tile.currentFuel -= 10;
					// Keeps the pool from going negative when fewer than 10 units remain.
					tile.currentFuel = Mth.clamp(tile.currentFuel, 0, Integer.MAX_VALUE);

					// Marks a change on every fueled tick so the timer and the fuel level reach
					// clients.
					tile.setChanged();
				}
			}
		} else {
			tile.craftingTimer = 0;
			tile.craft = 0;
		}
	}

	/**
	 * Restores the crafting state and the input, result and fuel slots.
	 */
	@Override
	protected void loadAdditional(ValueInput valueInput) {
		super.loadAdditional(valueInput);
		this.isLoading = true;
		this.craft = valueInput.getIntOr("craft", 0);
		this.craftingTimer = valueInput.getIntOr("crafting_timer", 0);
		this.currentFuel = valueInput.getIntOr("current_fuel", 0);
		// A missing key reads as an empty stack, matching saveCustom, which leaves empty slots
		// out.
		ItemStack resultStack = valueInput.read("result", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
		ItemStack inputStack = valueInput.read("input", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
		ItemStack fuelStack = valueInput.read("fuel", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
		this.result.setItem(0, resultStack);
		this.input.setItem(0, inputStack);
		this.fuel.setItem(0, fuelStack);
		this.isLoading = false;
	}

	@Override
	public void setChanged() {
		super.setChanged();
		// Runs only on the server and not during a load; sending an update with an unchanged state
		// makes clients request this entity's update packet.
		if (!this.isLoading && this.level != null && !this.level.isClientSide()) {
			this.level.blockEntityChanged(this.worldPosition);
			this.level.sendBlockUpdated(this.worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
		}
	}


	@Override
	public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
		// The packet is built from getUpdateTag.
		return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
	}

	/**
	 * Saves the crafting state and the input, result and fuel slots.
	 */
	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		// Persists through the same keys that loadAdditional reads.
		saveCustom(output);
	}

	/**
	 * Provides custom update tag for client synchronization.
	 * This tag is sent to the client when the block entity is synced.
	 */
	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registryLookup) {
		CompoundTag nbt = super.getUpdateTag(registryLookup);
		// Uses the same keys as saveCustom and likewise leaves empty slots out.
		nbt.putInt("craft", this.craft);
		nbt.putInt("crafting_timer", this.craftingTimer);
		nbt.putInt("current_fuel", this.currentFuel);
		var nbtOps = registryLookup.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
		if (!this.result.getItem(0).isEmpty()) {
			ItemStack.OPTIONAL_CODEC.encodeStart(nbtOps, this.result.getItem(0))
				.result().ifPresent(tag -> nbt.put("result", tag));
		}
		if (!this.input.getItem(0).isEmpty()) {
			ItemStack.OPTIONAL_CODEC.encodeStart(nbtOps, this.input.getItem(0))
				.result().ifPresent(tag -> nbt.put("input", tag));
		}
		if (!this.fuel.getItem(0).isEmpty()) {
			ItemStack.OPTIONAL_CODEC.encodeStart(nbtOps, this.fuel.getItem(0))
				.result().ifPresent(tag -> nbt.put("fuel", tag));
		}
		return nbt;
	}

	/**
	 * Writes the crafting state and the non-empty slots to the given output.
	 *
	 * @param output The output to write to
	 */
	private void saveCustom(ValueOutput output) {
		output.putInt("craft", this.craft);
		output.putInt("crafting_timer", this.craftingTimer);
		output.putInt("current_fuel", this.currentFuel);
		// Only non-empty slots are stored
		if (!this.result.getItem(0).isEmpty()) {
			output.store("result", ItemStack.OPTIONAL_CODEC, this.result.getItem(0));
		}
		if (!this.input.getItem(0).isEmpty()) {
			output.store("input", ItemStack.OPTIONAL_CODEC, this.input.getItem(0));
		}
		if (!this.fuel.getItem(0).isEmpty()) {
			output.store("fuel", ItemStack.OPTIONAL_CODEC, this.fuel.getItem(0));
		}
	}

	public static boolean acceptsInput(String stationId, ItemStack stack) {
		if (stack == ItemStack.EMPTY) {
			return false;
		}
		// Rejects deco items whose material exceeds one full raw stack, because tick's fit check
		// could never pass for them.
		if (stack.getItem() instanceof DecoBlockItem decoBlockItem && decoBlockItem.getMaterial()
				> new ItemStack(com.lanvorio.decocraft.common.DecoBenches.rawMaterial(stationId))
				.getMaxStackSize()) {
			return false;
		}
		// As in tick, deco items skip the ingredient table when the station decomposes deco;
		// otherwise any listed item or tag is accepted here regardless of stack count.
		boolean found = stack.getItem() instanceof DecoBlockItem && com.lanvorio.decocraft.common.DecoBenches.decomposesDeco(stationId);
		if (!found) {
			for (var element : com.lanvorio.decocraft.common.DecoBenches.ingredients(stationId).entrySet()) {
				if (element.getKey().startsWith("#")) {
					TagKey<net.minecraft.world.item.Item> tag = TagKey.create(Registries.ITEM, parseIdentifier(element.getKey().substring(1)));
					if (stack.is(tag)) {
						found = true;
						break;
					}
				} else {
					Item item = BuiltInRegistries.ITEM.getValue(parseIdentifier(element.getKey()));
					if (stack.getItem() == item) {
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}

	public static boolean acceptsFuel(String stationId, ItemStack stack) {
		int ownFuel = com.lanvorio.decocraft.common.DecoBenches.fuelBurnTime(stationId, stack);
		// A station rule decides on its own: 0 rejects the item, a positive burn time accepts it.
		if (ownFuel >= 0) return ownFuel > 0;
		if ("".equals("")) {
			return stack.getItem() == Items.COAL || stack.getItem() == Items.CHARCOAL || stack.getItem() == Items.BLAZE_ROD || stack.getItem() == Items.LAVA_BUCKET || stack.getItem().toString().contains("log") || stack.getItem().toString().contains("plank");
		}
		Item item = BuiltInRegistries.ITEM.getValue(parseIdentifier(""));
		return stack.getItem() == item;
	}

	public SimpleContainer getInput() {
		return this.input;
	}

	public SimpleContainer getResult() {
		return this.result;
	}

	public SimpleContainer getFuel() {
		return this.fuel;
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

	public int getCurrentFuel() {
		return this.currentFuel;
	}

	/**
	 * An empty slot accepts anything; otherwise the item and components must match and the
	 * combined count must fit the existing stack's maximum.
	 */
	private static boolean canAddItem(SimpleContainer inventory, ItemStack stack) {
		var existing = inventory.getItem(0);
		if (existing.isEmpty()) {
			return true;
		}
		return ItemStack.isSameItemSameComponents(existing, stack) && existing.getCount() + stack.getCount() <= existing.getMaxStackSize();
	}

	/**
	 * Grows the existing stack in place; a stack of a different item is not added, so callers
	 * check canAddItem first.
	 */
	private static void addItem(SimpleContainer inventory, ItemStack stack) {
		var existing = inventory.getItem(0);
		if (existing.isEmpty()) {
			inventory.setItem(0, stack);
		} else if (ItemStack.isSameItemSameComponents(existing, stack)) {
			existing.grow(stack.getCount());
		}
	}

	// The raw material item this bench decomposes into, per its station.
	public Item rawMaterialItem() {
		return com.lanvorio.decocraft.common.DecoBenches.rawMaterial(stationId());
	}

	/** This BE's station id, via the owning DecocraftBlock's station; "decomposer" if none. */
	public String stationId() {
		// Takes the id from the block's meta through DecoBenches.idOf; it falls back to
		// "decomposer" when the block isn't a DecocraftBlock or idOf returns null.
		String id = (this.getBlockState().getBlock() instanceof com.lanvorio.decocraft.common.blocks.DecocraftBlock decoBlock)
				? com.lanvorio.decocraft.common.DecoBenches.idOf(decoBlock.meta)
				: null;
		return id != null ? id : "decomposer";
	}

}
