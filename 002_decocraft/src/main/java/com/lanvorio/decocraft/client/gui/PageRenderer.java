/*
 * Draws a guide page's elements with the Minecraft GUI graphics API and collects the rectangles
 * that should act as page links. render walks the page's elements in order. For each one it first
 * asks activeState which hover or click override applies, using the mouse position and the shared
 * forceStateMode. It then offsets the element by the page origin and any override nudge, wraps
 * sprites and images in a rotate/flip transform about their own centre, and draws by type. bounds
 * gives every element's page-local box; render uses it for transform centres and linked-element
 * regions, and activeState uses it for hit tests. styledText, formatCodes and stackOf turn stored
 * text and registry ids into drawable values, and recipeCellAt lets callers map a point inside a
 * recipe panel to a cell.
 */
package com.lanvorio.decocraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

import org.joml.Matrix3x2fStack;

/**
 * Draws one {@link PageDocument.Page} from its own elements, whose positions are
 * page-local and offset by the page's screen origin. Sprites resolve through
 * {@link GuiSheet}.
 */
@Environment(EnvType.CLIENT)
public final class PageRenderer {

    /**
     * All members are static, so no instance is ever made.
     */
    private PageRenderer() {}

    // ==================================================================
    // Elements
    // ==================================================================

    /**
     * A clickable link region in screen coordinates — produced by
     * LINK elements and linked elements of other types; the screen resolves it to a jump.
     */
    public record LinkRegion(int x, int y, int w, int h, int tab, int page) {}

