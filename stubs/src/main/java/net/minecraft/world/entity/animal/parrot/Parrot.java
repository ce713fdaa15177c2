// Stand-in for Minecraft's Parrot: a parrot, which dances near a playing record.
package net.minecraft.world.entity.animal.parrot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Parrot extends LivingEntity {
    private BlockPos jukebox;
    private boolean partyParrot;

    public Parrot(EntityType<? extends Parrot> type, Level level) {
        super(type, level);
    }

    /**
     * Here the flag changes only through this call; Minecraft's parrot also clears it each tick
     * once the jukebox stops or is far away.
     */
    public void setRecordPlayingNearby(BlockPos pos, boolean playing) {
        this.jukebox = pos;
        this.partyParrot = playing;
    }

    public boolean isPartyParrot() {
        return partyParrot;
    }

    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return ItemStack.EMPTY;
    }
}
