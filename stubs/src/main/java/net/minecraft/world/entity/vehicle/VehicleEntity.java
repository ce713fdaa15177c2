// Stand-in for Minecraft's VehicleEntity: an entity that breaks into its item when destroyed.
package net.minecraft.world.entity.vehicle;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class VehicleEntity extends Entity {

    public VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    protected abstract Item getDropItem();

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Any hit destroys it here; Minecraft's vehicles build up damage and break at once only
        // for creative players.
        if (isRemoved()) return true;
        destroy(level, getDropItem());
        return true;
    }

    public void destroy(ServerLevel level, Item item) {
        discard();
        if (item != null) {
            net.minecraft.world.entity.item.ItemEntity drop = new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY(), getZ(), new ItemStack(item));
            drop.setDefaultPickUpDelay();
            level.addFreshEntity(drop);
        }
    }
}
