/*
 * Keeps one music disc in a record-player block entity, plays its song on the server through the
 * game's JukeboxSongPlayer, and tells the client a numeric disc id so it can pick the disc
 * texture. insertDisc, swapDisc, ejectDisc and setTheItem change both currentDiscId and the held
 * stack. startPlaying and swapDisc set shouldBePlaying, and tick then
 * keeps the song running and sends particles and parrot updates while a disc is held.
 * saveAdditional and loadAdditional store the id, the flag, the stack and the song progress so
 * playback resumes after a reload.
 */
package com.lanvorio.decocraft.common.tileentities;

import com.lanvorio.decocraft.common.ModuleTileEntities;
import com.lanvorio.decocraft.common.blocks.RecordPlayerBlock;
import com.lanvorio.decocraft.models.bbmodel.BBModelParts;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.JukeboxSongPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.ticks.ContainerSingleItem;

/**
 * Implementing BlockContainerSingleItem makes recordItem a one-slot container, read and written
 * through getTheItem and setTheItem.
 */
public class RecordPlayerTileEntity extends AnimatedTileEntity implements ContainerSingleItem.BlockContainerSingleItem {

    private static final String NBT_DISC = "disc_id";
    private static final String NBT_RECORD_ITEM = "RecordItem";

    /**
     * -1 means no disc; any other value indexes DISC_NAMES.
     */
    private int currentDiscId = -1;
    private ItemStack recordItem = ItemStack.EMPTY;
    private final JukeboxSongPlayer songPlayer;

    /**
     * Each id is an index into DISC_NAMES, so the two tables must stay in the same order; 21 is
     * left out here because discId hands it to every unlisted disc.
     */
    private static final Map<Item, Integer> DISC_TO_ID = Map.ofEntries(
        Map.entry(Items.MUSIC_DISC_13, 0),
        Map.entry(Items.MUSIC_DISC_CAT, 1),
        Map.entry(Items.MUSIC_DISC_BLOCKS, 2),
        Map.entry(Items.MUSIC_DISC_CHIRP, 3),
        Map.entry(Items.MUSIC_DISC_FAR, 4),
        Map.entry(Items.MUSIC_DISC_MALL, 5),
        Map.entry(Items.MUSIC_DISC_MELLOHI, 6),
        Map.entry(Items.MUSIC_DISC_STAL, 7),
        Map.entry(Items.MUSIC_DISC_STRAD, 8),
        Map.entry(Items.MUSIC_DISC_WARD, 9),
        Map.entry(Items.MUSIC_DISC_11, 10),
        Map.entry(Items.MUSIC_DISC_WAIT, 11),
        Map.entry(Items.MUSIC_DISC_OTHERSIDE, 12),
        Map.entry(Items.MUSIC_DISC_5, 13),
        Map.entry(Items.MUSIC_DISC_PIGSTEP, 14),
        Map.entry(Items.MUSIC_DISC_RELIC, 15),
        Map.entry(Items.MUSIC_DISC_CREATOR, 16),
        Map.entry(Items.MUSIC_DISC_CREATOR_MUSIC_BOX, 17),
        Map.entry(Items.MUSIC_DISC_PRECIPICE, 18),
        Map.entry(Items.MUSIC_DISC_TEARS, 19),
        Map.entry(Items.MUSIC_DISC_LAVA_CHICKEN, 20),
        Map.entry(Items.MUSIC_DISC_BOUNCE, 22)
    );

    private static final int OTHER_DISC = 21;
    private static final String OTHER_DISC_TEXTURE = "disc_13";

    // Known discs map to their own id, any other disc to OTHER_DISC
    private static int discId(ItemStack disc) {
        // For example, a disc item not in the map gets 21, and getDiscTextureName then returns
        // DISC_NAMES[21], which is OTHER_DISC_TEXTURE.
        return DISC_TO_ID.getOrDefault(disc.getItem(), OTHER_DISC);
    }

    /**
     * Position is the disc id: index 21 holds OTHER_DISC_TEXTURE and index 22 is "disc_bounce",
     * matching the map entries.
     */
    private static final String[] DISC_NAMES = {
        "disc_13", "disc_cat", "disc_blocks", "disc_chirp",
        "disc_far", "disc_mall", "disc_mellohi", "disc_stal",
        "disc_strad", "disc_ward", "disc_11", "disc_wait",
        "disc_otherside", "disc_5", "disc_pigstep",  "disc_relic", "disc_creator", "disc_creator_music_box", "disc_precipice", "disc_tears", "disc_lava_chicken", OTHER_DISC_TEXTURE, "disc_bounce"
    };

