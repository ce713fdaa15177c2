/*
 * Shows a paged book whose tabs, pages and geometry come from a PageDocument that is loaded once
 * per screen instance. init centres the book and keeps the tab and page in range. Each frame draws
 * the backdrop and tabs, then the page on its own stratum while collecting its clickable link
 * regions, then the ribbon and corners on a stratum above that. Clicks are tested against links,
 * then tabs, then corners. They use last frame's link regions and the same tabPos and corner-bound
 * helpers as drawing, so hit boxes match what is on screen. Subclasses can supply another book,
 * turn off pressed states or tooltips, or force the corners to draw as hovered.
 */
package com.lanvorio.decocraft.client.screens;

import com.lanvorio.decocraft.client.gui.GuiSheet;
import com.lanvorio.decocraft.client.gui.PageDocument;
import com.lanvorio.decocraft.client.gui.PageRenderer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * The in-game Decocraft guidebook screen: tabs on the left edge, one page at a time,
 * flipped with the page corners or the arrow keys. The page is drawn by {@link PageRenderer}.
 */
@Environment(EnvType.CLIENT)
public class GuidebookScreen extends Screen {

    /**
     * Tabs start 30 book pixels below bookTop and repeat every 22, so tab 2 sits at bookTop + 74.
     */
    private static final int TAB_START_Y = 30;
    private static final int TAB_SPACING = 22;
    /** Fixed geometry of the page-corner sprites, in book pixels. */
    private static final int CORNER_W = 11;
    private static final int CORNER_H = 15;

    /** The book this is showing; loaded by {@link #loadBook()} on the first {@link #init()}. */
    protected PageDocument book;
    /** The sprite sheet for {@link #book}'s atlas, fetched on {@link #init()}. */
    protected GuiSheet sheet;

    /**
     * Indices into book.tabs and the current tab's pages; clampView pulls them back into range
     * after a jump.
     */
    protected int currentTab = 0;
    protected int currentPage = 0;
    /**
     * Screen-space top-left of the book, recomputed on every init so that a resize recentres it.
     */
    protected int bookLeft;
    protected int bookTop;
    /**
     * Set by any click and cleared on release; while true, page elements may draw pressed.
     */
    protected boolean mouseHeld = false;

    /** Link regions from the last {@link #extractRenderState}; rebuilt each frame. */
    private final List<PageRenderer.LinkRegion> linkRegions = new ArrayList<>();

    public GuidebookScreen() {
        super(Component.literal("Decocraft Guidebook"));
    }

    /** Open the in-game guidebook screen with the shipped book. */
    public static void open() {
        Minecraft.getInstance().gui.setScreen(new GuidebookScreen());
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on resize, so the null check keeps both the parsed book and the reader's
        // tab and page.
        if (book == null) book = loadBook();        // once: load + parse, not per frame
        sheet = GuiSheet.get(book.atlas);
        // For example, a screen width of 400 and a bookWidth of 256 give bookLeft 72.
        bookLeft = (width - book.bookWidth) / 2;
        bookTop = (height - book.bookHeight) / 2;
        clampView();
    }

    /** The book to show; subclasses may supply another. */
    protected PageDocument loadBook() {
        return PageDocument.shippedBook();
    }

    /** Keeps the current tab and page inside the book. */
    protected void clampView() {
        // Clamps into 0..size-1: with 3 tabs, 5 becomes 2 and -1 becomes 0. With no tabs the
        // result is still 0, so tab() needs at least one tab.
        currentTab = Math.max(0, Math.min(currentTab, book.tabs.size() - 1));
        currentPage = Math.max(0, Math.min(currentPage, tab().pages.size() - 1));
    }

    protected PageDocument.Tab tab() {
        return book.tabs.get(currentTab);
    }

    protected PageDocument.Page page() {
        return tab().pages.get(currentPage);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // Backdrop — the book itself; the page is drawn over it.
        sheet.draw(graphics, "book_backdrop", bookLeft, bookTop);

        // Tabs on the left edge
        renderTabs(graphics, mouseX, mouseY);

        // Page content goes on its own layer above the backdrop and tabs.
        graphics.nextStratum();

        // Page content; pressed states follow the held mouse button.
        linkRegions.clear();
        // The list is replaced every frame, so clicks are tested against what was drawn last
        // frame; pressed states need both a held button and allowClickStates().
        linkRegions.addAll(PageRenderer.render(graphics, font, sheet, page(),
                bookLeft, bookTop, mouseX, mouseY, mouseHeld && allowClickStates()));

        // Ribbon and corners go above the page.
        graphics.nextStratum();

        // Ribbon hanging under the tab
        sheet.draw(graphics, "ribbon", tab().ribbon,
                bookLeft + book.ribbonPos[0], bookTop + book.ribbonPos[1], book.ribbonScale);

        renderCorners(graphics, mouseX, mouseY);

        // Tooltips are set last so they are queued after everything else this frame.
        if (showTooltips()) renderTabTooltips(graphics, mouseX, mouseY);
    }

    private void renderTabs(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (int i = 0; i < book.tabs.size(); i++) {
            boolean selected = i == currentTab;
            String spriteName = selected ? "tab_book_large" : "tab_book_small";
            int[] pos = tabPos(i);
            sheet.draw(graphics, spriteName, book.tabs.get(i).icon, pos[0], pos[1], 1F);
        }
    }

