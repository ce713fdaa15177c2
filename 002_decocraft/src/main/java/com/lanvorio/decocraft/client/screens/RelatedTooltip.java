/*
 * Lays out a tooltip card once, on the first size or draw call, into a list of placed text lines
 * with optional glyphs, and records the total width and height. Lines before and after the tag run
 * take a full row each, while the tag run itself wraps like words at 180 pixels. Each section then
 * adds a header, a grid of items nine to a row and an optional "+N more" line. Text and glyphs are
 * drawn from the placed list, but item grids are positioned by recomputing the same vertical
 * offsets, so lay and extractImage must stay in step. install points DecoTooltip's static hooks at
 * client state.
 */
package com.lanvorio.decocraft.client.screens;

import com.lanvorio.decocraft.common.items.DecoTooltip;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.data.AtlasIds;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Draws a {@link DecoTooltip.Card} as a client tooltip component: tag lines first,
 * then sections of item icons under their headers.
 */
public final class RelatedTooltip implements ClientTooltipComponent {

    /** A related item occupies one inventory slot. */
    private static final int ICON = 18;

    /** Slots per row. */
    private static final int PER_ROW = 9;

    /** The height of one line of header text. */
    private static final int TITLE = 11;

    /** The height of a tag glyph; a glyph is drawn as wide as the art is proportioned. */
    private static final int TAG_ICON = 16;

    /**
     * The gap between a glyph and its words; TAG_SPACE separates neighbouring tags on one wrapped
     * line.
     */
    private static final int TAG_GAP = 3;

    private static final int TAG_SPACE = 6;

    /** The height of a tag line. */
    private static final int TAG_ROW = 18;

    /** The width at which a run of tags wraps. */
    private static final int TAG_WIDTH = 180;

    private final DecoTooltip.Card card;

    /** The card's lines, set out once. */
    private List<Placed> placed;

    /**
     * Both are filled in by lay and are zero until it runs.
     */
    private int width;

    private int height;

    /**
     * Offsets are relative to the tooltip origin. icon is null when there is no glyph, and mid
     * lowers the text by 4 to centre it in an 18-pixel row.
     */
    private record Placed(int x, int y, Component text, String icon, int color, boolean mid) {}

    public RelatedTooltip(DecoTooltip.Card card) {
        this.card = card;
    }

    /**
     * Wires the card's client-side hooks: the control key, the creative screen, glyph lookup and hints.
     */
    public static void install() {
        DecoTooltip.control = () -> Minecraft.getInstance().hasControlDown();
        // The screen is read only on the client thread; on any other thread the check is false.
        DecoTooltip.creative = () -> Minecraft.getInstance().isSameThread()
                && Minecraft.getInstance().gui.screen() instanceof CreativeModeInventoryScreen;
        DecoTooltip.icon = RelatedTooltip::hasIcon;
        DecoTooltip.hints = CreativeVariantGroups::staged;
    }

    private static Identifier iconOf(String id) {
        return Identifier.fromNamespaceAndPath("decocraft", "tooltip/" + id);
    }

    private static boolean hasIcon(String id) {
        // A lookup for an unknown sprite yields the missing-texture sprite, so a matching name
        // means no glyph exists.
        return !contents(id).name().equals(MissingTextureAtlasSprite.getLocation());
    }

    private static SpriteContents contents(String id) {
        return Minecraft.getInstance()
                .getAtlasManager()
                .getAtlasOrThrow(AtlasIds.GUI)
                .getSprite(iconOf(id))
                .contents();
    }

    private static int iconWidth(String id) {
        SpriteContents c = contents(id);
        // Scales the width to a 16-pixel height while keeping proportions: 32×16 art gives 32 and
        // 8×32 art gives 4. The max calls guard against a zero height and a zero width.
        return Math.max(1, c.width() * TAG_ICON / Math.max(1, c.height()));
    }

    private static int rows(DecoTooltip.Section s) {
        // Ceiling division: 10 items take 2 rows, 9 take 1 and 0 take none.
        return (s.items().size() + PER_ROW - 1) / PER_ROW;
    }

    private static Component more(DecoTooltip.Section s) {
        return Component.translatableWithFallback("tooltip.decocraft.related.more", "+%s more", s.more());
    }

    /** A row's footprint for width: its glyph, where it has one, and its words. */
    private static int wide(Font font, Component text, String icon) {
        return (icon != null ? iconWidth(icon) + TAG_GAP : 0) + font.width(text);
    }

    /** The glyph a line should carry, or none when there isn't one. */
    private static String iconFor(String id) {
        return DecoTooltip.icon.test(id) ? id : null;
    }

    /** Sets one vertically centred line below those already placed: the tags before and after the card's tag run. */
    private int line(Font font, DecoTooltip.Tag tag, int y) {
        String icon = iconFor(tag.id());
        placed.add(new Placed(0, y, tag.text(), icon, 0xFFAAAAAA, true));
        width = Math.max(width, wide(font, tag.text(), icon));
        return y + TAG_ROW;
    }

