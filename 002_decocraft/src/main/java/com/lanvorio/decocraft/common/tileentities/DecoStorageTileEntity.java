/*
 * Block entity for a storage block whose items live in a level-wide SharedStorageManager record
 * keyed by the block's x_y_z position, with a local copy held in inventory. On the server,
 * getItems and loadAdditional fill the local list from that record, and setChanged writes a copy
 * back. getUpdateTag sends the contents as item_N entries that readNbtFromClient rebuilds on the
 * client. Width and height are clamped to 1-9 columns and 1-6 rows wherever they are set. The
 * static swapping set lets a caller keep the record and suppress drops while the block at a
 * position is replaced.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.DecoBenches;
import com.lanvorio.decocraft.common.ModuleScreenHandlers;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.DecoStorageBlock;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;
import com.lanvorio.decocraft.common.containers.DecoStorageScreenHandler;
import com.lanvorio.decocraft.common.storage.SharedStorageManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class DecoStorageTileEntity extends BlockEntity implements ExtendedMenuProvider<ModuleScreenHandlers.StorageData>, ImplementedInventory {

	private net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> inventory;
	private int width;
	private int height;
	/**
	 * Shared by all instances and threads. A caller must clear a mark after swapping; otherwise
	 * later removals at that position keep the record and drop nothing.
	 */
	private static final Set<BlockPos> SWAPPING_POSITIONS = Collections.synchronizedSet(new HashSet<>());

	/** Mark a position as being swapped (to prevent cleanup) */
	public static void markSwapping(BlockPos pos) {
		SWAPPING_POSITIONS.add(pos);
	}

	/** Clear swapping marker for a position */
	public static void clearSwapping(BlockPos pos) {
		SWAPPING_POSITIONS.remove(pos);
	}

	/** Check if a position is marked as swapping */
	public static boolean isSwapping(BlockPos pos) {
		return SWAPPING_POSITIONS.contains(pos);
	}
	
	public static final int MAX_COLUMNS = 9;
	public static final int MAX_ROWS = 6;
	
	public static int columns(int w) {
		// Clamps to 1..MAX_COLUMNS; for example, 0 becomes 1 and 12 becomes 9.
		return Math.max(1, Math.min(MAX_COLUMNS, w));
	}
	
	public static int rows(int h) {
		// Clamps to 1..MAX_ROWS; for example, -2 becomes 1 and 8 becomes 6.
		return Math.max(1, Math.min(MAX_ROWS, h));
	}

	public DecoStorageTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int width, int height) {
		super(type, pos, state);
		this.width = columns(width);
		this.height = rows(height);
	}
	
	public DecoStorageTileEntity(BlockPos pos, BlockState state, int width, int height) {
		this(ModuleTileEntities.DECO_STORAGE, pos, state, width, height);
	}

	public DecoStorageTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
		// Defaults are assigned without clamping; 3 by 6 already lies within range.
		this.width = 3;
		this.height = 6;
	}
	
	public DecoStorageTileEntity(BlockPos pos, BlockState state) {
		this(ModuleTileEntities.DECO_STORAGE, pos, state, 3, 6);
	}
	
	private String getStorageId() {
		// Gives a key such as 10_64_-3 for x=10, y=64, z=-3; it must match the key built in
		// preRemoveSideEffects.
		return getBlockPos().getX() + "_" + getBlockPos().getY() + "_" + getBlockPos().getZ();
	}
	
	@Override
	public net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> getItems() {
		// The list stays null until first access, because level is not yet known when the
		// constructor runs.
		if (inventory == null) {
			refreshInventoryFromSharedStorage();
		}
		return inventory;
	}
	
	private void refreshInventoryFromSharedStorage() {
		// Only the server reads the shared store. On the client an empty list is made only when
		// none exists, so contents set by readNbtFromClient are kept.
		if (level != null && !level.isClientSide()) {
			SharedStorageManager manager = SharedStorageManager.getInstance(level);
			// When no manager is returned, inventory keeps its current value.
			if (manager != null) {
				String storageId = getStorageId();
				SharedStorageManager.StorageData data = manager.getStorage(storageId);
				if (data != null) {
					inventory = net.minecraft.core.NonNullList.withSize(width * height, net.minecraft.world.item.ItemStack.EMPTY);
					// Copies up to the smaller size. For example, a 27-slot record loaded into a
					// 3x6 list keeps the first 18, and a shorter record leaves the remaining slots
					// empty.
					for (int i = 0; i < Math.min(data.inventory.size(), inventory.size()); i++) {
						inventory.set(i, data.inventory.get(i).copy());
					}
				} else {
					inventory = net.minecraft.core.NonNullList.withSize(width * height, net.minecraft.world.item.ItemStack.EMPTY);
				}
			}
		} else if (inventory == null) {
			inventory = net.minecraft.core.NonNullList.withSize(width * height, net.minecraft.world.item.ItemStack.EMPTY);
		}
	}

	@Override
	public Component getDisplayName() {
		return Component.literal("Storage");
	}

	@Override
	public AbstractContainerMenu createMenu(int syncId, Inventory inv, Player player) {
		// Passes this entity as the menu's inventory together with its clamped size.
		return new DecoStorageScreenHandler(syncId, inv, this, width, height);
	}

	@Override
	public ModuleScreenHandlers.StorageData getScreenOpeningData(ServerPlayer player) {
		String decoref = null;
		// Only a DecocraftBlock with metadata supplies a decoref (or its material); otherwise
		// colourOf receives null.
		if (getBlockState().getBlock() instanceof DecocraftBlock dcb && dcb.meta != null) {
			decoref = DecoBenches.idOf(dcb.meta);
		}
		return new ModuleScreenHandlers.StorageData(width, height,
				DecoStorageScreenHandler.colourOf(decoref));
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);

		// Saved sizes are read first, but they are overridden below when the block's script gives
		// exactly two on_use storage values, read as columns then rows.
		input.getInt("Width").ifPresent(v -> width = v);
		input.getInt("Height").ifPresent(v -> height = v);

		if (getBlockState().getBlock() instanceof DecoStorageBlock dsb) {
			if (dsb.meta != null && dsb.meta.script != null && dsb.meta.script.on_use != null 
					&& dsb.meta.script.on_use.storage != null && dsb.meta.script.on_use.storage.length == 2) {
				width = dsb.meta.script.on_use.storage[0];
				height = dsb.meta.script.on_use.storage[1];
			}
		}

		// Clamping after both sources keeps saved or scripted sizes within 1..9 by 1..6.
		width = columns(width);
		height = rows(height);
		
		// When level is still null here, the inventory is filled later on the first getItems call.
		if (level != null && !level.isClientSide()) {
			refreshInventoryFromSharedStorage();
		}
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		
		// Only the sizes go into this tag; item contents are kept in the SharedStorageManager
		// record.
		output.putInt("Width", width);
		output.putInt("Height", height);
	}

	@Override
	public void setChanged() {
		super.setChanged();
		
		// Skipped until the inventory has been loaded, so a change before first access does not
		// overwrite the shared record.
		if (level != null && !level.isClientSide() && inventory != null) {
			SharedStorageManager manager = SharedStorageManager.getInstance(level);
			if (manager != null) {
				String storageId = getStorageId();
				// Stacks are copied, so later edits to the local list reach the stored record only
				// at the next setChanged.
				net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> inventoryCopy = 
					net.minecraft.core.NonNullList.withSize(inventory.size(), net.minecraft.world.item.ItemStack.EMPTY);
				for (int i = 0; i < inventory.size(); i++) {
					inventoryCopy.set(i, inventory.get(i).copy());
				}
				SharedStorageManager.StorageData data = new SharedStorageManager.StorageData(inventoryCopy, width, height);
				manager.updateStorage(storageId, data);
			}
		}
	}

	@Override
	public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registryLookup) {
		net.minecraft.nbt.CompoundTag nbt = super.getUpdateTag(registryLookup);
		
		if (level != null && !level.isClientSide()) {
			SharedStorageManager manager = SharedStorageManager.getInstance(level);
			if (manager != null) {
				String storageId = getStorageId();
				// getOrCreateStorage makes sure a record exists, so the client gets sizes even for
				// storage that has never been used.
				SharedStorageManager.StorageData data = manager.getOrCreateStorage(storageId, width, height);
				nbt.putInt("Width", width);
				nbt.putInt("Height", height);
				var nbtOps = registryLookup.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
				for (int i = 0; i < data.inventory.size(); i++) {
					net.minecraft.world.item.ItemStack stack = data.inventory.get(i);
					// Empty slots are left out; the client reads any missing item_N as empty
					// because it starts from an all-empty list.
					if (!stack.isEmpty()) {
						final int slot = i;
						net.minecraft.world.item.ItemStack.OPTIONAL_CODEC.encodeStart(nbtOps, stack).result()
							.ifPresent(tag -> nbt.put("item_" + slot, tag));
					}
				}
			}
		}
		
		return nbt;
	}
	
	public void readNbtFromClient(net.minecraft.nbt.CompoundTag nbt, net.minecraft.core.HolderLookup.Provider registryLookup) {
		// Does nothing unless running on the client.
		if (level != null && level.isClientSide()) {
			if (nbt.contains("Width")) {
				width = nbt.getIntOr("Width", 3);
			}
			if (nbt.contains("Height")) {
				height = nbt.getIntOr("Height", 6);
			}
			width = columns(width);
			height = rows(height);
			// The list is rebuilt from scratch, so slots absent from this tag end up cleared.
			inventory = net.minecraft.core.NonNullList.withSize(width * height, net.minecraft.world.item.ItemStack.EMPTY);
			
			var nbtOps = registryLookup.createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
			for (String key : nbt.keySet()) {
				if (key.startsWith("item_")) {
					try {
						// Strips the five-character item_ prefix, so item_4 gives slot 4.
						// Non-numeric suffixes and out-of-range slots are ignored.
						int slot = Integer.parseInt(key.substring(5));
						if (slot >= 0 && slot < inventory.size()) {
							// A stack that fails to decode becomes empty instead of stopping the
							// load.
							net.minecraft.world.item.ItemStack stack = net.minecraft.world.item.ItemStack.OPTIONAL_CODEC
								.parse(nbtOps, nbt.get(key))
								.result()
								.orElse(net.minecraft.world.item.ItemStack.EMPTY);
							inventory.set(slot, stack);
						}
					} catch (NumberFormatException e) {
					}
				}
			}
		}
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		// The packet body comes from getUpdateTag, so clients receive the item_N contents with
		// each block update.
		return ClientboundBlockEntityDataPacket.create(this);
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}

	@Override
	public void preRemoveSideEffects(BlockPos pos, BlockState state) {
		// A position marked by markSwapping keeps its shared record and drops nothing, so a
		// replacement block at the same position finds the same contents.
		if (DecoStorageTileEntity.isSwapping(pos)) {
			return;
		}
		
		if (level != null && !level.isClientSide()) {
			SharedStorageManager manager = SharedStorageManager.getInstance(level);
			if (manager != null) {
				// Builds the same x_y_z key as getStorageId, but from the pos argument.
				String storageId = pos.getX() + "_" + pos.getY() + "_" + pos.getZ();
				SharedStorageManager.StorageData data = manager.getStorage(storageId);
				if (data != null && data.inventory != null) {
					for (net.minecraft.world.item.ItemStack stack : data.inventory) {
						if (!stack.isEmpty()) {
							// Items are dropped from the shared record rather than from the local
							// list.
							Containers.dropItemStack(this.level, pos.getX(), pos.getY(), pos.getZ(), stack);
						}
					}
					// Removing the record after dropping stops a storage placed here later from
					// inheriting the items.
					manager.removeStorage(storageId);
				}
			}
		}
	}
}