    /**
     * Renders the page at ({@code originX}, {@code originY}) and returns its link regions:
     * LINK rectangles, plus the drawn bounds of any other element flagged as linked.
     * Hidden elements are skipped entirely.
     */
    public static List<LinkRegion> render(GuiGraphicsExtractor g, Font font, GuiSheet sheet,
            PageDocument.Page page, int originX, int originY, int mouseX, int mouseY, boolean mouseDown) {
        // Regions are added in element order, so later elements come later in the list.
        List<LinkRegion> links = new ArrayList<>();
        for (PageElement el : page.elements) {
            if (el.hidden) continue;   // a hidden element draws nothing and adds no link region
            int x = originX + el.x;
            int y = originY + el.y;
            // Apply a state override if the element has one.
            PageElement.StateOverride state = activeState(font, sheet, el, originX, originY, mouseX, mouseY, mouseDown);
            // The nudge moves only the drawing and LINK regions; linked regions further down use
            // the un-nudged bounds.
            if (state != null) { x += state.dx; y += state.dy; }
            // A rotated/flipped element transforms about its OWN centre — not just the
            // top-left corner, which would swing the whole sprite around the page origin.
            boolean transformed = (el.type == PageElement.Type.SPRITE || el.type == PageElement.Type.IMAGE)
                    && (el.flipX || el.rotation != 0);
            if (transformed) {
                // bounds uses the element's base scale and sprite, not the override's. For
                // example, a 20×10 sprite drawn at screen (100,50) has its centre at (110,55).
                int[] b = bounds(font, sheet, el); // page-local x,y,w,h
                float cx = x + b[2] / 2f, cy = y + b[3] / 2f;
                Matrix3x2fStack pose = g.pose();
                pose.pushMatrix();
                // JOML post-multiplies, so each drawn point is moved to the centre, mirrored,
                // rotated, then moved back. The centre stays fixed on screen.
                pose.translate(cx, cy);
                if (el.rotation != 0) pose.rotate((float) Math.toRadians(el.rotation));
                if (el.flipX) pose.scale(-1f, 1f);
                pose.translate(-cx, -cy);
            }
            switch (el.type) {
                case SPRITE -> {
                    String name = (state != null && state.sprite != null) ? state.sprite : el.sprite;
                    int variant = (state != null && state.variant >= 0) ? state.variant : el.variant;
                    // Stretching needs both sizes above zero. When it applies, an override's scale
                    // is ignored.
                    if (el.stretchW > 0 && el.stretchH > 0) {
                        sheet.drawSized(g, name, variant, x, y, el.stretchW, el.stretchH);
                    } else {
                        float sc = (state != null && state.scale > 0) ? state.scale : el.scale;
                        sheet.draw(g, name, variant, x, y, sc);
                    }
                }
                case TEXT -> {
                    int color = (state != null && state.hasColor) ? state.color : el.color;
                    float sc = (state != null && state.scale > 0) ? state.scale : el.scale;
                    Component text = styledText(el); // markup + bold/italic/underline/strikethrough as a Style
                    // At scale 1 the text is drawn directly. Otherwise x,y are translated before
                    // scaling, so the position stays unscaled while the wrap width el.width grows
                    // to width × sc on screen, matching bounds.
                    if (sc == 1f) g.textWithWordWrap(font, text, x, y, el.width, color, false);
                    else {
                        Matrix3x2fStack pose = g.pose();
                        pose.pushMatrix();
                        pose.translate(x, y);
                        pose.scale(sc, sc);
                        g.textWithWordWrap(font, text, 0, 0, el.width, color, false);
                        pose.popMatrix();
                    }
                }
                case ITEM -> {
                    ItemStack stack = stackOf(el.itemId);
                    // An unknown or empty id gives an empty stack, which draws nothing.
                    if (!stack.isEmpty()) {
                        float sc = (state != null && state.scale > 0) ? state.scale : el.scale;
                        if (sc == 1f) g.item(stack, x, y);
                        else {
                            Matrix3x2fStack pose = g.pose();
                            pose.pushMatrix();
                            pose.translate(x, y);
                            pose.scale(sc, sc);
                            g.item(stack, 0, 0);
                            pose.popMatrix();
                        }
                    }
                }
                // Recipes ignore overrides apart from the position nudge applied above.
                case RECIPE -> renderRecipe(g, sheet, el, x, y);
                case IMAGE -> {
                    // Skipped when there is no texture or no source area, which avoids a
                    // zero-sized blit.
                    if (!el.texture.isEmpty() && el.srcW > 0 && el.srcH > 0) {
                        float sc = (state != null && state.scale > 0) ? state.scale : el.scale;
                        // Destination size is the source size times the scale; for example a 32×20
                        // region at scale 1.5 draws as 48×30, with the texture size texW×texH used
                        // to map UVs.
                        int dw = Math.round(el.srcW * sc), dh = Math.round(el.srcH * sc);
                        g.blit(RenderPipelines.GUI_TEXTURED, Identifier.parse(el.texture),
                                x, y, el.u, el.v, dw, dh, el.srcW, el.srcH, el.texW, el.texH);
                    }
                }
                // A LINK draws nothing; its region uses the nudged x,y and its own linkW×linkH.
                case LINK -> links.add(new LinkRegion(x, y, el.linkW, el.linkH, el.targetTab, el.targetPage));
            }
            // Balances the pushMatrix above, so later elements draw untransformed.
            if (transformed) g.pose().popMatrix();
            // Added after drawing, at originX/originY plus the element's unscaled-override bounds,
            // so the clickable area ignores hover nudges and rotation.
            if (el.linked && el.type != PageElement.Type.LINK) {
                int[] b = bounds(font, sheet, el);
                links.add(new LinkRegion(originX + b[0], originY + b[1], b[2], b[3], el.targetTab, el.targetPage));
            }
        }
        return links;
    }

    // ==================================================================
    // Hover / click state overrides
    // ==================================================================

    /**
     * Sticky "forced state": 0 = auto (hover by position), 1 = force hover,
     * 2 = force click.
     */
    public static int forceStateMode = 0;

    /**
     * Which state override (if any) is active for the element: click while the button is
     * held over it, else hover while the cursor is over it. Honours the sticky
     * {@link #forceStateMode}. Returns null when there's no relevant override.
     */
    private static PageElement.StateOverride activeState(Font font, GuiSheet sheet, PageElement el,
                                                         int originX, int originY, int mouseX, int mouseY, boolean mouseDown) {
        // Returning early here also avoids computing bounds for elements that have no states.
        if (el.hover == null && el.click == null) return null;          // common case: no states
        if (forceStateMode == 1) return el.hover;                        // forced hover
        // A forced click falls back to hover when there is no click override; forced modes skip
        // the hit test.
        if (forceStateMode == 2) return el.click != null ? el.click : el.hover; // forced click
        // The hit test uses the base element's box, so an override that resizes or moves the
        // element doesn't change where it reacts.
        int[] b = bounds(font, sheet, el);                               // page-local x,y,w,h
        // Half-open ranges: with box x 10 and width 20 at origin 0, mouseX 10 to 29 is over and 30
        // is not.
        boolean over = mouseX >= originX + b[0] && mouseX < originX + b[0] + b[2]
                    && mouseY >= originY + b[1] && mouseY < originY + b[1] + b[3];
        if (!over) return null;
        // A press over an element with no click override keeps showing its hover override.
        return (mouseDown && el.click != null) ? el.click : el.hover;
    }

