/*
 * Builds the tooltip card for a decoration item and measures how the client lays it out, with and
 * without Control held. tooltipOf asks the item for its tooltip image, which must be a
 * DecoTooltip.Card, and hands it to Fabric's client tooltip callback, which must return a
 * RelatedTooltip. Width and height are checked against sums of the row and margin sizes given in
 * the inline comments.
 */
package com.lanvorio.decocraft.client.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.lanvorio.decocraft.common.ModuleBlocks;
import com.lanvorio.decocraft.common.items.DecoTooltip;
import com.lanvorio.decocraft.HostStart;
import net.fabricmc.fabric.api.client.rendering.v1.ClientTooltipComponentCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class RelatedTooltipTest {
    static {
        // Reading the host field forces HostStart's class to initialise, which starts the game
        // host before any test in this class runs; the hash itself is not used.
        HostStart.HOST.hashCode();
    }

    private static RelatedTooltip tooltipOf(String deco) {
        ItemStack stack = new ItemStack(ModuleBlocks.DECOBLOCKS.get(deco));
        DecoTooltip.Card card = assertInstanceOf(DecoTooltip.Card.class, stack.getItem().getTooltipImage(stack).orElseThrow());
        return assertInstanceOf(RelatedTooltip.class, ClientTooltipComponentCallback.EVENT.invoker().getComponent(card));
    }

    @Test
    void theCardSetsOutItsTagsHintAndWithControlTheRelatedItemsNineToARow() {
        Font font = new Font();
        RelatedTooltip plain = tooltipOf("craft_crate_red");
        // the tag row (the furniture label, 29 characters at 6 px) and the control hint, 18 high each below a 2 px top
        assertEquals(174, plain.getWidth(font));
        // 2 + 18 + 18 = 38 pixels.
        assertEquals(2 + 18 + 18, plain.getHeight(font));
        // The Control state is read when the tooltip is built, so the tooltip is fetched again
        // after pressing it.
        Minecraft.getInstance().setControlDown(true);
        try {
            RelatedTooltip related = tooltipOf("craft_crate_red");
            // the tag row, then the related section: its title, two rows of nine, the "+N more" line and 2 px
            assertEquals(174, related.getWidth(font));
            // 2 + 18 + 11 + 36 + 11 + 2 = 80 pixels.
            assertEquals(2 + 18 + 11 + 2 * 18 + 11 + 2, related.getHeight(font));
            // Both drawing passes run on a fresh extractor only to show they complete for the
            // related layout; nothing they draw is checked.
            related.extractImage(font, 0, 0, 0, 0, new GuiGraphicsExtractor());
            related.extractText(new GuiGraphicsExtractor(), font, 0, 0);
        } finally {
            // Control is released in finally so later tests never see it held, even after a failed
            // assertion.
            Minecraft.getInstance().setControlDown(false);
        }
    }
}
