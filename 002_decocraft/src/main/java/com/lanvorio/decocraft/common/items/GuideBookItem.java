/*
 * The guide book. Using it on the client runs the screen opener the client installs at start-up;
 * the server side does nothing, so the book works without a packet.
 */
package com.lanvorio.decocraft.common.items;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Opens the guidebook screen when used. */
public class GuideBookItem extends Item {
    /** Set by the client (GuidebookScreen::open); null on a dedicated server. */
    public static Runnable clientScreenOpener;

    public GuideBookItem(Item.Properties settings) {
        super(settings);
    }

    @Override
    public InteractionResult use(Level world, Player player, InteractionHand hand) {
        if (world.isClientSide() && clientScreenOpener != null) {
            clientScreenOpener.run();
        }
        return InteractionResult.SUCCESS;
    }
}