    public RecordPlayerTileEntity(BlockPos pos, BlockState state) {
        this(ModuleTileEntities.JUKEBOX_TE, pos, state);
    }

    public RecordPlayerTileEntity(BlockEntityType<?> blockEntityType, BlockPos pos, BlockState state) {
        super(blockEntityType, pos, state);

        // Initialize from block
        if (state.getBlock() instanceof RecordPlayerBlock rpb) {
            this.meta = rpb.meta;
            this.model = rpb.model;

            // Use default animation from metadata if available
            if (this.meta != null && this.meta.default_animation != null) {
                setAnimationName(this.meta.default_animation);
            } else if (this.model != null && this.model.animationPerName != null && !this.model.animationPerName.isEmpty()) {
                // Start with first animation as default
                String firstAnimation = this.model.animationPerName.keySet().iterator().next();
                setAnimationName(firstAnimation);
            }
        }

        // Created after the animation setup; the player calls onSongChanged whenever its song
        // state changes.
        this.songPlayer = new JukeboxSongPlayer(this::onSongChanged, this.worldPosition);
    }

    private void onSongChanged() {
        // Skipped while the entity has no level yet, for example during construction or loading.
        if (this.level != null) {
            this.level.updateNeighborsAt(this.worldPosition, this.getBlockState().getBlock());
            this.setChanged();
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);

        // Load disc ID
        input.getInt(NBT_DISC).ifPresent(id -> {
            this.currentDiscId = id;
        });

        // Load shouldBePlaying state
        this.shouldBePlaying = input.getBooleanOr("should_be_playing", false);
        
        // Restore playing state 
        if (!this.shouldBePlaying) {
            String anim = this.getAnimationName();
            if (anim != null && anim.contains("playing")) {
                this.shouldBePlaying = true;
            }
        }

        // Request a sound restart on the next tick (if playing)
        if (this.shouldBePlaying) {
             this.needsSoundRestart = true;
        }

        // Load record item
        ItemStack loadedItem = input.read(NBT_RECORD_ITEM, ItemStack.CODEC).orElse(ItemStack.EMPTY);
        
        // On the server, stop the music if the loaded item differs from the one already held
        if (this.level != null && !this.level.isClientSide() && !recordItem.isEmpty() && !ItemStack.isSameItemSameComponents(loadedItem, recordItem)) {
             songPlayer.stop(this.level, this.getBlockState());
        }
        
        this.recordItem = loadedItem;
        
        // Load song player internal state
        input.getLong("ticks_since_song_started").ifPresent(ticks -> {
            // Progress is applied only if the newly loaded stack carries a jukebox song, which is
            // why recordItem is assigned first.
            JukeboxSong.fromStack(recordItem).ifPresent(song -> {
                this.songPlayer.setSongWithoutPlaying(song, ticks);
            });
        });
    }
    
    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt(NBT_DISC, this.currentDiscId);
        // Save explicitly if we should be playing
        output.putBoolean("should_be_playing", this.shouldBePlaying);
        
        // An empty slot writes no key, so loadAdditional falls back to ItemStack.EMPTY.
        if (!this.recordItem.isEmpty()) {
            output.store(NBT_RECORD_ITEM, ItemStack.CODEC, this.recordItem);
        }
        