    // ==================================================================
    // Recipe — a panel with a 3×3 grid and a result
    // ==================================================================

    public static final int RECIPE_W = 96, RECIPE_H = 57;
    /**
     * The grid starts 4 px inside the panel with 16 px cells, so it covers local x and y from 4 to
     * 51.
     */
    private static final int RECIPE_GRID_X = 4, RECIPE_GRID_Y = 4, RECIPE_CELL = 16;
    /**
     * Top-left of the 16×16 result slot inside the panel.
     */
    private static final int RECIPE_RESULT_X = 76, RECIPE_RESULT_Y = 21;
    /**
     * Shrinks each 16 px item to 15.68 px so neighbouring icons don't touch.
     */
    private static final float RECIPE_ITEM_SCALE = 0.98f;

    /** Cell under ({@code localX}, {@code localY}): 0-8 for the grid, 9 for the result, or -1 outside. */
    public static int recipeCellAt(int localX, int localY) {
        // Example: (24,40) gives gx 20 and gy 36, so row 2 and column 1, which is cell 7.
        int gx = localX - RECIPE_GRID_X, gy = localY - RECIPE_GRID_Y;
        if (gx >= 0 && gy >= 0 && gx < RECIPE_CELL * 3 && gy < RECIPE_CELL * 3)
            return (gy / RECIPE_CELL) * 3 + gx / RECIPE_CELL;
        // The result hit area is larger than the slot: local x 70 to 95 and y 4 to 52. So (80,30)
        // returns 9.
        if (localX >= RECIPE_RESULT_X - 6 && localX < RECIPE_RESULT_X + RECIPE_CELL + 4
                && localY >= RECIPE_RESULT_Y - 17 && localY < RECIPE_RESULT_Y + RECIPE_CELL + 16)
            return 9;
        return -1;
    }

    private static void renderRecipe(GuiGraphicsExtractor g, GuiSheet sheet, PageElement el, int x, int y) {
        // The panel is drawn first so the items land on top of it.
        sheet.draw(g, "recipe_panel", x, y);
        for (int i = 0; i < 9; i++) {
            // Null is checked as well as "", since grid is a public array that callers can fill.
            if (el.grid[i] == null || el.grid[i].isEmpty()) continue;
            ItemStack s = stackOf(el.grid[i]);
            // Cell i sits at column i % 3 and row i / 3, the same layout recipeCellAt inverts.
            if (!s.isEmpty()) drawRecipeItem(g, s, x + RECIPE_GRID_X + (i % 3) * RECIPE_CELL,
                    y + RECIPE_GRID_Y + (i / 3) * RECIPE_CELL);
        }
        ItemStack r = stackOf(el.result);
        if (!r.isEmpty()) drawRecipeItem(g, r, x + RECIPE_RESULT_X, y + RECIPE_RESULT_Y);
    }

