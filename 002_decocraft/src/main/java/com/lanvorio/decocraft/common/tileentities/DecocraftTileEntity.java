/*
 * Block entity for decorative blocks that holds the block's meta and runs an optional repeating
 * script. The static tick first converts legacy blocks that name a lit counterpart and stops
 * there; otherwise the instance tick counts down the script counter and fires the script's trigger
 * each time it reaches zero. The counter, flipbook state, lit flag and sub-rotation are saved to
 * disk, and the same saved data forms the client update tag, so any change sent with blockChanged
 * carries all of it.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.DecoLight;
import com.lanvorio.decocraft.common.blocks.DecocraftBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class DecocraftTileEntity extends BlockEntity {

    private static final String NBT_COUNTER = "counter";
    private static final String NBT_FRAMETIME = "frametime";
    private static final String NBT_CURRENT_FRAME = "currentFrame";
    private static final String NBT_FRAME_TIMER = "frameTimer";
    private static final String NBT_LIT = "lit";
    private static final String NBT_SUB_ROTATION = "sub_rotation";
    /**
     * Block metadata; null when the entity was built for a block that is not a DecocraftBlock.
     */
    public final JsonContainer.Entry meta;
    /**
     * Ticks left before the script fires; -1 means no script, and ticking never reaches the
     * trigger.
     */
    private int counter;
    private int frametime;
    private boolean lit = true;
    private int subRotation = 0; // Rotation state (0-7)
    
    // Flipbook state, persisted in NBT
    private int currentFrame = 0;
    private int frameTimer = 0;

    public DecocraftTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        // A null type falls back to the DECOCRAFT entity type; counter and frametime start from
        // the meta's script and flipbook when present.
        super(type != null ? type : ModuleTileEntities.DECOCRAFT, pos, state);
        if(state.getBlock() instanceof DecocraftBlock) {
            this.meta = ((DecocraftBlock) state.getBlock()).meta;
            this.counter = meta != null && meta.script != null ? meta.script.counter : -1;
            this.frametime = meta != null && meta.flipbook != null ? meta.flipbook.frametime : -1;
        } else {
            this.meta = null;
            this.counter = -1;
            this.frametime = -1;
        }
    }

    public DecocraftTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, JsonContainer.Entry meta) {
        super(type, pos, state);
        this.meta = meta;
        // This constructor takes the meta as given but disables the script counter and frametime
        // until NBT loading sets them.
        this.counter = -1;
        this.frametime = -1;
    }

    public DecocraftTileEntity(JsonContainer.Entry meta) {
        // Built at BlockPos.ZERO with a null block state; script and flipbook are both read from a
        // non-null meta.
        super(ModuleTileEntities.DECOCRAFT, BlockPos.ZERO, null);
        if(meta != null) {
            this.meta = meta;
            this.counter = meta.script != null ? meta.script.counter : -1;
            this.frametime = meta.flipbook != null ? meta.flipbook.frametime : -1;
        } else {
            this.meta = null;
            this.counter = -1;
            this.frametime = -1;
        }
    }

 public static void tick(Level world, BlockPos pos, BlockState state, DecocraftTileEntity blockEntity) {
    // If we are a legacy instance, convert and stop all ticking logic
    if (state.getBlock() instanceof DecocraftBlock block && block.meta.legacy_lit_of != null) {
        // Legacy blocks are converted instead of ticking, so no script runs on them.
        DecoLight.convertLegacy(world, pos, state, block.meta.legacy_lit_of);
        return;
    }
    // Otherwise, run our tick logic.
    blockEntity.tick();
}

    private void tick() {
        // A start value of 20 fires the trigger on the 20th tick and reloads 20; a reload value of
        // 0 drops the counter to -1 next tick and stops the script.
        if(this.counter >= 0) {
            this.counter -= 1;
            if(this.counter == 0) {
                this.counter = this.meta.script.counter;
                DecocraftBlock.script(this.getLevel(), this.getBlockPos(), this.getBlockState(), this.meta.script.trigger);
            }
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // Keys missing from the saved data keep the constructor's values; lit defaults to true.
        input.getInt(NBT_COUNTER).ifPresent(v -> this.counter = v);
        input.getInt(NBT_FRAMETIME).ifPresent(v -> this.frametime = v);
        input.getInt(NBT_CURRENT_FRAME).ifPresent(v -> this.currentFrame = v);
        input.getInt(NBT_FRAME_TIMER).ifPresent(v -> this.frameTimer = v);
        this.lit = input.getBooleanOr(NBT_LIT, true);
        input.getInt(NBT_SUB_ROTATION).ifPresent(v -> this.subRotation = v);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt(NBT_COUNTER, this.counter);
        output.putInt(NBT_FRAMETIME, this.frametime);
        output.putInt(NBT_CURRENT_FRAME, this.currentFrame);
        output.putInt(NBT_FRAME_TIMER, this.frameTimer);
        output.putBoolean(NBT_LIT, this.lit);
        output.putInt(NBT_SUB_ROTATION, this.subRotation);
    }
    
    // A simple getter for the frame counter
    public int getCurrentFrame() { return this.currentFrame; }

    public boolean isLit() {
        return this.lit;
    }

    public void setLit(boolean lit) {
        this.lit = lit;
    }

    // Sub-rotation (0-7)
    public int getSubRotation() { return this.subRotation; }
    public void setSubRotation(int v) {
        // Masking keeps the value in 0..7: 9 becomes 1 and -1 becomes 7.
        this.subRotation = v & 0x7; // wrap 0..7
        this.setChanged();
        // Marks the chunk dirty, then has the server resend the block so the new rotation reaches
        // clients right away.
        syncToClients();
    }

    // Push the block entity data to clients immediately
    private void syncToClients() {
        if (this.level instanceof ServerLevel serverWorld) {
            serverWorld.getChunkSource().blockChanged(this.getBlockPos());
        }
    }

    // Include sub_rotation in initial chunk update packets
    @Override
    public CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registryLookup) {
        // Sends the full saved data, so every field written by saveAdditional also reaches
        // clients.
        return this.saveWithoutMetadata(registryLookup);
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }
}