        // Save song progress
        if (songPlayer.getSong() != null) {
             output.putLong("ticks_since_song_started", songPlayer.getTicksSinceSongStarted());
        }
    }


    /**
     * Unlike songPlayer.isPlaying(), this survives the song ending, so tick starts the song again
     * and keeps playing it while the flag stays set.
     */
    private boolean shouldBePlaying = false;
    /**
     * Set only by loadAdditional and cleared by the next server tick that replays the song.
     */
    private boolean needsSoundRestart = false;

    @Override
    public void tick() {
        if (this.level == null) return;

        // Tick the song player
        if (!this.level.isClientSide()) {
            // The song player advances first, so the checks below see its state for this tick.
            songPlayer.tick(this.level, this.getBlockState());
        }

        // Force play if we should be playing (Server only)
        if (!this.level.isClientSide() && !this.recordItem.isEmpty() && this.shouldBePlaying) {
            // When a song has finished, isPlaying is false and it is played again from the start,
            // so a held disc loops until stopPlaying clears the flag.
            if (!this.songPlayer.isPlaying() || needsSoundRestart) {
                needsSoundRestart = false;
                JukeboxSong.fromStack(this.recordItem).ifPresent(song -> {
                     this.songPlayer.play(this.level, song);
                });
            }
            // Continuously notify parrots
            notifyParrots(true);
            
            // Emit note particles periodically (server-side)
            if (this.level instanceof ServerLevel serverLevel && this.songPlayer.getTicksSinceSongStarted() % 20L == 0L) {
                // Get model height for correct particle position
                double modelHeight = getModelHeight();
                // For example, a model 2.25 blocks tall at Y 64 puts the note at 66.45.
                double particleY = this.worldPosition.getY() + modelHeight + 0.2;
                
                // nextInt(4) gives one of 0, 1/24, 2/24 or 3/24; with a count of 0 this value is
                // passed as the particle's first offset argument.
                float noteColor = this.level.getRandom().nextInt(4) / 24.0F;
                serverLevel.sendParticles(
                    ParticleTypes.NOTE,
                    this.worldPosition.getX() + 0.5,
                    particleY,
                    this.worldPosition.getZ() + 0.5,
                    0, noteColor, 0.0, 0.0, 1.0
                );
            }
        }
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registryLookup) {
        CompoundTag nbt = super.getUpdateTag(registryLookup);
        // The client needs the id to choose the disc texture, since recordItem is not added to
        // this tag here.
        nbt.putInt(NBT_DISC, this.currentDiscId);
        return nbt;
    }
    
    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    // Getters
    public int getCurrentDiscId() {
        return this.currentDiscId;
    }
    
    public boolean hasDisc() {
        // Uses the id, not the stack, so it reports the state set by insertDisc, swapDisc,
        // ejectDisc or loading.
        return this.currentDiscId != -1;
    }

    public boolean isShouldBePlaying() {
        return this.shouldBePlaying;
    }
    
    // Insert a disc into the player
    public boolean insertDisc(ItemStack discStack) {
        // Only a client level refuses; with no level the disc is still stored. It does not start
        // playback; the caller must use startPlaying.
        if (this.level != null && this.level.isClientSide()) return false;
        this.currentDiscId = discId(discStack);
        // Stores a copy so later changes to the caller's stack do not reach the slot.
        setTheItem(discStack.copy());
        return true;
    }
    
    // Eject the current disc
    public ItemStack ejectDisc() {
        if (this.level != null && this.level.isClientSide()) return ItemStack.EMPTY;
        if (this.currentDiscId == -1) return ItemStack.EMPTY;
        
        // Create disc item
        ItemStack result = this.recordItem.copy();
        
        this.currentDiscId = -1;
        // Emptying the slot stops the song on the server; shouldBePlaying stays as it is, but tick
        // needs a non-empty slot before it plays anything.
        setTheItem(ItemStack.EMPTY);
        return result;
    }
    
    // Play the current music
    public void startPlaying() {
        if (this.level != null && !this.level.isClientSide() && !this.recordItem.isEmpty()) {
            // The flag is set even if the stack carries no jukebox song, in which case nothing
            // plays.
            this.shouldBePlaying = true;
            JukeboxSong.fromStack(this.recordItem).ifPresent(song -> {
                this.songPlayer.play(this.level, song);
                notifyParrots(true);
            });
        }
    }

    
    // Get the height of the model (in blocks)
    private double getModelHeight() {
        // A model or metadata that is missing, or a scale of zero or less, gives a height of 1
        // block or a scale of 1.
        if (model == null || model.elements == null) return 1.0;
        
        float maxY = 0.0f;
        float scale = (meta != null && meta.scale > 0) ? meta.scale : 1.0f;
        
        // Find the highest point in the model
        for (BBModelParts.ElementBase elem : model.elements) {
            if (elem instanceof BBModelParts.Element e) {
                if (e.to.y > maxY) {
                    maxY = e.to.y;
                }
            }
        }
        
        // Convert to world coordinates (16 units = 1 block)
        return (maxY / 16.0F) * scale;
    }
    
    // Stop playing the music
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // Stopping first makes sure the song and parrot state are cleared before the base removal
        // logic runs.
        stopPlaying();
        super.preRemoveSideEffects(pos, state);
    }

    public void stopPlaying() {
        if (this.level != null && !this.level.isClientSide()) {
            // Clearing the flag is what stops tick from starting the song again.
            this.shouldBePlaying = false;
            this.songPlayer.stop(this.level, this.getBlockState());
            notifyParrots(false);
        }
    }
    
    // Swap disc
    public ItemStack swapDisc(ItemStack newDisc) {
         if (this.level == null || this.level.isClientSide()) return ItemStack.EMPTY;
         
         // Stop current playback
         this.songPlayer.stop(this.level, this.getBlockState());
         
         ItemStack old = ItemStack.EMPTY;
         if (this.currentDiscId != -1) {
            old = this.recordItem.copy();
         }
         
         // Insert new
         this.currentDiscId = discId(newDisc);
         setTheItem(newDisc.copy());
         
         // Auto play new disc
         this.shouldBePlaying = true; // MARK AS PLAYING
         
         // EMPTY when no disc was held before.
         return old;
    }

    private void notifyParrots(boolean playing) {
         // Parrots are updated only on the server.
         if (this.level == null || this.level.isClientSide()) return;
         
         // Check for parrots around the player
         List<Parrot> parrots = this.level.getEntitiesOfClass(
             Parrot.class, 
             new AABB(this.worldPosition).inflate(3.46)
         );
         
         for (Parrot parrot : parrots) {
             // Called every tick while playing and once with false from stopPlaying.
             parrot.setRecordPlayingNearby(this.worldPosition, playing);
         }
    }

    public JukeboxSongPlayer getSongPlayer() {
        return this.songPlayer;
    }

    /* Helper Methods for ContainerSingleItem.BlockContainerSingleItem */

    @Override
    public ItemStack getTheItem() {
        return this.recordItem;
    }


    @Override
    public ItemStack splitTheItem(int amount) {
        // The slot holds at most one item, so the held stack itself is returned and the slot is
        // emptied.
        ItemStack result = this.recordItem;
        setTheItem(ItemStack.EMPTY);
        return result;
    }

    @Override
    public void setTheItem(ItemStack stack) {
        this.recordItem = stack;
        this.currentDiscId = stack.isEmpty() ? -1 : discId(stack);
        
        // If item is removed, explicitly stop the song player data
        if (stack.isEmpty() && this.level != null && !this.level.isClientSide()) {
            this.songPlayer.stop(this.level, this.getBlockState());
        }
        
        // Mark for saving
        this.setChanged();
        if (this.level != null && !this.level.isClientSide()) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
    }

    @Override
    public int getMaxStackSize() {
        return 1;
    }

    @Override
    public BlockEntity getContainerBlockEntity() {
        return this;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only jukebox discs can be placed
        return stack.has(DataComponents.JUKEBOX_PLAYABLE) && this.getItem(slot).isEmpty();
    }

    @Override
    public boolean canTakeItem(Container container, int slot, ItemStack stack) {
        // Allows the disc to be taken only when the receiving container has at least one empty
        // slot.
        return container.hasAnyMatching(ItemStack::isEmpty);
    }

    // Get disc texture name for rendering
    public String getDiscTextureName() {
        // For example, id 4 returns "disc_far"; with no disc (-1) the metadata material is used,
        // or "record_player" if there is no metadata.
        if (this.currentDiscId >= 0 && this.currentDiscId < DISC_NAMES.length) {
            return DISC_NAMES[this.currentDiscId];
        }
        if (this.currentDiscId == OTHER_DISC) {
            return OTHER_DISC_TEXTURE;
        }
        return this.meta != null ? this.meta.material : "record_player";
    }
    
    // Get the animation name for "playing" state
    public String getPlayingAnimationName() {
        if (this.model == null || this.model.animationPerName == null) {
            return null;
        }
        
        // Returns the first name in key order that contains "playing" or "spin", or null if none
        // matches.
        for (String animName : this.model.animationPerName.keySet()) {
            if (animName.contains("playing") || animName.contains("spin")) {
                return animName;
            }
        }
        return null;
    }
    
    public AABB getRenderBoundingBox() {
        // Use a large bounding box to ensure the model is always rendered
        return new AABB(this.worldPosition).inflate(3.0);
    }
}
