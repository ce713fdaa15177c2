// Stand-in for Minecraft's SoundEvents: the vanilla sounds this project plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent WOOL_BREAK = create("block.wool.break");
    public static final SoundEvent WOOL_PLACE = create("block.wool.place");
    public static final SoundEvent ITEM_BREAK = create("entity.item.break");
    public static final SoundEvent ITEM_PICKUP = create("entity.item.pickup");

    private SoundEvents() {
    }

    /**
     * Only creates the event; the game also registers each sound.
     */
    private static SoundEvent create(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.fromNamespaceAndPath("minecraft", name));
    }
}
