// Stand-in for Minecraft's Player: a player: inventory, abilities, open menu, sleeping.
package net.minecraft.world.entity.player;

import com.mojang.datafixers.util.Either;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Unit;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public static final EntityType<Player> TYPE = EntityType.Builder.<Player>of((t, l) -> null, net.minecraft.world.entity.MobCategory.MISC).sized(0.6F, 1.8F).build(null);

    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    /** The player's own inventory menu: the open menu whenever no other is. */
    public final AbstractContainerMenu inventoryMenu = new AbstractContainerMenu(null, 0) {
        @Override
        public ItemStack quickMoveStack(Player player, int index) {
            return ItemStack.EMPTY;
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    };
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private boolean shiftKeyDown;
    private boolean spectator;
    protected int containerCounter;
    public Component lastOverlayMessage;
    public final java.util.List<Component> systemMessages = new java.util.ArrayList<>();

    protected Player(Level level) {
        super(TYPE, level);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelectedItem() : inventory.getItem(Inventory.SLOT_OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
    }

    @Override
    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public boolean isCreative() {
        return abilities.instabuild;
    }

    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    @Override
    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isCrouching() {
        // Just the shift key here; Minecraft tests for the crouching pose.
        return shiftKeyDown;
    }

    public boolean isSecondaryUseActive() {
        return shiftKeyDown;
    }

    /** Sneaking on the server takes the player off its vehicle. */
    @Override
    public void rideTick() {
        if (!level().isClientSide() && isShiftKeyDown() && isPassenger()) {
            stopRiding();
            setShiftKeyDown(false);
            return;
        }
        super.rideTick();
    }

    public boolean isLocalPlayer() {
        return false;
    }

    /**
     * Both ranges are fixed at the attributes' defaults here, while Minecraft reads the player's
     * attributes, which modifiers can raise.
     */
    public double entityInteractionRange() {
        return 3.0;
    }

    public double blockInteractionRange() {
        return 4.5;
    }

    public void sendSystemMessage(Component message) {
        systemMessages.add(message);
    }

    public void sendOverlayMessage(Component message) {
        this.lastOverlayMessage = message;
    }

    /** Opens the provider's menu as the player's container menu. */
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu == null) return OptionalInt.empty();
        // The old menu is replaced without its removed call, so a stack it carried is not handed
        // back; Minecraft's server player closes the open menu first.
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public ItemEntity drop(ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyePosition().y - 0.3, getZ(), stack);
        level().addFreshEntity(item);
        return item;
    }

    /** A sleeper on the server gets up once its dimension's bed rule refuses sleep (by day), unless a sleep-time listener decides otherwise. */
    @Override
    public void tick() {
        if (isSleeping() && !level().isClientSide()) {
            boolean canSleep = level().environmentAttributes().getValue(net.minecraft.world.attribute.EnvironmentAttributes.BED_RULE, position()).canSleep(level());
            net.fabricmc.fabric.api.util.EventResult result = net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents.ALLOW_SLEEP_TIME.invoker().allowSleepTime(this, getSleepingPos().get(), canSleep);
            if (result == net.fabricmc.fabric.api.util.EventResult.PASS ? !canSleep : result == net.fabricmc.fabric.api.util.EventResult.DENY) stopSleeping();
        }
        super.tick();
    }

    public Either<BedSleepingProblem, Unit> startSleepInBed(BlockPos pos) {
        // Only allow-sleeping listeners can refuse here; Minecraft's server player also checks
        // distance, obstruction, nearby monsters and the time.
        BedSleepingProblem problem = net.fabricmc.fabric.api.entity.event.v1.EntitySleepEvents.ALLOW_SLEEPING.invoker().allowSleep(this, pos);
        if (problem != null) return Either.left(problem);
        startSleeping(pos);
        return Either.right(Unit.INSTANCE);
    }

    public record BedSleepingProblem(Component message) {
        public static final BedSleepingProblem TOO_FAR_AWAY = new BedSleepingProblem(Component.translatable("block.minecraft.bed.too_far_away"));
        public static final BedSleepingProblem OBSTRUCTED = new BedSleepingProblem(Component.translatable("block.minecraft.bed.obstructed"));
        public static final BedSleepingProblem NOT_SAFE = new BedSleepingProblem(Component.translatable("block.minecraft.bed.not_safe"));
        public static final BedSleepingProblem OTHER_PROBLEM = new BedSleepingProblem(null);
    }
}