    /** Tab {@code i} as {@code {x, y, w, h}} — one source for drawing and hit-testing alike. */
    protected int[] tabPos(int i) {
        boolean selected = i == currentTab;
        // A selected tab is 17×18 and the others are 14×16. x is shifted by the width difference
        // so all right edges meet: selected tabs start at bookLeft-8, others at bookLeft-5, and
        // both end at bookLeft+9.
        int w = selected ? 17 : 14;
        int x = bookLeft - 8 + (17 - w);
        return new int[] { x, bookTop + TAB_START_Y + i * TAB_SPACING, w, selected ? 18 : 16 };
    }

    /** Previous-page corner hit box: {@code {x, y, w, h}} in screen space. */
    protected int[] cornerPrevBounds() {
        return new int[] { bookLeft + book.cornerPrevPos[0], bookTop + book.cornerPrevPos[1], CORNER_W, CORNER_H };
    }

    /** Next-page corner hit box: {@code {x, y, w, h}} in screen space. */
    protected int[] cornerNextBounds() {
        return new int[] { bookLeft + book.cornerNextPos[0], bookTop + book.cornerNextPos[1], CORNER_W, CORNER_H };
    }

    /** Whether the page corners always draw as hovered. */
    protected boolean forceCornerHover() {
        return false;
    }

    private void renderCorners(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // The previous corner appears only after the first page. Hovered, it draws at its own book
        // offset; otherwise the small sprite sits at the hit box.
        if (currentPage > 0) {
            int[] b = cornerPrevBounds();
            boolean hover = forceCornerHover() || isInBounds(mouseX, mouseY, b[0], b[1], b[2], b[3]);
            if (hover) sheet.draw(graphics, "page_corner_left", 0,
                    bookLeft + book.cornerPrevHover[0], bookTop + book.cornerPrevHover[1], 1F);
            else sheet.draw(graphics, "page_corner_left_small", 0, b[0], b[1], 1F);
        }
        // The next corner appears only before the tab's last page.
        if (currentPage < tab().pages.size() - 1) {
            int[] b = cornerNextBounds();
            boolean hover = forceCornerHover() || isInBounds(mouseX, mouseY, b[0], b[1], b[2], b[3]);
            if (hover) sheet.draw(graphics, "page_corner_right", 0,
                    bookLeft + book.cornerNextHover[0], bookTop + book.cornerNextHover[1], 1F);
            else sheet.draw(graphics, "page_corner_right_small", 0, b[0], b[1], 1F);
        }
    }

    private void renderTabTooltips(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (int i = 0; i < book.tabs.size(); i++) {
            int[] pos = tabPos(i);
            if (isInBounds(mouseX, mouseY, pos[0], pos[1], pos[2], pos[3])) {
                graphics.setTooltipForNextFrame(Component.literal(book.tabs.get(i).title), mouseX, mouseY);
                // Only the first tab under the cursor gets a tooltip.
                break;
            }
        }
    }

    /** Whether page elements may show pressed states while the mouse is held. */
    protected boolean allowClickStates() {
        return true;
    }

    /** Whether hovering a tab shows its title as a tooltip. */
    protected boolean showTooltips() {
        return true;
    }

    // --- Input ---
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Set before any hit test, so even a click passed on to super counts as held.
        mouseHeld = true;
        double mouseX = event.x();
        double mouseY = event.y();

        // Internal page links take precedence over tabs and page flipping.
        for (PageRenderer.LinkRegion link : linkRegions) {
            if (isInBounds(mouseX, mouseY, link.x(), link.y(), link.w(), link.h())) {
                // A link whose tab is out of range keeps the current tab. The page is then clamped
                // against that tab, so page 9 in a 4-page tab becomes 3.
                if (link.tab() >= 0 && link.tab() < book.tabs.size()) currentTab = link.tab();
                currentPage = link.page();
                clampView();
                return true;
            }
        }

        // Tabs
        for (int i = 0; i < book.tabs.size(); i++) {
            int[] pos = tabPos(i);
            if (isInBounds(mouseX, mouseY, pos[0], pos[1], pos[2], pos[3])) {
                currentTab = i;
                // Switching tab goes to its first page. Hit testing uses the sizes for the current
                // selection, matching the frame just drawn.
                currentPage = 0;
                return true;
            }
        }

        // Click the previous/next corner turns the page
        int[] prev = cornerPrevBounds();
        // These page checks mirror renderCorners, so a corner that is not drawn cannot be clicked.
        if (currentPage > 0 && isInBounds(mouseX, mouseY, prev[0], prev[1], prev[2], prev[3])) {
            currentPage--;
            return true;
        }
        int[] next = cornerNextBounds();
        if (currentPage < tab().pages.size() - 1 && isInBounds(mouseX, mouseY, next[0], next[1], next[2], next[3])) {
            currentPage++;
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        mouseHeld = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape closes before the arrows are checked.
        if (event.isEscape()) {
            onClose();
            return true;
        }
        // The arrows flip only within the current tab; at its first or last page the key falls
        // through to super.
        if (event.key() == GLFW.GLFW_KEY_LEFT && currentPage > 0) {
            currentPage--;
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_RIGHT && currentPage < tab().pages.size() - 1) {
            currentPage++;
            return true;
        }
        return super.keyPressed(event);
    }

    /** The guidebook never pauses the game. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    protected boolean isInBounds(double mx, double my, int x, int y, int w, int h) {
        // The bounds are half-open: the box covers x through x+w-1 and y through y+h-1.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

}