    /** Sets out the whole card, once, at the font's metrics. */
    private void lay(Font font) {
        // The layout is cached after the first call, so later calls with a different font reuse
        // the first metrics.
        if (placed != null) {
            return;
        }
        placed = new ArrayList<>();
        int y = 2;
        // Lines before the tag run take a full line each; a glyph goes before its words when there is one.
        for (DecoTooltip.Tag tag : card.before()) {
            y = line(font, tag, y);
        }
        int x = 0;
        for (DecoTooltip.Tag tag : card.tags()) {
            String icon = iconFor(tag.id());
            int w = wide(font, tag.text(), icon);
            // A tag wraps only if it is not first on its line, so a tag wider than 180 still sits
            // alone at x 0. For example, x 150 and w 30 give 150+6+30 = 186, which is over 180, so
            // the tag starts a new row.
            if (x > 0 && x + TAG_SPACE + w > TAG_WIDTH) {
                y += TAG_ROW;
                x = 0;
            }
            if (x > 0) {
                x += TAG_SPACE;
            }
            placed.add(new Placed(x, y, tag.text(), icon, 0xFFAAAAAA, true));
            x += w;
            width = Math.max(width, x);
        }
        // Closes the last row of tags; with no tags, no row is added.
        if (!card.tags().isEmpty()) {
            y += TAG_ROW;
        }
        for (DecoTooltip.Tag tag : card.after()) {
            y = line(font, tag, y);
        }

        for (DecoTooltip.Section s : card.sections()) {
            String icon = iconFor(s.id());
            // The section header, with its glyph when one exists; the item grid follows.
            placed.add(new Placed(0, y, s.title(), icon, 0xFFAAAAAA, icon != null));
            width = Math.max(width, wide(font, s.title(), icon));
            // The grid width is at most nine slots: 4 items give 72 and 12 items give 162.
            width = Math.max(width, Math.min(s.items().size(), PER_ROW) * ICON);
            y += (icon != null ? ICON : TITLE) + rows(s) * ICON;
            if (s.more() > 0) {
                placed.add(new Placed(0, y, more(s), null, 0xFF777777, false));
                width = Math.max(width, font.width(more(s)));
                y += TITLE;
            }
            // Two pixels of space follow each section.
            y += 2;
        }
        height = y;
    }

    @Override
    public int getHeight(Font font) {
        lay(font);
        return height;
    }

    @Override
    public int getWidth(Font font) {
        lay(font);
        return width;
    }

    @Override
    public void extractText(GuiGraphicsExtractor g, Font font, int x, int y) {
        lay(font);
        for (Placed p : placed) {
            // Words start past the glyph, and centred lines drop (18-10)/2 = 4 pixels.
            int dx = p.icon() != null ? iconWidth(p.icon()) + TAG_GAP : 0;
            int dy = p.mid() ? (TAG_ROW - 10) / 2 : 0;
            g.text(font, p.text(), x + p.x() + dx, y + p.y() + dy, p.color(), true);
        }
    }

    @Override
    public void extractImage(Font font, int x, int y, int width, int height, GuiGraphicsExtractor g) {
        lay(font);
        for (Placed p : placed) {
            if (p.icon() != null) {
                g.blitSprite(
                        RenderPipelines.GUI_TEXTURED,
                        iconOf(p.icon()),
                        x + p.x(),
                        y + p.y(),
                        iconWidth(p.icon()),
                        TAG_ICON);
            }
        }
        // Recomputes where sections begin: the starting 2, one row per before and after line, and
        // the wrapped tag rows. This matches y at the start of lay's section loop.
        int at = y + 2 + (card.before().size() + card.after().size()) * TAG_ROW + tagRows() * TAG_ROW;
        for (DecoTooltip.Section s : card.sections()) {
            // This queries DecoTooltip.icon again rather than reading placed, so it must give the
            // same answer that iconFor gave during lay.
            at += DecoTooltip.icon.test(s.id()) ? ICON : TITLE;
            for (int i = 0; i < s.items().size(); i++) {
                ItemStack stack = s.items().get(i);
                // Item i goes in column i % 9 of row i / 9.
                g.item(stack, x + (i % PER_ROW) * ICON, at + (i / PER_ROW) * ICON);
            }
            // Skips the grid, the "+N more" line when there is one, and the 2-pixel gap, as lay
            // does.
            at += rows(s) * ICON + (s.more() > 0 ? TITLE : 0) + 2;
        }
    }

    /** The number of rows the wrapped run of tags takes. */
    private int tagRows() {
        if (card.tags().isEmpty()) {
            return 0;
        }
        // The tags were placed right after the before lines, so the first one is at index
        // before.size(). Dividing the y span of the first and last tags by the row height gives
        // the row count.
        int first = card.before().size();
        int top = placed.get(first).y();
        int bottom = placed.get(first + card.tags().size() - 1).y();
        return (bottom - top) / TAG_ROW + 1;
    }
}