    /** Draws a recipe item slightly scaled down about the centre of its 16×16 cell. */
    private static void drawRecipeItem(GuiGraphicsExtractor g, ItemStack stack, int x, int y) {
        // Moving to the cell centre, scaling, then drawing at (-8,-8) shrinks the item about its
        // centre rather than its corner.
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x + 8, y + 8);
        pose.scale(RECIPE_ITEM_SCALE, RECIPE_ITEM_SCALE);
        g.item(stack, -8, -8);
        pose.popMatrix();
    }

    // ==================================================================
    // Shared logic
    // ==================================================================

    /** Returns {@code [x, y, w, h]} of {@code el} in page-local coordinates. */
    public static int[] bounds(Font font, GuiSheet sheet, PageElement el) {
        // Always uses el.x, el.y and the base sprite and scale; hover and click overrides never
        // change the result.
        switch (el.type) {
            case SPRITE -> {
                GuiSheet.Sprite s = sheet.sprite(el.sprite);
                // An unknown sprite still gets an 8×8 box, so it can be hovered and linked.
                if (s == null) return new int[]{el.x, el.y, 8, 8};   // missing sprite
                if (el.stretchW > 0 && el.stretchH > 0)
                    return new int[]{el.x, el.y, el.stretchW, el.stretchH};
                return new int[]{el.x, el.y, Math.round(s.width() * el.scale), Math.round(s.height() * el.scale)};
            }
            case TEXT -> {
                // Counts wrapped lines at el.width, with at least one line, at 9 px each. For
                // example, width 100, scale 1.5 and three lines give 150×41, since 40.5 rounds up.
                int lines = Math.max(1, font.split(styledText(el), el.width).size());
                return new int[]{el.x, el.y,
                        Math.round(el.width * el.scale), Math.round(lines * 9 * el.scale)};
            }
            case ITEM -> {
                // Items are 16 px at scale 1, so scale 2 gives 32×32.
                int s = Math.round(16 * el.scale);
                return new int[]{el.x, el.y, s, s};
            }
            case RECIPE -> { return new int[]{el.x, el.y, RECIPE_W, RECIPE_H}; }
            // Never smaller than 8×8, so an image with srcW 0 still has a hit area.
            case IMAGE -> { return new int[]{el.x, el.y, Math.max(8, Math.round(el.srcW * el.scale)), Math.max(8, Math.round(el.srcH * el.scale))}; }
            case LINK -> { return new int[]{el.x, el.y, el.linkW, el.linkH}; }
        }
        // An 8×8 fallback; every listed type returns earlier.
        return new int[]{el.x, el.y, 8, 8};
    }

    /**
     * The element's text as a styled {@link Component}: "&"-codes converted by
     * {@link #formatCodes}, plus bold/italic/underline/strikethrough applied as a Style.
     */
    public static Component styledText(PageElement el) {
        // Any § codes produced here are kept in the literal string and applied when the text is
        // drawn.
        MutableComponent c = Component.literal(formatCodes(el.text));
        // A style is attached only when at least one flag is set.
        if (el.bold || el.italic || el.underline || el.strikethrough) {
            // The cast picks the UnaryOperator<Style> overload among withStyle's overloads.
            c.withStyle((UnaryOperator<Style>) s -> s
                    .withBold(el.bold).withItalic(el.italic)
                    .withUnderlined(el.underline).withStrikethrough(el.strikethrough));
        }
        return c;
    }

    /** Converts {@code &} colour/format codes to the real {@code §} before display ({@code &&} = a literal {@code &}); valid ones are 0-9, a-f, k-o, r. */
    public static String formatCodes(String s) {
        // Null, or text with no '&', is returned as the same string.
        if (s == null || s.indexOf('&') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A trailing '&' with nothing after it is copied literally.
            if (c == '&' && i + 1 < s.length()) {
                // Case-insensitive, and the code is always written in lowercase. For example,
                // "&AHi && bye" becomes "§aHi & bye", while "&z" stays "&z".
                char n = Character.toLowerCase(s.charAt(i + 1));
                if (n == '&') { sb.append('&'); i++; continue; }
                if ((n >= '0' && n <= '9') || (n >= 'a' && n <= 'f') || (n >= 'k' && n <= 'o') || n == 'r') {
                    sb.append('§').append(n); i++; continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Resolves an item (or block) registry id to a new stack; empty if missing or invalid. */
    public static net.minecraft.world.item.ItemStack stackOf(String id) {
        // Null or "" returns EMPTY without a registry lookup.
        if (id == null || id.isEmpty()) return net.minecraft.world.item.ItemStack.EMPTY;
        try {
            // An id with no namespace, such as "stone", resolves in the minecraft namespace. A
            // malformed id throws, which the catch below turns into EMPTY.
            Identifier itemId = Identifier.parse(id);
            // The item registry is checked first, so an id present in both registries resolves as
            // the item.
            Optional<Holder.Reference<Item>> item = BuiltInRegistries.ITEM.get(itemId);
            if (item.isPresent()) return new net.minecraft.world.item.ItemStack(item.get().value());
            // a block id renders its block item, so a grid can hold blocks too
            Optional<Holder.Reference<Block>> block = BuiltInRegistries.BLOCK.get(itemId);
            if (block.isPresent()) return new net.minecraft.world.item.ItemStack(block.get().value());
        } catch (Exception ignored) {}
        return net.minecraft.world.item.ItemStack.EMPTY;
    }
}
