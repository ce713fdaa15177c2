/*
 * What hoppers and other side containers see of a decobench: its one input slot, reachable from
 * every face, taking only what DecobenchTileEntity.acceptsInput allows for that bench (a dye or the
 * bench's own raw material) and giving nothing back out. Every call goes straight to the bench's
 * input container, so the bench's own absorb tick and change handling apply as usual.
 */
package com.lanvorio.decocraft.common.containers;

import com.lanvorio.decocraft.common.tileentities.DecobenchTileEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;

import org.jetbrains.annotations.Nullable;

public final class DecoHopperInput implements WorldlyContainer {
    private static final int[] SLOTS = {0};

    private final DecobenchTileEntity bench;

    private DecoHopperInput(DecobenchTileEntity bench) {
        this.bench = bench;
    }

    /** The input of the bench at pos; null when no bench entity is there. */
    public static @Nullable WorldlyContainer at(LevelAccessor level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof DecobenchTileEntity bench ? new DecoHopperInput(bench) : null;
    }

    private SimpleContainer input() {
        return bench.getInput();
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        return SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) {
        return canPlaceItem(slot, stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        return false;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return DecobenchTileEntity.acceptsInput(bench.benchId(), stack);
    }

    @Override
    public int getContainerSize() {
        return input().getContainerSize();
    }

    @Override
    public boolean isEmpty() {
        return input().isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return input().getItem(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        return input().removeItem(slot, count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return input().removeItemNoUpdate(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        input().setItem(slot, stack);
    }

    @Override
    public void setChanged() {
        input().setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        input().clearContent();
    }
}
