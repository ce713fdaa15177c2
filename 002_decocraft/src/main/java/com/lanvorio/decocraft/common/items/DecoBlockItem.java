/*
 * The item of every deco block. Its bench costs come from the block's entry: crafting_color by
 * ChainItem's rule (percentages onto 0..32 units, -1 without a colour) and one unit of raw
 * material, which is also what the decomposer gives back (the catalogue has no material count, so
 * every deco block costs one unit, as every chain does). An entry with a water_form places that
 * block instead when the cell below holds water, and such items, like floating vehicles, can be
 * used on open water to place on its surface. The tooltip image is the entry's DecoTooltip card.
 * An underlayer's item lays an underlay (no block) into the cell a block would take, facing the
 * player as a placed block does, when that cell holds none yet; the level's players are told.
 */
package com.lanvorio.decocraft.common.items;

import com.lanvorio.decocraft.common.JsonContainer;
import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.blocks.DecoVehicleBlock;
import com.lanvorio.decocraft.common.underlay.UnderlayData;
import com.lanvorio.decocraft.common.underlay.UnderlayManager;
import com.lanvorio.decocraft.network.DecocraftPacketHandler;
import com.lanvorio.decocraft.network.server.SSyncUnderlayAdd;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** The block item of a deco block, craftable at the decobench. */
public class DecoBlockItem extends BlockItem implements CraftableItem {

    public DecoBlockItem(Block block, Item.Properties settings) {
        super(block, settings);
    }

    /** The entry registered under this item's name, or null. */
    protected @Nullable JsonContainer.Entry entry() {
        return ModuleBlocks.MAT_TO_ENTRY.get(BuiltInRegistries.ITEM.getKey(this).getPath());
    }

    private int colour(int channel) {
        JsonContainer.Entry entry = entry();
        return ToolModelSwitch.craftingUnits(entry == null ? null : entry.crafting_color)[channel];
    }

    @Override public int getRed() { return colour(0); }
    @Override public int getGreen() { return colour(1); }
    @Override public int getBlue() { return colour(2); }
    @Override public int getMaterial() { return 1; }

    /** The block placed instead over water, or null when the entry names none. */
    public @Nullable Block waterForm() {
        JsonContainer.Entry entry = entry();
        return entry == null || entry.water_form == null || entry.water_form.isBlank()
                ? null : ModuleBlocks.DECOBLOCKS.get(entry.water_form.trim());
    }

    /** Whether this item is placed on the water's surface when used on open water. */
    private boolean floats() {
        return waterForm() != null || (getBlock() instanceof DecoVehicleBlock vehicle && vehicle.floats());
    }

    @Override
    protected @Nullable BlockState getPlacementState(BlockPlaceContext context) {
        Block form = waterForm();
        if (form == null || !water(context.getLevel(), context.getClickedPos().below()))
            return super.getPlacementState(context);
        BlockState state = form.getStateForPlacement(context);
        return state != null && canPlace(context, state) ? state : null;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        JsonContainer.Entry entry = entry();
        if (entry == null || !"underlayer".equals(entry.type)) return super.useOn(context);
        BlockPlaceContext place = new BlockPlaceContext(context);
        BlockPos pos = place.getClickedPos();
        UnderlayManager manager = UnderlayManager.get(place.getLevel());
        if (!place.getLevel().getBlockState(pos).canBeReplaced() || manager.hasUnderlay(pos)) return InteractionResult.FAIL;
        if (place.getLevel() instanceof ServerLevel level) {
            UnderlayData data = new UnderlayData(entry.model, BuiltInRegistries.ITEM.getKey(this).getPath(), place.getHorizontalDirection().getOpposite());
            manager.setUnderlay(pos, data);
            for (ServerPlayer sp : level.players()) DecocraftPacketHandler.sendToPlayer(SSyncUnderlayAdd.createPacket(pos, data), sp);
            placeSound(level, null, pos, getBlock().defaultBlockState());
            if (place.getPlayer() == null || !place.getPlayer().getAbilities().instabuild) place.getItemInHand().shrink(1);
        }
        return InteractionResult.SUCCESS;
    }

    /** Used on open water, a floating item is placed on the surface above the aimed water. */
    @Override
    public InteractionResult use(Level world, Player player, InteractionHand hand) {
        if (!floats()) return super.use(world, player, hand);
        Vec3 eye = player.getEyePosition();
        BlockHitResult hit = world.clip(new ClipContext(eye, eye.add(player.getLookAngle().scale(player.blockInteractionRange())),
                ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));
        if (hit.getType() != HitResult.Type.BLOCK || !water(world, hit.getBlockPos()))
            return super.use(world, player, hand);
        return super.useOn(new UseOnContext(player, hand, hit.withPosition(hit.getBlockPos().above())));
    }

    /** Water source at pos (flowing water does not carry a water form). */
    private static boolean water(Level level, BlockPos pos) {
        return level.getFluidState(pos).is(Fluids.WATER);
    }

    /** Plays the block's placing sound, as a placed block item does; the player, if any, is left out. */
    public static void placeSound(Level level, @Nullable Player player, BlockPos pos, BlockState state) {
        SoundType type = state.getSoundType();
        level.playSound(player, pos, type.getPlaceSound(), SoundSource.BLOCKS, (type.getVolume() + 1f) / 2f, type.getPitch() * 0.8f);
    }

    @Override
    public Optional<TooltipComponent> getTooltipImage(ItemStack stack) {
        JsonContainer.Entry entry = entry();
        return entry == null ? Optional.empty() : Optional.ofNullable(DecoTooltip.of(this, entry));
    }
}
