/*
 * Turns the guidebook screen into a layout editor for the open book. Each frame draws the book
 * with a forced state preview, then the overlays: guides, selection, sprite palette, toolbar,
 * layer outliner, status line and help. While drawing, each overlay records the screen rectangles
 * it uses. Mouse handlers test those rectangles in a fixed priority order, then fall back to
 * canvas picking, moving, resizing or a marquee, so clicks always hit what the last frame drew.
 * Keys go to an inline EditBox while editing and to shortcuts otherwise. Each change first pushes
 * a whole-book JSON snapshot for undo, and save writes the book to PageDocument.saveTarget().
 */
package com.lanvorio.decocraft.client.screens;

import com.google.gson.JsonObject;
import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.client.gui.GuiSheet;
import com.lanvorio.decocraft.client.gui.PageDocument;
import com.lanvorio.decocraft.client.gui.PageElement;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/**
 * In-game layout editor for the guidebook. Place, move and configure elements
 * by mouse and keyboard, then save; the book is written to
 * PageDocument.saveTarget(). F1 lists the controls.
 */
@Environment(EnvType.CLIENT)
public class GuidebookEditorScreen extends GuidebookScreen {
	/**
	 * Primary selection: an index into the current page's element list, or -1. It drives the
	 * handles, z buttons, status line and keyboard edits. Every method that clears or replaces the
	 * selection keeps it equal to -1 or to one member of selectionSet.
	 */
	private int selected = -1;
	/**
	 * All selected indices. Because the set keeps insertion order, reduce((a, b) -> b) returns the
	 * most recently added index; that becomes the new primary when the primary is deselected.
	 */
	private final LinkedHashSet<Integer> selectionSet = new LinkedHashSet<>();
	/**
	 * Set by a palette or flyout click. Each canvas click stamps a new sprite, and the sprite
	 * stays armed until it is clicked again in the palette or cleared with Escape.
	 */
	private String armedSprite = null; // sprite name armed from the palette
	/**
	 * Set by toolbar buttons through arm(), which clears armedSprite. It places one element and is
	 * then cleared.
	 */
	private PageElement.Type armedType = null; // type armed from the toolbar

	/**
	 * Drag state. dragStartX/Y hold the screen position of the mouse press. dragElemX/Y hold the
	 * ribbon's start position. dragStarts maps each selected index to its x,y at press time, so
	 * every move event applies the total delta to the original positions instead of adding deltas
	 * up.
	 */
	private boolean dragging = false;
	private boolean draggingRibbon = false;
	private double dragStartX, dragStartY;
	private int dragElemX, dragElemY;
	private final HashMap<Integer, int[]> dragStarts = new HashMap<>();

	/**
	 * Marquee corners are in screen coordinates. The box is normalised with min/max whenever it is
	 * drawn or applied, so it can be dragged in any direction.
	 */
	private boolean marqueeActive = false;
	private double marqueeStartX, marqueeStartY, marqueeEndX, marqueeEndY;
	/**
	 * Each rect is {x, y, w, h}. renderZButtons rewrites them every frame, and mouseClicked tests
	 * them only when the matching visible flag was set by the last render.
	 */
	private final int[] zDownRect = new int[4]; // lower z-order
	private final int[] zUpRect = new int[4]; // raise z-order
	private final int[] sizeDownRect = new int[4];
	private final int[] sizeUpRect = new int[4];
	private final int[] sizeResetRect = new int[4]; // true pixel size
	private final int[] flipRect = new int[4]; // mirror horizontally
	private final int[] rotRect = new int[4]; // rotate 90 degrees
	/**
	 * These flags are cleared and set again during rendering. A click therefore tests only the
	 * buttons that were really on screen in the previous frame.
	 */
	private boolean transformButtonsVisible = false;
	private final int[][] styleRects = {new int[4], new int[4], new int[4], new int[4]}; // B I U S
	private boolean styleButtonsVisible = false;
	private boolean zButtonsVisible = false;
	/**
	 * cornerDragStart is a copy of the dragged flap's position when the drag began; every move
	 * adds the total mouse delta to it.
	 */
	private int draggingCorner = 0; // 0 none, 1 prev, 2 next
	private int[] cornerDragStart = {0, 0};
	/**
	 * Hover pose of the flap at drag start, recorded only in base preview so the hover pose can
	 * follow the base pose. It is null when the hover pose itself is being dragged.
	 */
	private int[] cornerDragHoverStart = null;
	/**
	 * Half the side length of a square resize handle. Clicks count within HANDLE + 1 pixels of a
	 * handle centre on both axes.
	 */
	private static final int HANDLE = 3;
	private boolean resizing = false;
	/**
	 * Corner numbers follow the order of handleCorners. The diagonally opposite corner is 3 -
	 * resizeCorner, e.g. dragging 1 (top-right) anchors 2 (bottom-left).
	 */
	private int resizeCorner; // 0=top-left 1=top-right 2=bottom-left 3=bottom-right
	private int anchorX, anchorY; // opposite corner stays fixed
	private int resizeStartCornerX, resizeStartCornerY; // corner position when resize began
	/**
	 * Set on the first drag event of a gesture, so a press without movement leaves no undo entry.
	 * For page flaps it also tells mouseReleased whether the flap moved or was just clicked.
	 */
	private boolean gesturePushed = false; // undo snapshot taken for the active drag/resize
	/**
	 * Grid spacing in page pixels. It is used by snapX/snapY, by renderGrid and, as the shift
	 * step, by arrow nudges.
	 */
	private static final int GRID = 4;
	private boolean showGuides = true;
	/**
	 * Values are 0, 1 and 2. The value is written into PageRenderer.forceStateMode for each
	 * render. In hover preview, flap drags edit the hover poses, and arrow keys edit state offsets
	 * instead of positions.
	 */
	private int statePreview = 0; // 0 base, 1 hover, 2 click (affects render + drags)
	/**
	 * Static fields such as this one, paletteCollapsed and outlinerCollapsed keep their value
	 * across new editor instances.
	 */
	private static boolean showHelp = false; // survives screen reopen
	/**
	 * Modifier state comes from key press and release events, not from the mouse event, so it also
	 * works with clicks and drags.
	 */
	private boolean shiftDown = false;
	private boolean ctrlDown = false;

	// Undo/redo history: snapshots of whole-book JSON. Drags coalesce into one entry.
	private final ArrayDeque<JsonObject> undoStack = new ArrayDeque<>();
	/**
	 * A new snapshot, pushed by pushUndo or pushUndoGesture, clears the redo stack, because redo
	 * entries only make sense right after an undo.
	 */
	private final ArrayDeque<JsonObject> redoStack = new ArrayDeque<>();
	/**
	 * Kind and time of the last coalesced pushUndo call. Clearing the kind forces the next
	 * pushUndo to record a fresh entry.
	 */
	private String lastOpKind = "";
	private long lastOpTime = 0;
	/**
	 * Palette scroll offset in whole rows of PALETTE_COLS cells, not in pixels.
	 */
	private int paletteScroll = 0;
	private List<String> paletteNames = new ArrayList<>();
	private static final int PALETTE_CELL = 22;
	private static final int PALETTE_COLS = 4;
	private static final int PALETTE_W = 96;
	private static final String[] PALETTE_CATEGORIES = {
			"all", "panels", "banners", "stamps", "stickers", "photos", "doodles", "misc"
	};
	private String paletteCategory = "all";
	/**
	 * paletteNames reduced to the active category. It is rebuilt on every category change and on
	 * reload.
	 */
	private List<String> paletteFiltered = new ArrayList<>();
	/**
	 * Entries are {x, y, w, h, categoryIndex}; index -1 is the fold button.
	 */
	private final List<int[]> paletteChipRects = new ArrayList<>();
	/**
	 * Written by renderPalette after the category chips wrap. Click and scroll maths use the value
	 * from the last frame.
	 */
	private int paletteGridTop = 10;
	private static boolean paletteCollapsed = false;
	private static final int PALETTE_FOLD_STRIP_W = 10;
	private int armedVariant = 0;
	/**
	 * flyoutAnchorX/Y are the screen position of the palette cell that opened the flyout. The
	 * panel is placed to the left of it.
	 */
	private String flyoutSprite; // palette sprite whose variants fan out
	private int flyoutAnchorX = 0, flyoutAnchorY = 0;
	/**
	 * Entries are {x, y, w, h, variantIndex}, rebuilt each frame while a flyout is open.
	 */
	private final List<int[]> flyoutRects = new ArrayList<>();
	private int[] flyoutBounds; // bounds of the open variant panel
	private int[] helpPanelRect;
	private int[] helpCloseRect;
	private static boolean outlinerCollapsed = false;
	private int outlinerScroll = 0;
	/**
	 * Action codes: 0 select, 1 hide/show, 2 lock, 3 one step toward front, 4 one step toward
	 * back, -1 collapse, -2 expand.
	 */
	private final List<int[]> outlinerRects = new ArrayList<>(); // x,y,w,h,elementIndex,action
	private static final int OUTLINER_W = 118;
	private static final int OUTLINER_ROW_H = 12;

	private EditBox editBox;
	private boolean editing = false;
	/**
	 * Shared by all editor instances and built once, on the first item-id suggestion: every item
	 * registry key, sorted.
	 */
	private static List<String> allItemIds;
	/**
	 * Parallel lists with one entry per suggestion row: the text shown, the full value written
	 * into the edit box, and a cursor position.
	 */
	private final List<String> suggestions = new ArrayList<>();
	private final List<String> suggestionValues = new ArrayList<>();
	private final List<Integer> suggestionCursors = new ArrayList<>(); // -1 = leave cursor as set by setValue
	private int suggestionIndex = 0;
	private static final int SUGGESTION_ROW_H = 10;
	private static final int SUGGESTION_W = 220;
	private static final int MAX_SUGGESTIONS = 8;
	/**
	 * status is shown after the selection info in renderStatus until statusUntil; flash() sets
	 * both.
	 */
	private String status = "";
	private long statusUntil = 0;
	/**
	 * Entries are {x, y, w, h, index into TOOLBAR}. Only the index is stored, so the State button
	 * still maps back to its "State" label after the label is replaced for display.
	 */
	private final List<int[]> toolbarRects = new ArrayList<>(); // x,y,w,h,actionIndex
	/**
	 * Bottom edge of the last toolbar row from the previous frame. The outliner, the z-button
	 * clamp and outliner scrolling all place themselves below it.
	 */
	private int toolbarBottom = 20;

	/**
	 * These strings are labels and also the keys that toolbarAction switches on, so renaming one
	 * means changing both places.
	 */
	private static final String[] TOOLBAR = { "+Text", "+Item", "+Recipe", "+Link", "+Panel", "+Img", "+Page", "-Page", "State", "Save", "Reload", "Help" };

	public static void open() {
		Minecraft.getInstance().gui.setScreen(new GuidebookEditorScreen());
	}

	@Override
	protected boolean allowClickStates() {
		return false;
	}

	@Override
	protected boolean forceCornerHover() {
		return statePreview == 1; // hover preview shows the flaps lifted to the corner
	}

	@Override
	protected PageDocument loadBook() {
		// Prefer the dev source file so edits reload; fall back to the shipped resource.
		java.nio.file.Path dev = PageDocument.saveTarget();
		// Because reload() also goes through loadBook, an edited source file on disk always takes
		// priority over the packaged copy.
		if (java.nio.file.Files.isRegularFile(dev))
			return PageDocument.loadFromFile(dev);
		return PageDocument.loadFromResource();
	}

	@Override
	protected void init() {
		super.init();
		// Palette order follows the key order of the sheet's sprite map.
		paletteNames = new ArrayList<>(sheet.sprites().keySet());
		rebuildFilteredPalette();
		// Edit box at the bottom-left, at most 340 px wide and narrower on small screens.
		// extractRenderState switches its visibility and focus each frame according to editing.
		editBox = new EditBox(this.font, 10, this.height - 22, Math.min(340, this.width - 20), 14, Component.literal("edit"));
		editBox.setMaxLength(500);
		editBox.setBordered(true);
		editBox.setVisible(false);
		editBox.setTextColor(0xFFFFFFFF);
		// Registered as a widget for input only; it is drawn by hand in extractRenderState while
		// editing.
		this.addWidget(editBox);
	}

	/**
	 * The live list of the current page. Every selection index points into it, so removing or
	 * inserting elements must also remap or clear the selection.
	 */
	private java.util.List<PageElement> elements() {
		return page().elements;
	}

	/** Snapshots the whole book before a mutation. Rapid same-kind edits (nudges
	 * held down, slider-like resizes) coalesce into a single undo step. */
	private void pushUndo(String kind) {
		// Coalescing: if the same kind repeats within 800 ms of the previous call, nothing is
		// pushed and the timer is refreshed. Nudges with gaps of 300 ms therefore make a single
		// entry for as long as the key repeats.
		long now = System.currentTimeMillis();
		if (kind.equals(lastOpKind) && now - lastOpTime < 800) {
			lastOpTime = now;
			return;
		}
		lastOpKind = kind;
		lastOpTime = now;
		// push puts the snapshot at the head of the deque, so trimming from the tail drops the
		// oldest entries once there are more than 100.
		undoStack.push(book.toJson());
		while (undoStack.size() > 100) undoStack.removeLast();
		redoStack.clear();
	}

	/** Force a fresh undo entry so the next drag/resize is undoable on its own. */
	private void pushUndoGesture() {
		// Clearing lastOpKind means the next pushUndo of any kind also starts its own entry
		// instead of merging into this gesture.
		lastOpKind = "";
		undoStack.push(book.toJson());
		while (undoStack.size() > 100) undoStack.removeLast();
		redoStack.clear();
	}

	private void undo() {
		if (undoStack.isEmpty()) { flash("nothing to undo"); return; }
		// The current book is saved to the redo stack before restoring, so redo can return to
		// exactly this state.
		redoStack.push(book.toJson());
		restore(undoStack.pop());
		flash("undo");
	}

	private void redo() {
		if (redoStack.isEmpty()) { flash("nothing to redo"); return; }
		undoStack.push(book.toJson());
		restore(redoStack.pop());
		flash("redo");
	}

	private void restore(JsonObject snapshot) {
		// Replaces the whole book object. Selection indices and active gestures refer to the old
		// element lists, so the steps below clear them, and lastOpKind is reset so the next edit
		// records a fresh entry.
		this.book = PageDocument.fromJson(snapshot);
		// Runs clampView because the restored book can have fewer tabs or pages than the one being
		// shown.
		clampView();
		clearSelection();
		dragging = false;
		resizing = false;
		draggingRibbon = false;
		lastOpKind = "";
	}

	private PageElement selectedElement() {
		java.util.List<PageElement> els = elements();
		// Returns null when nothing is selected or the index no longer exists on the current page.
		return (selected >= 0 && selected < els.size()) ? els.get(selected) : null;
	}

	private void selectOnly(int index) {
		selectionSet.clear();
		// A negative index leaves the selection empty with selected at -1.
		if (index >= 0) selectionSet.add(index);
		selected = index;
	}

	private void clearSelection() {
		selectionSet.clear();
		selected = -1;
	}

	/** The selected elements that still exist on the page. */
	private java.util.List<PageElement> selectionElements() {
		java.util.List<PageElement> els = elements();
		java.util.List<PageElement> out = new ArrayList<>();
		// Indices outside the current list are skipped instead of throwing, so stale selections
		// are tolerated.
		for (int i : selectionSet) if (i >= 0 && i < els.size()) out.add(els.get(i));
		return out;
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// render the book with the previewed state forced
		com.lanvorio.decocraft.client.gui.PageRenderer.forceStateMode = statePreview;
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		com.lanvorio.decocraft.client.gui.PageRenderer.forceStateMode = 0;
		// The overlays that follow go into a later stratum so they draw over the book.
		graphics.nextStratum();

		if (showGuides) renderGuides(graphics);
		if (shiftDown) renderGrid(graphics);
		// corner flaps on the first and last page
		if (currentPage == 0) {
			if (statePreview == 1) sheet.draw(graphics, "page_corner_left", 0, bookLeft + book.cornerPrevHover[0], bookTop + book.cornerPrevHover[1], 1f);
			else {
				int[] b = cornerPrevBounds();
				sheet.draw(graphics, "page_corner_left_small", 0, b[0], b[1], 1f);
			}
		}
		if (currentPage >= tab().pages.size() - 1) {
			if (statePreview == 1) sheet.draw(graphics, "page_corner_right", 0, bookLeft + book.cornerNextHover[0], bookTop + book.cornerNextHover[1], 1f);
			else {
				int[] b = cornerNextBounds();
				sheet.draw(graphics, "page_corner_right_small", 0, b[0], b[1], 1f);
			}
		}
		renderLinkOverlays(graphics);
		renderSelection(graphics);
		renderPalette(graphics, mouseX, mouseY);
		renderToolbar(graphics, mouseX, mouseY);
		renderOutliner(graphics, mouseX, mouseY);
		renderStatus(graphics);
		renderGhost(graphics, mouseX, mouseY);
		// Visibility and focus are set every frame from editing, so commit and cancel only have to
		// clear the flag.
		if (editing) {
			editBox.setVisible(true);
			editBox.setFocused(true);
			editBox.extractWidgetRenderState(graphics, mouseX, mouseY, partialTick);
			// Suggestion rows stack upward from the edit box (see suggestionRowY), and the row at
			// suggestionIndex is highlighted.
			for (int i = 0; i < suggestions.size(); i++) {
				int y = suggestionRowY(i);
				graphics.fill(10, y, 10 + SUGGESTION_W, y + SUGGESTION_ROW_H, i == suggestionIndex ? 0xF0405070 : 0xE0101018);
				graphics.text(font, Component.literal(suggestions.get(i)), 12, y + 1, 0xFFFFFFFF, false);
			}
		} else {
			editBox.setVisible(false);
			editBox.setFocused(false);
		}
		// Help is drawn last so its dimming layer and panel sit over every other overlay.
		if (showHelp) renderHelp(graphics, mouseX, mouseY);
	}

	private void renderGuides(GuiGraphicsExtractor g) {
		// content areas of both pages, plus outlines of locked elements
		outline(g, bookLeft + book.leftPageArea[0], bookTop + book.leftPageArea[1], book.leftPageArea[2], book.leftPageArea[3], 0x4000AAFF);
		outline(g, bookLeft + book.rightPageArea[0], bookTop + book.rightPageArea[1], book.rightPageArea[2], book.rightPageArea[3], 0x4000AAFF);
		for (PageElement el : elements()) {
			if (el.locked && !el.hidden) {
				int[] b = com.lanvorio.decocraft.client.gui.PageRenderer.bounds(font, sheet, el);
				outline(g, bookLeft + b[0], bookTop + b[1], b[2], b[3], 0x60AAAAAA);
			}
		}
	}

	/** Subtle snap-target grid shown while shift is held. */
	private void renderGrid(GuiGraphicsExtractor g) {
		// Vertical lines start at each page's content origin and repeat every GRID pixels in both
		// directions. Left-page lines stop at splitX, the midpoint between the left area's right
		// edge and the right area's start, and right-page lines run back to it. Example: left area
		// x=10 w=100 and right area x=130 give splitX = bookLeft + 120.
		int right = paletteX() - 4;
		int splitX = bookLeft + (book.leftPageArea[0] + book.leftPageArea[2] + book.rightPageArea[0]) / 2;
		int leftStart = bookLeft + book.leftPageArea[0];
		int rightStart = bookLeft + book.rightPageArea[0];
		for (int x = leftStart; x < Math.min(splitX, right); x += GRID) g.fill(x, 0, x + 1, this.height, 0x2800AAFF);
		for (int x = leftStart - GRID; x >= 0; x -= GRID) g.fill(x, 0, x + 1, this.height, 0x2800AAFF);
		for (int x = rightStart; x < right; x += GRID) g.fill(x, 0, x + 1, this.height, 0x2800AAFF);
		for (int x = rightStart - GRID; x >= splitX; x -= GRID) g.fill(x, 0, x + 1, this.height, 0x2800AAFF);
		// Horizontal lines share the left page's top as their origin, the same base that snapY
		// uses.
		int yBase = bookTop + book.leftPageArea[1];
		for (int y = yBase; y < this.height; y += GRID) g.fill(0, y, right, y + 1, 0x2800AAFF);
		for (int y = yBase - GRID; y >= 0; y -= GRID) g.fill(0, y, right, y + 1, 0x2800AAFF);
	}

	/** Snap a page-local X/Y to the grid while shift is held, tracking whichever
	 * page the point is drawn from. */
	private int snapX(int x) {
		if (!shiftDown) return x;
		// The snap origin is the right page's content start once x reaches it, otherwise the left
		// page's. Example with the right page at 130: x=133 becomes 130 + round(0.75)*4 = 134.
		int base = x >= book.rightPageArea[0] ? book.rightPageArea[0] : book.leftPageArea[0];
		return base + Math.round((x - base) / (float) GRID) * GRID;
	}

	private int snapY(int y) {
		if (!shiftDown) return y;
		int base = book.leftPageArea[1];
		return base + Math.round((y - base) / (float) GRID) * GRID;
	}

	private void renderLinkOverlays(GuiGraphicsExtractor g) {
		for (PageElement el : elements()) {
			if (el.type == PageElement.Type.LINK) {
				// LINK elements have no visual of their own, so their clickable box (linkW by
				// linkH) is filled and outlined. Other elements that carry a jump link get an
				// outline around their rendered bounds.
				g.fill(bookLeft + el.x, bookTop + el.y, bookLeft + el.x + el.linkW, bookTop + el.y + el.linkH, 0x301144AA);
				outline(g, bookLeft + el.x, bookTop + el.y, el.linkW, el.linkH, 0x801144AA);
			} else if (el.linked) {
				int[] b = com.lanvorio.decocraft.client.gui.PageRenderer.bounds(font, sheet, el);
				outline(g, bookLeft + b[0], bookTop + b[1], b[2], b[3], 0x801144AA);
			}
		}
	}

	private void renderSelection(GuiGraphicsExtractor g) {
		java.util.List<PageElement> els = elements();
		for (int i : selectionSet) {
			// Selected indices that no longer exist are skipped rather than drawn.
			if (i < 0 || i >= els.size()) continue;
			int[] b = com.lanvorio.decocraft.client.gui.PageRenderer.bounds(font, sheet, els.get(i));
			// Outlines are drawn 1 px outside the bounds; the primary selection uses a stronger
			// alpha than the other members.
			outline(g, bookLeft + b[0] - 1, bookTop + b[1] - 1, b[2] + 2, b[3] + 2,
					i == selected ? 0xFFFF4488 : 0xA0FF4488);
		}
		PageElement el = selectedElement();
		// Cleared every frame and set again only by renderZButtons, i.e. when there is exactly one
		// selection and no edit in progress.
		zButtonsVisible = false;
		if (el != null && selectionSet.size() == 1) {
			int[] b = com.lanvorio.decocraft.client.gui.PageRenderer.bounds(font, sheet, el);
			if (resizable(el)) {
				// Resize handles sit on the padded corners from handleCorners, so they line up
				// with the outline drawn above.
				for (int[] c : handleCorners(b)) g.fill(c[0] - HANDLE, c[1] - HANDLE, c[0] + HANDLE, c[1] + HANDLE, 0xFFFF4488);
			}
			if (!editing) renderZButtons(g, b);
		}
		if (marqueeActive) {
			int x1 = (int) Math.min(marqueeStartX, marqueeEndX), y1 = (int) Math.min(marqueeStartY, marqueeEndY);
			int x2 = (int) Math.max(marqueeStartX, marqueeEndX), y2 = (int) Math.max(marqueeStartY, marqueeEndY);
			g.fill(x1, y1, x2, y2, 0x20FF4488);
			outline(g, x1, y1, Math.max(1, x2 - x1), Math.max(1, y2 - y1), 0xA0FF4488);
		}
	}

	/** Buttons beside the selection: v/^ z-order, -/+ size, 1 true size, plus
	 * flip/rotate for sprites and images or B I U S for text. */
	private void renderZButtons(GuiGraphicsExtractor g, int[] b) {
		// A row of five 11 px buttons plus two extra gap widths of 6 px each, so rowW = 55 + 12 =
		// 67. The row sits 4 px to the right of the element, moves to its left side if it would
		// reach the palette, and is pushed down below the toolbar if needed.
		int size = 11, cols = 5;
		int rowW = cols * size + 6 + 6;
		int x = bookLeft + b[0] + b[2] + 4, y = bookTop + b[1] - 1;
		if (x + rowW > paletteX() - 6) x = bookLeft + b[0] - rowW - 4;
		if (y < toolbarBottom + 2) y = toolbarBottom + 2;
		placeRect(zDownRect, x, y, size);
		placeRect(zUpRect, x + size + 2, y, size);
		// The size buttons start 2 px further right and the reset button 4 px further, which
		// separates the z, size and reset groups.
		placeRect(sizeDownRect, x + (size + 2) * 2 + 2, y, size);
		placeRect(sizeUpRect, x + (size + 2) * 3 + 2, y, size);
		placeRect(sizeResetRect, x + (size + 2) * 4 + 4, y, size);
		zButtonsVisible = true;
		button(g, zDownRect, "v", 3);
		button(g, zUpRect, "^", 3);
		button(g, sizeDownRect, "-", 4);
		button(g, sizeUpRect, "+", 3);
		button(g, sizeResetRect, "1", 4);

		PageElement el = selectedElement();
		transformButtonsVisible = false;
		// A second row below the first holds F (flip) and R (rotate) for sprites and images. They
		// are filled with the highlight colour while flipped or rotated.
		if (el != null && (el.type == PageElement.Type.SPRITE || el.type == PageElement.Type.IMAGE)) {
			transformButtonsVisible = true;
			int ty = y + size + 2;
			placeRect(flipRect, x, ty, size);
			placeRect(rotRect, x + size + 2, ty, size);
			g.fill(flipRect[0], flipRect[1], flipRect[0] + size, flipRect[1] + size, el.flipX ? 0xE0FF4488 : 0xE0202838);
			g.text(font, Component.literal("F"), flipRect[0] + 3, flipRect[1] + 2, 0xFFFFFFFF, false);
			g.fill(rotRect[0], rotRect[1], rotRect[0] + size, rotRect[1] + size, el.rotation != 0 ? 0xE0FF4488 : 0xE0202838);
			g.text(font, Component.literal("R"), rotRect[0] + 3, rotRect[1] + 2, 0xFFFFFFFF, false);
		}

		styleButtonsVisible = false;
		if (el != null && el.type == PageElement.Type.TEXT) {
			styleButtonsVisible = true;
			String[] labels = {"B", "I", "U", "S"};
			// Style toggles use the same highlight fill while their flag is on; each rect index
			// matches the case numbers in mouseClicked.
			boolean[] active = {el.bold, el.italic, el.underline, el.strikethrough};
			int sy = y + size + 2;
			for (int i = 0; i < 4; i++) {
				placeRect(styleRects[i], x + (size + 2) * i, sy, size);
				g.fill(styleRects[i][0], styleRects[i][1], styleRects[i][0] + size, styleRects[i][1] + size,
						active[i] ? 0xE0FF4488 : 0xE0202838);
				g.text(font, Component.literal(labels[i]), styleRects[i][0] + 3, styleRects[i][1] + 2, 0xFFFFFFFF, false);
			}
		}
	}

	private static void placeRect(int[] rect, int x, int y, int size) {
		rect[0] = x;
		rect[1] = y;
		rect[2] = size;
		rect[3] = size;
	}

	private void button(GuiGraphicsExtractor g, int[] rect, String label, int textOffset) {
		g.fill(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3], 0xE0202838);
		g.text(font, Component.literal(label), rect[0] + textOffset, rect[1] + 2, 0xFFFFFFFF, false);
	}

	private int[][] handleCorners(int[] b) {
		// Corners in screen coordinates, 1 px outside the bounds, in the order top-left,
		// top-right, bottom-left, bottom-right that resizeCorner uses.
		int x1 = bookLeft + b[0] - 1, y1 = bookTop + b[1] - 1;
		int x2 = x1 + b[2] + 2, y2 = y1 + b[3] + 2;
		return new int[][] {{x1, y1}, {x2, y1}, {x1, y2}, {x2, y2}};
	}

	private boolean resizable(PageElement el) {
		// A switch expression over the enum must be exhaustive, so adding a PageElement type will
		// not compile until it is listed here. Recipes never get handles.
		return switch (el.type) {
			case TEXT, LINK, IMAGE, SPRITE, ITEM -> true;
			case RECIPE -> false;
		};
	}

	private void renderPalette(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		paletteChipRects.clear();
		// When collapsed only the fold strip is drawn. paletteChipRects stays empty, and
		// mouseClicked expands the palette on any click in that column.
		if (paletteCollapsed) {
			int sx = this.width - PALETTE_FOLD_STRIP_W;
			boolean hover = mouseX >= sx;
			g.fill(sx, 0, this.width, this.height, hover ? 0xD0202838 : 0xB0101018);
			g.text(font, Component.literal("<"), sx + 2, this.height / 2 - 4, 0xFFFFFFFF, false);
			return;
		}
		int px = paletteX();
		g.fill(px - 4, 0, this.width, this.height, 0xB0101018);

		// fold button first; category chips wrap onto further rows instead of clipping
		int foldW = (font.width(">") + 6);
		boolean foldHover = isInBounds(mouseX, mouseY, px, 6, foldW, 10);
		g.fill(px, 6, px + foldW, 16, foldHover ? 0xD0405070 : 0xB0202838);
		g.text(font, Component.literal(">"), px + 3, 7, 0xFFFFFFFF, false);
		// The fold button is stored as chip index -1, which mouseClicked treats as collapse.
		paletteChipRects.add(new int[] {px, 6, foldW, 10, -1});

		int chipX = px + foldW + 3;
		int chipY = 6;
		for (int i = 0; i < PALETTE_CATEGORIES.length; i++) {
			String label = PALETTE_CATEGORIES[i];
			int w = font.width(label) + 6;
			// overflow onto a second line inside the palette panel
			if (chipX + w > this.width - 2 && chipX > px) {
				chipX = px;
				chipY += 12;
			}
			boolean active = paletteCategory.equals(label);
			boolean hover = isInBounds(mouseX, mouseY, chipX, chipY, w, 10);
			g.fill(chipX, chipY, chipX + w, chipY + 10, active ? 0xD0AA3355 : hover ? 0xD0405070 : 0xB0202838);
			g.text(font, Component.literal(label), chipX + 3, chipY + 1, 0xFFFFFFFF, false);
			paletteChipRects.add(new int[] {chipX, chipY, w, 10, i});
			chipX += w + 3;
		}
		// The sprite grid starts 16 px below the last chip row. mouseClicked and mouseScrolled
		// read this value to map cells.
		paletteGridTop = chipY + 16;
		// Rows that fit below the chips, at least 1. Example: height 240 and grid top 34 give
		// (240-34-10)/22 = 8 rows, i.e. 32 cells from row paletteScroll on.
		int rows = Math.max(1, (this.height - paletteGridTop - 10) / PALETTE_CELL);
		String hovered = null;
		int hoveredCellX = 0, hoveredCellY = 0;
		for (int i = 0; i < rows * PALETTE_COLS; i++) {
			int idx = paletteScroll * PALETTE_COLS + i;
			if (idx >= paletteFiltered.size()) break;
			String name = paletteFiltered.get(idx);
			GuiSheet.Sprite s = this.sheet.sprite(name);
			int cx = px + (i % PALETTE_COLS) * PALETTE_CELL, cy = paletteGridTop + (i / PALETTE_COLS) * PALETTE_CELL;
			if (name.equals(armedSprite)) g.fill(cx - 1, cy - 1, cx + PALETTE_CELL - 3, cy + PALETTE_CELL - 3, 0x60FF4488);
			// Thumbnails are scaled down to fit 18 px and never enlarged. Example: a 36x24 sprite
			// gets min(0.5, 0.75) = 0.5.
			float scale = Math.min(1f, Math.min(18f / s.width(), 18f / s.height()));
			this.sheet.draw(g, name, 0, cx, cy, scale);
			// dot marks sprites that have variants (hover them for the fan)
			if (s.variantCount() > 1) g.fill(cx + PALETTE_CELL - 6, cy + PALETTE_CELL - 7, cx + PALETTE_CELL - 3, cy + PALETTE_CELL - 4, 0xFFFFCC66);
			// The hover area is one pixel larger than the thumbnail on the top and left and
			// matches the highlight box drawn for armed sprites.
			if (isInBounds(mouseX, mouseY, cx - 1, cy - 1, PALETTE_CELL - 2, PALETTE_CELL - 2)) {
				hovered = name;
				hoveredCellX = cx;
				hoveredCellY = cy;
			}
		}
		renderVariantFlyout(g, mouseX, mouseY, hovered, hoveredCellX, hoveredCellY);
	}

	/** Hovering a palette sprite with variants fans out the alternate poses so
	 * they can be picked as a brush. The panel is tracked per sprite so the
	 * cursor can travel into it without it vanishing mid-flight. */
	private void renderVariantFlyout(GuiGraphicsExtractor g, int mouseX, int mouseY, String hovered, int hoveredCellX, int hoveredCellY) {
		// The flyout's bounds from the previous frame, widened by 4 px on each side. While the
		// cursor is inside them the open flyout is kept, even though no palette cell is hovered
		// any more.
		boolean insideCurrent = flyoutSprite != null && flyoutBounds != null
				&& isInBounds(mouseX, mouseY, flyoutBounds[0] - 4, flyoutBounds[1] - 4, flyoutBounds[2] + 8, flyoutBounds[3] + 8);
		if (!insideCurrent) {
			if (hovered != null && this.sheet.sprite(hovered).variantCount() > 1) {
				flyoutSprite = hovered;
				flyoutAnchorX = hoveredCellX;
				flyoutAnchorY = hoveredCellY;
			} else {
				flyoutSprite = null;
			}
		}
		// The sprite-name tooltip is suppressed while the cursor is inside the flyout so it does
		// not cover the variant tooltips.
		if (hovered != null && !insideCurrent) g.setTooltipForNextFrame(Component.literal(hovered), mouseX, mouseY);

		flyoutRects.clear();
		flyoutBounds = null;
		if (flyoutSprite == null) return;

		GuiSheet.Sprite s = this.sheet.sprite(flyoutSprite);
		if (s == null || s.variantCount() <= 1) { flyoutSprite = null; return; }
		int count = s.variantCount();
		// At most 6 columns, with rows rounded up. Example: 8 variants give 6 columns and 2 rows,
		// a 138x50 panel.
		int cols = Math.min(count, 6);
		int flyRows = (count + cols - 1) / cols;
		int panelW = cols * PALETTE_CELL + 6, panelH = flyRows * PALETTE_CELL + 6;
		// The panel opens to the left of the hovered cell, is kept at least 2 px from the screen's
		// left edge, and is clamped so its bottom stays on screen.
		int fx = Math.max(2, flyoutAnchorX - panelW - 2);
		int fy = Math.max(2, Math.min(flyoutAnchorY - 4, this.height - panelH - 2));
		flyoutBounds = new int[] {fx, fy, panelW, panelH};
		g.fill(fx, fy, fx + panelW, fy + panelH, 0xF0181820);
		outline(g, fx, fy, panelW, panelH, 0xFF405070);
		float scale = Math.min(1f, Math.min(18f / s.width(), 18f / s.height()));
		for (int i = 0; i < count; i++) {
			int cx = fx + 4 + (i % cols) * PALETTE_CELL, cy = fy + 4 + (i / cols) * PALETTE_CELL;
			// The cell is highlighted as armed only if this sprite and this exact variant are the
			// active brush.
			boolean armed = flyoutSprite.equals(armedSprite) && armedVariant == i;
			boolean hover = isInBounds(mouseX, mouseY, cx - 1, cy - 1, PALETTE_CELL - 2, PALETTE_CELL - 2);
			if (armed || hover) g.fill(cx - 1, cy - 1, cx + PALETTE_CELL - 3, cy + PALETTE_CELL - 3, armed ? 0x60FF4488 : 0x40FFFFFF);
			this.sheet.draw(g, flyoutSprite, i, cx, cy, scale);
			flyoutRects.add(new int[] {cx - 1, cy - 1, PALETTE_CELL - 2, PALETTE_CELL - 2, i});
			// A variant tooltip is shown only when the sheet supplies a name for that index.
			if (hover && i < s.variantNames().size()) g.setTooltipForNextFrame(Component.literal(s.variantNames().get(i)), mouseX, mouseY);
		}
	}

	private void rebuildFilteredPalette() {
		paletteFiltered = new ArrayList<>();
		for (String name : paletteNames) {
			if (paletteCategory.equals("all") || categoryOf(name).equals(paletteCategory)) paletteFiltered.add(name);
		}
		// The scroll is reset because the old row offset may lie past the end of the new list.
		paletteScroll = 0;
	}

	/** Coarse categories by name prefix. */
	private static String categoryOf(String name) {
		// Matching is by prefix, and anything unmatched lands in "misc". A new category must be
		// added both here and to PALETTE_CATEGORIES to appear as a chip.
		if (name.startsWith("banner_")) return "banners";
		if (name.startsWith("panel_") || name.startsWith("note_") || name.startsWith("paper_") || name.equals("recipe_panel"))
			return "panels";
		if (name.startsWith("stamp_")) return "stamps";
		if (name.startsWith("sticker_")) return "stickers";
		if (name.startsWith("photo_")) return "photos";
		if (name.startsWith("doodle_")) return "doodles";
		return "misc";
	}

	private void renderToolbar(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		toolbarRects.clear();
		int x = 8, y = 6;
		for (int i = 0; i < TOOLBAR.length; i++) {
			String label = TOOLBAR[i];
			boolean active = false;
			if (label.equals("State")) {
				String s;
				switch (statePreview) {
					case 1: s = "State:hover"; break;
					case 2: s = "State:click"; break;
					default: s = "State:base"; break;
				}
				label = s;
				active = statePreview != 0;
			}
			int w = font.width(label) + 8;
			// A button wraps to a new 16 px row when it would reach the palette, unless it is
			// already first in its row.
			if (x + w > paletteX() - 8 && x > 8) { x = 8; y += 16; }
			boolean hover = isInBounds(mouseX, mouseY, x, y, w, 14);
			g.fill(x, y, x + w, y + 14, active ? 0xD0AA3355 : hover ? 0xD0405070 : 0xB0202838);
			g.text(font, Component.literal(label), x + 4, y + 3, 0xFFFFFFFF, false);
			toolbarRects.add(new int[] {x, y, w, 14, i});
			x += w + 4;
		}
		// Recorded for the next frame's outliner, z-button placement and outliner scroll test.
		toolbarBottom = y + 14;
	}

	private void renderOutliner(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		outlinerRects.clear();
		int y0 = toolbarBottom + 8;
		int y1 = this.height - 30; // above the status line
		// Below 30 px of height the outliner is not drawn at all and leaves no click rects.
		if (y1 - y0 < 30) return;
		if (outlinerCollapsed) {
			boolean hover = mouseX <= 10 && mouseY >= y0 && mouseY < y1;
			g.fill(0, y0, 10, y1, hover ? 0xD0202838 : 0xB0101018);
			g.text(font, Component.literal(">"), 2, (y0 + y1) / 2 - 4, 0xFFFFFFFF, false);
			// The collapsed strip is one rect with action -2, so clicking anywhere on it expands
			// the outliner.
			outlinerRects.add(new int[] {0, y0, 10, y1 - y0, -1, -2}); // action -2 = expand
			return;
		}
		int x0 = 4;
		g.fill(x0 - 4, y0, x0 + OUTLINER_W, y1, 0xB0101018);
		g.text(font, Component.literal("layers"), x0 + 2, y0 + 3, 0xFFFFCC66, false);
		// collapse nub
		int fx = x0 + OUTLINER_W - 14;
		boolean foldHover = isInBounds(mouseX, mouseY, fx, y0 + 2, 10, 10);
		g.fill(fx, y0 + 2, fx + 10, y0 + 12, foldHover ? 0xD0405070 : 0xB0202838);
		g.text(font, Component.literal("<"), fx + 2, y0 + 3, 0xFFFFFFFF, false);
		outlinerRects.add(new int[] {fx, y0 + 2, 10, 10, -1, -1});

		java.util.List<PageElement> els = elements();
		int rowsTop = y0 + 16;
		// Rows that fit under the header, at least 1.
		int visible = Math.max(1, (y1 - rowsTop - 2) / OUTLINER_ROW_H);
		// The scroll is clamped here on each render, between 0 and size minus visible. Example: 20
		// elements with 8 visible rows allow offsets 0..12. mouseScrolled only enforces the lower
		// bound.
		outlinerScroll = Math.max(0, Math.min(outlinerScroll, els.size() - visible));
		// rows list the front-most element first
		for (int r = 0; r < visible; r++) {
			// Rows run front to back: row r shows list index size-1-(scroll+r). Example: 10
			// elements, scroll 2, row 0 shows index 7.
			int listIndex = els.size() - 1 - (outlinerScroll + r);
			if (listIndex < 0) break;
			PageElement el = els.get(listIndex);
			int ry = rowsTop + r * OUTLINER_ROW_H;
			if (selectionSet.contains(listIndex)) g.fill(x0 - 2, ry, x0 + OUTLINER_W - 2, ry + OUTLINER_ROW_H, 0x60FF4488);
			// fixed affordances on the left, then the content sized to what is
			// left so nothing ever paints under the neighbouring buttons
			int bx = x0;
			// "^" is action 3 (moveElement +1, toward the front, which is higher in this list) and
			// "v" is action 4. The eye and L buttons pass their current flag as active to get the
			// highlighted fill.
			bx = outlinerButton(g, mouseX, mouseY, bx, ry, "^", listIndex, 3, false);
			bx = outlinerButton(g, mouseX, mouseY, bx, ry, "v", listIndex, 4, false);
			bx = outlinerButton(g, mouseX, mouseY, bx, ry, el.hidden ? "-" : "o", listIndex, 1, el.hidden);
			bx = outlinerButton(g, mouseX, mouseY, bx, ry, "L", listIndex, 2, el.locked);
			int color = el.hidden ? 0x60FFFFFF : (el.locked ? 0xA0AAAAAA : 0xFFFFFFFF);
			// The label is trimmed to fit between the last button and the panel's right edge.
			g.text(font, Component.literal(outlinerLabel(el, (x0 + OUTLINER_W - bx - 8))), bx + 2, ry + 2, color, false);
			// The row's select rect starts right after the buttons, so a button click and a row
			// click never overlap.
			outlinerRects.add(new int[] {bx, ry, (x0 + OUTLINER_W - bx - 2), OUTLINER_ROW_H, listIndex, 0});
		}
	}

	/** One clickable mini button at (x, ry); returns the x just after it. */
	private int outlinerButton(GuiGraphicsExtractor g, int mouseX, int mouseY, int x, int ry, String label, int index, int action, boolean active) {
		int w = 10;
		boolean hover = isInBounds(mouseX, mouseY, x, ry + 1, w, OUTLINER_ROW_H - 2);
		g.fill(x, ry + 1, x + w, ry + OUTLINER_ROW_H - 1, active ? 0xD0AA3355 : hover ? 0xD0405070 : 0x80202838);
		g.text(font, Component.literal(label), x + 2, ry + 2, 0xFFFFFFFF, false);
		outlinerRects.add(new int[] {x, ry + 1, w, OUTLINER_ROW_H - 2, index, action});
		return x + w + 1;
	}

	private String outlinerLabel(PageElement el, int maxW) {
		String s = switch (el.type) {
			case TEXT -> el.text.isEmpty() ? "text" : el.text.replace('\n', ' ');
			case LINK -> "link " + el.targetTab + "," + el.targetPage;
			// Image and item labels drop everything up to the last '/' or the first ':'. If the
			// character is missing, indexOf returns -1, substring(0) is used, and the whole string
			// stays.
			case IMAGE -> el.texture.isEmpty() ? "image" : el.texture.substring(el.texture.lastIndexOf('/') + 1);
			case SPRITE -> el.sprite.isEmpty() ? "sprite" : el.sprite;
			case ITEM -> el.itemId.isEmpty() ? "item" : el.itemId.substring(el.itemId.indexOf(':') + 1);
			case RECIPE -> el.result.isEmpty() ? "recipe" : "recipe " + el.result.substring(el.result.indexOf(':') + 1);
		};
		while (font.width(s) > maxW && s.length() > 1) s = s.substring(0, s.length() - 1);
		return s;
	}

	private void outlinerAction(int index, int action) {
		if (action == -2) { outlinerCollapsed = false; return; }
		if (action == -1) { outlinerCollapsed = true; return; }
		java.util.List<PageElement> els = elements();
		if (index < 0 || index >= els.size()) return;
		PageElement el = els.get(index);
		switch (action) {
			case 0 -> { // shift toggles membership like the canvas
				if (shiftDown) {
					if (selectionSet.contains(index)) {
						selectionSet.remove(index);
						// After removing the primary with shift, the most recently added remaining
						// index becomes primary, or -1 if the set is empty.
						selected = selectionSet.isEmpty() ? -1 : selectionSet.stream().reduce((a, b) -> b).orElse(-1);
					} else {
						selectionSet.add(index);
						selected = index;
					}
				} else selectOnly(index);
			}
			case 1 -> {
				pushUndo("visibility");
				boolean hide = !el.hidden;
				// If the clicked row is part of a multi-selection, every selected element gets the
				// clicked row's toggled value, so mixed states all end up the same.
				if (selectionSet.size() > 1 && selectionSet.contains(index)) {
					int n = 0;
					for (PageElement e : selectionElements()) { e.hidden = hide; n++; }
					flash((hide ? "hidden " : "visible ") + n);
				} else {
					el.hidden = hide;
					flash(hide ? "hidden (outliner eye restores it)" : "visible");
				}
			}
			case 2 -> {
				pushUndo("lock");
				boolean lock = !el.locked;
				if (selectionSet.size() > 1 && selectionSet.contains(index)) {
					int n = 0;
					for (PageElement e : selectionElements()) { e.locked = lock; n++; }
					flash((lock ? "locked " : "unlocked ") + n);
				} else {
					el.locked = lock;
					flash(lock ? "locked" : "unlocked");
				}
			}
			// Actions 3 and 4 move one step toward the front or back. Both share the "reorder"
			// undo kind, so rapid clicks coalesce.
			case 3 -> { pushUndo("reorder"); moveElement(index, 1); }
			case 4 -> { pushUndo("reorder"); moveElement(index, -1); }
		}
	}

	/** Move an element one step in z-order (dir +1 = up / towards front),
	 * remapping the selection through the swap. */
	private void moveElement(int index, int dir) {
		java.util.List<PageElement> els = elements();
		int target = index + dir;
		// Moves past either end of the list are ignored.
		if (index < 0 || index >= els.size() || target < 0 || target >= els.size()) return;
		PageElement el = els.remove(index);
		els.add(target, el);
		// remap every selected index through the swap
		java.util.List<Integer> remapped = new java.util.ArrayList<>();
		// The moved element and the one it was swapped with exchange indices in the selection.
		// Example: selection {2,5} and moving 5 to 6 gives {2,6}; had 6 been selected, it would
		// become 5.
		for (int i : selectionSet) remapped.add(i == index ? target : i == target ? index : i);
		selectionSet.clear();
		selectionSet.addAll(remapped);
		if (selected == index) selected = target;
		else if (selected == target) selected = index;
	}

	private void renderStatus(GuiGraphicsExtractor g) {
		StringBuilder sb = new StringBuilder();
		// Tab and page numbers are shown 1-based.
		sb.append("tab ").append(currentTab + 1).append('/').append(book.tabs.size());
		sb.append("  page ").append(currentPage + 1).append('/').append(tab().pages.size());
		PageElement el = selectedElement();
		if (selectionSet.size() > 1) {
			sb.append("  |  ").append(selectionSet.size()).append(" selected");
		} else if (el != null) {
			sb.append("  |  ").append(el.type.name().toLowerCase(Locale.ROOT));
			if (el.type == PageElement.Type.SPRITE) {
				sb.append(' ').append(el.sprite).append(" v").append(el.variant);
				// Scale is shown only when it differs from 1, and stretch only when it is set
				// (greater than 0).
				if (el.scale != 1f) sb.append(" x").append(el.scale);
				if (el.stretchW > 0) sb.append(' ').append(el.stretchW).append('x').append(el.stretchH);
			} else if (el.type == PageElement.Type.TEXT && el.scale != 1f) sb.append(" x").append(el.scale);
			sb.append(" (").append(el.x).append(',').append(el.y).append(')');
			if (el.linked && el.type != PageElement.Type.LINK) sb.append(" -> ").append(el.targetTab).append(',').append(el.targetPage);
		}
		if (System.currentTimeMillis() < statusUntil && !status.isEmpty()) sb.append("  |  ").append(status);
		// The line moves up while editing so the edit box does not cover it.
		int y = editing ? this.height - 36 : this.height - 14;
		g.text(font, Component.literal(sb.toString()), 8, y, 0xFFFFCC66, true);
	}

	private void renderHelp(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		String[] lines = {
				"click: select/place",
				"shift click / drag box: multi",
				"drag: move",
				"arrows: nudge / page",
				"del: remove",
				"v: duplicate",
				"c b: copy/paste transform",
				"ctrl c/v: copy/paste elements",
				"hold shift: grid + snap",
				"[ ]: variant",
				"- =: scale",
				"o p: width  k l: height",
				", . or arrow buttons: z order",
				"  shift: to back / front",
				"outliner: ^ v layer, o hide, L lock",
				"- + buttons: resize  1: true size",
				"F R buttons: flip/rotate",
				"enter: edit text/id",
				"id edit: tab/arrows suggest",
				"text edit: :code: emoji suggest",
				"; ': hover/click fx",
				"e: preview states, arrows pose",
				"j: jump link (tab,page)",
				"q: lock / unlock all",
				"u: text style (color etc)",
				"B I U S buttons on text",
				"ctrl z/y: undo/redo",
				"n: new page  x: del page",
				"drag ribbon: move, wheel: size",
				"drag page flap: move (all pages)",
				"drag corner: resize",
				"t: rename tab",
				"s: save  r: reload",
				"g: guides  f1: help",
		};
		int colW = 0;
		for (String line : lines) colW = Math.max(colW, font.width(line));
		colW += 14;
		// Lines are split into two columns with the first column getting the extra line. The 34
		// entries give 17 per column.
		int perCol = (lines.length + 1) / 2;
		int panelW = colW * 2 + 24;
		int panelH = perCol * 10 + 34;
		int x0 = (this.width - panelW) / 2, y0 = Math.max(4, (this.height - panelH) / 2);
		// Stored for mouseClicked, which closes help on clicks outside this panel or on the x
		// button.
		helpPanelRect = new int[] {x0, y0, panelW, panelH};
		g.fill(0, 0, this.width, this.height, 0x60000000);
		g.fill(x0, y0, x0 + panelW, y0 + panelH, 0xF0181820);
		outline(g, x0, y0, panelW, panelH, 0xFF405070);
		g.text(font, Component.literal("editor help"), x0 + 10, y0 + 8, 0xFFFFCC66, false);
		helpCloseRect = new int[] {x0 + panelW - 17, y0 + 5, 12, 12};
		boolean closeHover = isInBounds(mouseX, mouseY, helpCloseRect[0], helpCloseRect[1], helpCloseRect[2], helpCloseRect[3]);
		g.fill(helpCloseRect[0], helpCloseRect[1], helpCloseRect[0] + 12, helpCloseRect[1] + 12, closeHover ? 0xD0AA3355 : 0xB0202838);
		g.text(font, Component.literal("x"), helpCloseRect[0] + 4, helpCloseRect[1] + 2, 0xFFFFFFFF, false);
		for (int i = 0; i < lines.length; i++) {
			int col = i / perCol, row = i % perCol;
			g.text(font, Component.literal(lines[i]), x0 + 12 + col * colW, y0 + 24 + row * 10, 0xE0FFFFFF, false);
		}
	}

	private void renderGhost(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		// A sprite brush is previewed at the cursor only over the canvas side of the palette edge.
		// An armed toolbar type shows a text label instead.
		if (armedSprite != null && mouseX < paletteX() - 4) {
			this.sheet.draw(g, armedSprite, armedVariant, mouseX, mouseY, 1f);
		} else if (armedType != null) {
			g.text(font, Component.literal("+" + armedType.name().toLowerCase(Locale.ROOT)), mouseX + 6, mouseY - 4, 0xFFFF4488, true);
		}
	}

	private int paletteX() {
		// Content starts 4 px inside the panel. The panel background and the click boundary both
		// sit at paletteX() - 4.
		return paletteCollapsed ? this.width - PALETTE_FOLD_STRIP_W + 4 : this.width - PALETTE_W + 4;
	}

	private void outline(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
		// Four 1 px strips along the inside of the rectangle, so w and h are the outer size.
		g.fill(x, y, x + w, y + 1, color);
		g.fill(x, y + h - 1, x + w, y + h, color);
		g.fill(x, y, x + 1, y + h, color);
		g.fill(x + w - 1, y, x + w, y + h, color);
	}

	// ---------- mouse ----------

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mx = event.x(), my = event.y();
		// While help is open it is modal: every click is consumed, and a click on x or outside the
		// panel closes it. A null rect means help was not drawn yet, and the click simply closes
		// it.
		if (showHelp) {
			// clicks outside the panel or on its close button dismiss it
			if (helpPanelRect == null
					|| isInBounds(mx, my, helpCloseRect[0], helpCloseRect[1], helpCloseRect[2], helpCloseRect[3])
					|| !isInBounds(mx, my, helpPanelRect[0], helpPanelRect[1], helpPanelRect[2], helpPanelRect[3])) showHelp = false;
			return true;
		}
		// While editing, only suggestion rows and the edit box receive clicks. Clicking the canvas
		// does not commit or cancel the edit.
		if (editing) {
			for (int i = 0; i < suggestions.size(); i++) {
				int y = suggestionRowY(i);
				if (isInBounds(mx, my, 10, y, SUGGESTION_W, SUGGESTION_ROW_H)) {
					applySuggestion(i);
					return true;
				}
			}
			return editBox.mouseClicked(event, doubleClick);
		}
		// The order below is the hit priority: toolbar, outliner, variant flyout, selection
		// buttons, palette, tabs, placement, resize handles, ribbon, flaps, recipe cells,
		// elements, and finally the marquee.
		for (int[] r : toolbarRects) {
			if (isInBounds(mx, my, r[0], r[1], r[2], r[3])) { toolbarAction(r[4]); return true; }
		}
		for (int[] r : outlinerRects) {
			if (isInBounds(mx, my, r[0], r[1], r[2], r[3])) { outlinerAction(r[4], r[5]); return true; }
		}
		for (int[] r : flyoutRects) {
			if (isInBounds(mx, my, r[0], r[1], r[2], r[3])) {
				// A flyout cell arms that sprite with the chosen variant as the brush.
				armedSprite = flyoutSprite;
				armedVariant = r[4];
				armedType = null;
				return true;
			}
		}
		// Clicks in the flyout's padding are consumed so they do not reach the palette or canvas
		// underneath.
		if (flyoutBounds != null && isInBounds(mx, my, flyoutBounds[0], flyoutBounds[1], flyoutBounds[2], flyoutBounds[3])) return true;
		// These rects are from the last frame, and zButtonsVisible guarantees they were drawn for
		// the current single selection.
		if (zButtonsVisible && selected >= 0) {
			if (isInBounds(mx, my, zDownRect[0], zDownRect[1], zDownRect[2], zDownRect[3])) { pushUndo("reorder"); reorder(-1); return true; }
			if (isInBounds(mx, my, zUpRect[0], zUpRect[1], zUpRect[2], zUpRect[3])) { pushUndo("reorder"); reorder(1); return true; }
			if (isInBounds(mx, my, sizeDownRect[0], sizeDownRect[1], sizeDownRect[2], sizeDownRect[3])) { resizeStep(selectedElement(), -1); return true; }
			if (isInBounds(mx, my, sizeUpRect[0], sizeUpRect[1], sizeUpRect[2], sizeUpRect[3])) { resizeStep(selectedElement(), 1); return true; }
			if (isInBounds(mx, my, sizeResetRect[0], sizeResetRect[1], sizeResetRect[2], sizeResetRect[3])) { resetSize(selectedElement()); return true; }
			if (transformButtonsVisible) {
				PageElement el = selectedElement();
				if (el != null && isInBounds(mx, my, flipRect[0], flipRect[1], flipRect[2], flipRect[3])) {
					pushUndo("flip");
					el.flipX = !el.flipX;
					return true;
				}
				if (el != null && isInBounds(mx, my, rotRect[0], rotRect[1], rotRect[2], rotRect[3])) {
					pushUndo("rot");
					// Each click rotates by a further 90 degrees, wrapping 270 back to 0.
					el.rotation = (el.rotation + 90) % 360;
					flash("rotation " + el.rotation);
					return true;
				}
			}
			if (styleButtonsVisible) {
				PageElement el = selectedElement();
				for (int i = 0; i < 4; i++) {
					if (el != null && isInBounds(mx, my, styleRects[i][0], styleRects[i][1], styleRects[i][2], styleRects[i][3])) {
						// Each style has its own undo kind, so quick repeated toggles of one style
						// merge, while toggling a different style gets a separate entry.
						pushUndo("textstyle" + i);
						switch (i) {
							case 0 -> el.bold = !el.bold;
							case 1 -> el.italic = !el.italic;
							case 2 -> el.underline = !el.underline;
							case 3 -> el.strikethrough = !el.strikethrough;
						}
						return true;
					}
				}
			}
		}
		// Every click in the palette column is consumed, including empty areas.
		if (mx >= paletteX() - 4) {
			if (paletteCollapsed) { paletteCollapsed = false; return true; }
			for (int[] r : paletteChipRects) {
				if (isInBounds(mx, my, r[0], r[1], r[2], r[3])) {
					if (r[4] < 0) paletteCollapsed = true;
					else { paletteCategory = PALETTE_CATEGORIES[r[4]]; rebuildFilteredPalette(); }
					return true;
				}
			}
			// Maps the click to a grid cell. Example: mx = paletteX() + 50 gives column 2; idx
			// then adds the scrolled rows. Clicking the armed sprite again disarms it, and any
			// pick resets the variant to 0.
			int col = (int) ((mx - paletteX()) / PALETTE_CELL);
			int row = (int) ((my - paletteGridTop) / PALETTE_CELL);
			if (col >= 0 && col < PALETTE_COLS && row >= 0 && my >= paletteGridTop) {
				int idx = paletteScroll * PALETTE_COLS + row * PALETTE_COLS + col;
				if (idx < paletteFiltered.size()) {
					String name = paletteFiltered.get(idx);
					armedSprite = name.equals(armedSprite) ? null : name;
					armedVariant = 0;
					armedType = null;
				}
			}
			return true;
		}
		// Clicking a tab shows that tab's first page and drops the selection, since the indices
		// belonged to the old page.
		for (int i = 0; i < book.tabs.size(); i++) {
			int[] pos = tabPos(i);
			if (isInBounds(mx, my, pos[0], pos[1], pos[2], pos[3])) {
				currentTab = i;
				currentPage = 0;
				clearSelection();
				return true;
			}
		}
		// Converts to page-local coordinates, which is the space element x/y and the snap grid
		// use.
		int localX = (int) (mx - bookLeft), localY = (int) (my - bookTop);
		if (armedSprite != null) {
			// Every stamp gets its own undo entry, and the sprite stays armed for further stamps.
			pushUndoGesture();
			PageElement el = new PageElement();
			el.type = PageElement.Type.SPRITE;
			el.sprite = armedSprite;
			el.variant = armedVariant;
			el.x = snapX(localX);
			el.y = snapY(localY);
			elements().add(el);
			selectOnly(elements().size() - 1);
			return true;
		}
		if (armedType != null) {
			pushUndoGesture();
			PageElement el = new PageElement();
			el.type = armedType;
			el.x = snapX(localX);
			el.y = snapY(localY);
			// Starting content per type: text gets a default string and width 100, a panel gets a
			// default frame sprite stretched to 100x60, and an item starts as an apple. Recipes
			// and links keep PageElement's defaults.
			switch (armedType) {
				case TEXT -> {
					el.text = "New text";
					el.width = 100;
				}
				case SPRITE -> {
					el.sprite = "panel_pink_frame";
					el.stretchW = 100;
					el.stretchH = 60;
				}
				case ITEM -> el.itemId = "minecraft:apple";
				case RECIPE -> flash("empty recipe placed: click its slots to set items");
				default -> {}
			}
			elements().add(el);
			selectOnly(elements().size() - 1);
			armedType = null;
			return true;
		}

		PageElement sel = selectedElement();
		// Resize handles apply only to a single resizable selection with nothing armed. The hit
		// test is a square of 2*(HANDLE+1) px around each handle centre.
		if (armedSprite == null && armedType == null && sel != null && selectionSet.size() == 1 && resizable(sel)) {
			int[] b = com.lanvorio.decocraft.client.gui.PageRenderer.bounds(font, sheet, sel);
			int[][] corners = handleCorners(b);
			for (int i = 0; i < 4; i++) {
				if (Math.abs(mx - corners[i][0]) <= HANDLE + 1 && Math.abs(my - corners[i][1]) <= HANDLE + 1) {
					resizing = true;
					resizeCorner = i;
					// anchor the diagonally opposite corner of the unpadded bounds
					int[][] exact = {{b[0], b[1]}, {b[0] + b[2], b[1]}, {b[0], b[1] + b[3]}, {b[0] + b[2], b[1] + b[3]}};
					anchorX = exact[3 - i][0];
					anchorY = exact[3 - i][1];
					resizeStartCornerX = exact[i][0];
					resizeStartCornerY = exact[i][1];
					dragStartX = mx;
					dragStartY = my;
					return true;
				}
			}
		}

		// The ribbon's hit box is 10x80 scaled by ribbonScale, e.g. 15x120 at a scale of 1.5.
		if (isInBounds(mx, my, bookLeft + book.ribbonPos[0], bookTop + book.ribbonPos[1],
				Math.round(10 * book.ribbonScale), Math.round(80 * book.ribbonScale))) {
			draggingRibbon = true;
			dragStartX = mx;
			dragStartY = my;
			dragElemX = book.ribbonPos[0];
			dragElemY = book.ribbonPos[1];
			clearSelection();
			return true;
		}
		// A press on a flap only starts a drag. mouseReleased turns the page if the mouse never
		// moved.
		int[] prev = cornerPrevBounds();
		if (isInBounds(mx, my, prev[0], prev[1], prev[2], prev[3])) {
			beginCornerDrag(1, mx, my);
			return true;
		}
		int[] next = cornerNextBounds();
		if (isInBounds(mx, my, next[0], next[1], next[2], next[3])) {
			beginCornerDrag(2, mx, my);
			return true;
		}

		// clicking a slot of the selected recipe starts editing it
		PageElement recipeSel = selectedElement();
		if (recipeSel != null && recipeSel.type == PageElement.Type.RECIPE && selectionSet.size() == 1) {
			// The click is converted to coordinates relative to the recipe's origin. A result of 0
			// or more is a cell, with 9 meaning the result slot, as beginCellEdit expects.
			int cell = com.lanvorio.decocraft.client.gui.PageRenderer.recipeCellAt(
					(int) (mx - bookLeft - recipeSel.x), (int) (my - bookTop - recipeSel.y));
			if (cell >= 0) {
				beginCellEdit(recipeSel, cell);
				return true;
			}
		}

		java.util.List<PageElement> els = elements();
		// click-select: prefer the exact top element under the cursor; shift adds
		// to (or removes from) the selection instead of replacing it
		java.util.List<Integer> hits = new java.util.ArrayList<>();
		// Hits are collected front to back, skipping locked and hidden elements, so those elements
		// can only be reached through the outliner.
		for (int i = els.size() - 1; i >= 0; i--) {
			if (els.get(i).locked || els.get(i).hidden) continue;
			int[] b = com.lanvorio.decocraft.client.gui.PageRenderer.bounds(font, sheet, els.get(i));
			if (isInBounds(mx, my, bookLeft + b[0], bookTop + b[1], b[2], b[3])) hits.add(i);
		}
		if (!hits.isEmpty()) {
			int top = hits.get(0);
			// With shift held the top hit is toggled in or out of the selection, and no drag
			// starts.
			if (shiftDown) {
				if (selectionSet.contains(top)) {
					selectionSet.remove(top);
					selected = selectionSet.isEmpty() ? -1 : selectionSet.stream().reduce((a, b) -> b).orElse(-1);
				} else {
					selectionSet.add(top);
					selected = top;
				}
				return true;
			}
			if (selectionSet.size() > 1 && selectionSet.contains(top)) {
				// dragging a group: keep the whole selection
				selected = top;
			} else {
				// single select, cycling deeper for overlaps
				int pos = hits.indexOf(selected);
				selectOnly(hits.get(pos < 0 ? 0 : (pos + 1) % hits.size()));
			}
			dragging = true;
			dragStartX = mx;
			dragStartY = my;
			dragStarts.clear();
			// Start positions are recorded for every selected element, so a group drag moves them
			// all together.
			for (int i : selectionSet) if (i >= 0 && i < els.size()) dragStarts.put(i, new int[] {els.get(i).x, els.get(i).y});
			return true;
		}
		// empty canvas: start a marquee selection
		marqueeActive = true;
		marqueeStartX = mx;
		marqueeStartY = my;
		marqueeEndX = mx;
		marqueeEndY = my;
		return true;
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
		if (marqueeActive) {
			marqueeEndX = event.x();
			marqueeEndY = event.y();
			return true;
		}
		// snapshot once at the start of any drag/resize gesture
		if ((resizing || draggingRibbon || dragging || draggingCorner != 0) && !gesturePushed) {
			pushUndoGesture();
			gesturePushed = true;
		}
		if (draggingCorner != 0) {
			// dragging a flap rewrites either the live pose or the hover pose,
			// depending on which corner preview the editor is showing
			boolean hoverMode = statePreview == 1;
			int[] pos;
			if (hoverMode) {
				pos = draggingCorner == 1 ? book.cornerPrevHover : book.cornerNextHover;
			} else {
				pos = draggingCorner == 1 ? book.cornerPrevPos : book.cornerNextPos;
			}
			// New position = start position + total mouse delta, then snapped, which avoids
			// rounding drift over many events.
			int nx = snapX(cornerDragStart[0] + (int) Math.round(event.x() - dragStartX));
			int ny = snapY(cornerDragStart[1] + (int) Math.round(event.y() - dragStartY));
			// keep the authored hover relationship by translating it by the same delta
			if (!hoverMode && cornerDragHoverStart != null) {
				int[] hover = draggingCorner == 1 ? book.cornerPrevHover : book.cornerNextHover;
				hover[0] = cornerDragHoverStart[0] + (nx - cornerDragStart[0]);
				hover[1] = cornerDragHoverStart[1] + (ny - cornerDragStart[1]);
			}
			pos[0] = nx;
			pos[1] = ny;
			return true;
		}
		if (resizing) {
			PageElement el = selectedElement();
			if (el != null) {
				// The dragged corner follows the mouse from its recorded start and is snapped in
				// page space before applyResize works out the new size.
				int cornerX = snapX(resizeStartCornerX + (int) Math.round(event.x() - dragStartX));
				int cornerY = snapY(resizeStartCornerY + (int) Math.round(event.y() - dragStartY));
				applyResize(el, cornerX, cornerY);
			}
			return true;
		}
		if (draggingRibbon) {
			book.ribbonPos[0] = snapX(dragElemX + (int) Math.round(event.x() - dragStartX));
			book.ribbonPos[1] = snapY(dragElemY + (int) Math.round(event.y() - dragStartY));
			return true;
		}
		if (dragging && !dragStarts.isEmpty()) {
			// The shared delta comes from snapping the primary element. The primary lands on the
			// grid and the others keep their offsets to it. Example: base 0, start x=10, raw dx=5:
			// snapX(15)=16, so every element moves by 6.
			int[] primaryStart = dragStarts.get(selected);
			if (primaryStart != null) {
				int rawDx = (int) Math.round(event.x() - dragStartX);
				int rawDy = (int) Math.round(event.y() - dragStartY);
				int dx = snapX(primaryStart[0] + rawDx) - primaryStart[0];
				int dy = snapY(primaryStart[1] + rawDy) - primaryStart[1];
				java.util.List<PageElement> els = elements();
				for (java.util.Map.Entry<Integer, int[]> entry : dragStarts.entrySet()) {
					int i = entry.getKey();
					if (i >= 0 && i < els.size()) {
						els.get(i).x = entry.getValue()[0] + dx;
						els.get(i).y = entry.getValue()[1] + dy;
					}
				}
			}
			return true;
		}
		return super.mouseDragged(event, deltaX, deltaY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (marqueeActive) {
			marqueeActive = false;
			// a tiny drag is just a click on empty canvas
			double moved = Math.abs(marqueeEndX - marqueeStartX) + Math.abs(marqueeEndY - marqueeStartY);
			if (moved < 4) { clearSelection(); return true; }
			int x1 = (int) Math.min(marqueeStartX, marqueeEndX), y1 = (int) Math.min(marqueeStartY, marqueeEndY);
			int x2 = (int) Math.max(marqueeStartX, marqueeEndX), y2 = (int) Math.max(marqueeStartY, marqueeEndY);
			clearSelection();
			java.util.List<PageElement> els = elements();
			for (int i = 0; i < els.size(); i++) {
				if (els.get(i).locked || els.get(i).hidden) continue;
				int[] b = com.lanvorio.decocraft.client.gui.PageRenderer.bounds(font, sheet, els.get(i));
				int bx = bookLeft + b[0], by = bookTop + b[1];
				// An element is selected if its box overlaps the marquee at all (strict
				// inequalities). The highest matching index becomes primary.
				if (bx < x2 && bx + b[2] > x1 && by < y2 && by + b[3] > y1) {
					selectionSet.add(i);
					selected = i;
				}
			}
			return true;
		}
		if (draggingCorner != 0) {
			int which = draggingCorner;
			// Whether the flap moved is read from gesturePushed, which the first drag event sets.
			// Without movement the previous flap turns back a page and the next flap turns
			// forward.
			boolean moved = gesturePushed;
			draggingCorner = 0;
			gesturePushed = false;
			if (moved) flash(statePreview == 1 ? "flap hover pose moved" : "page corner moved (applies to all pages)");
			else if (which == 1 && currentPage > 0) { currentPage--; clearSelection(); }
			else if (which == 2 && currentPage < tab().pages.size() - 1) { currentPage++; clearSelection(); }
			return true;
		}
		// These resets run only for the remaining gestures; the marquee and flap branches returned
		// above after handling their own state.
		dragging = false;
		draggingRibbon = false;
		resizing = false;
		gesturePushed = false;
		return super.mouseReleased(event);
	}

	/** Resize the element so its dragged corner lands on (cornerX, cornerY);
	 * called continuously while dragging. */
	private void applyResize(PageElement el, int cornerX, int cornerY) {
		// Normalised rectangle between the anchor and the dragged corner. Example: anchor (50,40)
		// and corner (30,70) give x1=30, y1=40, w=20, h=30.
		int x1 = Math.min(anchorX, cornerX), y1 = Math.min(anchorY, cornerY);
		int w = Math.abs(cornerX - anchorX), h = Math.abs(cornerY - anchorY);
		switch (el.type) {
			case TEXT -> {
				// resize follows the dragged edge, not the larger side: a mostly
				// vertical drag scales the text instead of rewrapping it
				int dxAbs = Math.abs(cornerX - resizeStartCornerX);
				int dyAbs = Math.abs(cornerY - resizeStartCornerY);
				if (dyAbs > dxAbs) {
					int lines = Math.max(1, this.font.split(com.lanvorio.decocraft.client.gui.PageRenderer.styledText(el), el.width).size());
					el.scale = Math.max(0.25f, Math.min(4f, h / (float) (lines * 9)));
					int newH = Math.round(lines * 9 * el.scale);
					// When a top corner (0 or 1) is dragged the anchor is at the bottom, so y is
					// placed newH above it.
					boolean anchorIsBottom = resizeCorner == 0 || resizeCorner == 1;
					el.y = anchorIsBottom ? anchorY - newH : anchorY;
				} else {
					el.x = x1;
					// Width is stored in unscaled units. Example: w=150 at scale 1.5 gives width
					// 100, with a minimum of 20.
					el.width = Math.max(20, Math.round(w / el.scale));
				}
			}
			case LINK -> {
				el.x = x1;
				el.y = y1;
				el.linkW = Math.max(4, w);
				el.linkH = Math.max(4, h);
			}
			case IMAGE -> {
				// uniform scale from the dragged edge
				if (el.srcW > 0) rescaleTo(el, el.srcW, el.srcH, w, h, cornerX, cornerY);
			}
			case SPRITE -> {
				GuiSheet.Sprite s = this.sheet.sprite(el.sprite);
				if (s == null) return;
				// Sliceable sprites stretch freely to the rectangle with a minimum of 8 px. Other
				// sprites keep their aspect ratio through rescaleTo.
				if (s.sliceable()) {
					el.x = x1;
					el.y = y1;
					el.stretchW = Math.max(8, w);
					el.stretchH = Math.max(8, h);
				} else rescaleTo(el, s.width(), s.height(), w, h, cornerX, cornerY);
			}
			// Items scale from a natural size of 16x16.
			case ITEM -> rescaleTo(el, 16, 16, w, h, cornerX, cornerY);
			default -> {}
		}
	}

	/** Uniform scale for fixed-size elements; the dragged edge wins. */
	private void rescaleTo(PageElement el, int naturalW, int naturalH, int targetW, int targetH, int cornerX, int cornerY) {
		int dxAbs = Math.abs(cornerX - resizeStartCornerX), dyAbs = Math.abs(cornerY - resizeStartCornerY);
		// The axis the corner moved along most sets the ratio. Example: natural 32x16 dragged
		// mostly horizontally to w=48 gives 1.5, so newW=48 and newH=24. The result is clamped to
		// 0.25..4.
		float ratio = dxAbs >= dyAbs ? targetW / (float) naturalW : targetH / (float) naturalH;
		el.scale = Math.max(0.25f, Math.min(4f, ratio));
		int newW = Math.round(naturalW * el.scale), newH = Math.round(naturalH * el.scale);
		// Dragging a left corner (0 or 2) anchors the right edge, so x is placed newW left of the
		// anchor. Dragging a right corner keeps x at the anchor.
		boolean anchorIsRight = resizeCorner == 0 || resizeCorner == 2;
		boolean anchorIsBottom = resizeCorner == 0 || resizeCorner == 1;
		el.x = anchorIsRight ? anchorX - newW : anchorX;
		el.y = anchorIsBottom ? anchorY - newH : anchorY;
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		if (isInBounds(mouseX, mouseY, bookLeft + book.ribbonPos[0], bookTop + book.ribbonPos[1],
				Math.round(10 * book.ribbonScale), Math.round(80 * book.ribbonScale))) {
			pushUndo("ribbonscale");
			// Only the sign of the wheel amount counts: each notch changes the scale by 0.125
			// within 0.5..2.5. Consecutive notches merge into one undo entry.
			book.ribbonScale = Math.max(0.5f, Math.min(2.5f, book.ribbonScale + 0.125f * (float) Math.signum(verticalAmount)));
			flash("ribbon scale x" + book.ribbonScale);
			return true;
		}
		if (!outlinerCollapsed && mouseX < OUTLINER_W + 4 && mouseY >= toolbarBottom + 8 && mouseY < this.height - 30) {
			// Scrolling the wheel up lowers the offset, toward the front-most rows. The upper
			// limit is applied when the outliner renders.
			outlinerScroll = Math.max(0, outlinerScroll - (int) Math.signum(verticalAmount));
			return true;
		}
		if (mouseX >= paletteX() - 4) {
			if (paletteCollapsed) return true;
			// The palette scroll is clamped here, to 0..(total rows - visible rows). Example: 50
			// sprites make 13 rows; with 8 visible the offset runs 0..5.
			int visibleRows = Math.max(1, (this.height - paletteGridTop - 10) / PALETTE_CELL);
			int totalRows = (paletteFiltered.size() + PALETTE_COLS - 1) / PALETTE_COLS;
			int maxScroll = Math.max(0, totalRows - visibleRows);
			paletteScroll = Math.max(0, Math.min(maxScroll, paletteScroll - (int) Math.signum(verticalAmount)));
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	private void toolbarAction(int id) {
		switch (TOOLBAR[id]) {
			case "+Text" -> arm(PageElement.Type.TEXT);
			case "+Item" -> arm(PageElement.Type.ITEM);
			case "+Recipe" -> arm(PageElement.Type.RECIPE);
			case "+Link" -> arm(PageElement.Type.LINK);
			case "+Panel" -> arm(PageElement.Type.SPRITE);
			case "+Img" -> beginImagePick();
			case "+Page" -> addPage();
			case "-Page" -> deletePage();
			case "State" -> cycleStatePreview();
			case "Save" -> save();
			case "Reload" -> reload();
			case "Help" -> toggleHelp();
		}
	}

	private void arm(PageElement.Type type) {
		armedType = type;
		armedSprite = null;
	}

	private void beginCornerDrag(int which, double mx, double my) {
		draggingCorner = which;
		dragStartX = mx;
		dragStartY = my;
		boolean hoverMode = statePreview == 1;
		int[] main;
		if (hoverMode) {
			// In hover preview the hover pose is dragged by itself. In base preview the hover pose
			// is also remembered so mouseDragged can move it along.
			main = which == 1 ? book.cornerPrevHover : book.cornerNextHover;
			cornerDragHoverStart = null;
		} else {
			main = which == 1 ? book.cornerPrevPos : book.cornerNextPos;
			cornerDragHoverStart = (which == 1 ? book.cornerPrevHover : book.cornerNextHover).clone();
		}
		// Cloned because mouseDragged writes into the live arrays while still needing the
		// untouched start values.
		cornerDragStart = main.clone();
	}

	/** Lock/unlock acts on the selection when something is selected; with an
	 * empty selection it unlocks everything on the current page. */
	private void toggleLock(PageElement el) {
		if (!selectionSet.isEmpty()) {
			pushUndoGesture();
			// Locks all selected elements if any of them is unlocked, otherwise unlocks them all.
			// Locking also clears the selection, since locked elements cannot be clicked.
			boolean lock = false;
			for (PageElement e : selectionElements()) if (!e.locked) { lock = true; break; }
			int n = 0;
			for (PageElement e : selectionElements()) { e.locked = lock; n++; }
			if (lock) {
				clearSelection();
				flash("locked " + n + " (q with nothing selected unlocks all)");
			} else flash("unlocked " + n);
			return;
		}
		// With nothing selected, Q unlocks every element on the page; no undo entry is made when
		// nothing is locked.
		int count = 0;
		for (PageElement e : elements()) if (e.locked) count++;
		if (count == 0) { flash("nothing locked on this page"); return; }
		pushUndoGesture();
		for (PageElement e : elements()) e.locked = false;
		flash("unlocked " + count);
	}

	/** Cycle which state's overrides the editor shows AND targets: base, hover,
	 * click. Render and pose dragging both follow this. */
	private void cycleStatePreview() {
		// Steps through base, hover, click and back to base.
		statePreview = (statePreview + 1) % 3;
		String s = switch (statePreview) {
			case 1 -> "hover states (drags/arrows pose hover)";
			case 2 -> "click states";
			default -> "base";
		};
		flash("editing " + s);
	}

	private void toggleHelp() {
		showHelp = !showHelp;
	}

	@Override
	protected boolean showTooltips() {
		return true;
	}

	private void save() {
		try {
			java.nio.file.Path target = PageDocument.saveTarget();
			// Any failure while writing is shown in the status line and logged; the book in memory
			// stays as it was.
			book.saveToFile(target);
			PageDocument.invalidateShipped();
			flash("saved to " + target.getFileName());
			Decocraft.LOGGER.info("Guidebook saved to {}", target);
		} catch (Exception e) {
			flash("save FAILED: " + e.getMessage());
			Decocraft.LOGGER.error("Guidebook save failed", e);
		}
	}

	private void reload() {
		// The atlas and the book are both read again. Because loadBook prefers the source file,
		// edits made on disk appear.
		GuiSheet.invalidate(book.atlas);
		PageDocument.invalidateShipped();
		book = loadBook();
		sheet = GuiSheet.get(book.atlas);
		paletteNames = new ArrayList<>(sheet.sprites().keySet());
		rebuildFilteredPalette();
		clampView();
		clearSelection();
		// Undo and redo are cleared because their snapshots belong to the book that was just
		// replaced.
		undoStack.clear();
		redoStack.clear();
		flash("reloaded");
	}

	private void flash(String message) {
		status = message;
		// The status text stays on the status line for 4 seconds.
		statusUntil = System.currentTimeMillis() + 4000;
	}

	// ---------- inline editing ----------

	private void beginEdit() {
		PageElement el = selectedElement();
		if (el == null) return;
		// Each type edits its main field. Links show their target as "tab,page". stateEditTarget
		// stays null, so commitEdit writes back to this field.
		String text = switch (el.type) {
			case TEXT -> el.text;
			case LINK -> el.targetTab + "," + el.targetPage;
			case IMAGE -> el.texture;
			case SPRITE -> el.sprite;
			case ITEM -> el.itemId;
			case RECIPE -> el.result;
		};
		editBox.setValue(text);
		editing = true;
		updateSuggestions();
	}

	/** What an in-progress edit box writes back to: null = the selected element's
	 * main value (beginEdit), else a target key set by the begin*Edit methods
	 * ("hover" | "click" | "jump" | "style" | "image" | "cell:N"). */
	private String stateEditTarget = null;

	private void beginStateEdit(String which) {
		PageElement el = selectedElement();
		if (el == null) {
			flash("select an element first");
			return;
		}
		// Any value other than "hover" edits the click override.
		PageElement.StateOverride existing = "hover".equals(which) ? el.hover : el.click;
		editBox.setValue(stateSpec(existing));
		stateEditTarget = which;
		editing = true;
		flash(which + " fx: sprite=name variant=N scale=F color=#RRGGBB (empty clears)");
	}

	private static String stateSpec(PageElement.StateOverride s) {
		// Fields at their unset value are left out: variant below 0, scale at 0 or less, no
		// colour, and zero offsets. Example output: "scale=1.5 dx=3".
		if (s == null) return "";
		StringBuilder sb = new StringBuilder();
		if (s.sprite != null) sb.append("sprite=").append(s.sprite).append(' ');
		if (s.variant >= 0) sb.append("variant=").append(s.variant).append(' ');
		if (s.scale > 0) sb.append("scale=").append(s.scale).append(' ');
		if (s.hasColor) sb.append(String.format("color=#%06X ", s.color & 0xFFFFFF));
		if (s.dx != 0) sb.append("dx=").append(s.dx).append(' ');
		if (s.dy != 0) sb.append("dy=").append(s.dy).append(' ');
		return sb.toString().trim();
	}

	private static PageElement.StateOverride parseStateSpec(String spec) {
		if (spec.trim().isEmpty()) return null;
		PageElement.StateOverride s = new PageElement.StateOverride();
		// Tokens are whitespace-separated key=value pairs. Tokens without '=', unknown keys and
		// unparsable numbers are skipped. Example: "scale=1.5 dx=abc dy=2" sets scale 1.5 and dy
		// 2.
		for (String part : spec.trim().split("\\s+")) {
			String[] kv = part.split("=", 2);
			if (kv.length != 2) continue;
			try {
				switch (kv[0]) {
					case "sprite" -> s.sprite = kv[1];
					case "variant" -> s.variant = Integer.parseInt(kv[1]);
					case "scale" -> s.scale = Float.parseFloat(kv[1]);
					case "color" -> {
						s.color = PageElement.parseColor(kv[1]);
						s.hasColor = true;
					}
					case "dx" -> s.dx = Integer.parseInt(kv[1]);
					case "dy" -> s.dy = Integer.parseInt(kv[1]);
				}
			} catch (NumberFormatException ignored) {
			}
		}
		// An override with nothing set comes back as null, so an empty or all-invalid spec removes
		// the state.
		return s.isEmpty() ? null : s;
	}

	private void beginJumpEdit() {
		PageElement el = selectedElement();
		if (el == null) {
			flash("select an element first");
			return;
		}
		if (el.type == PageElement.Type.LINK) {
			beginEdit(); // a link IS the jump: edit its target directly
			return;
		}
		// Pre-filled with the current target only when the element is already linked; committing
		// an empty value removes the link.
		editBox.setValue(el.linked ? el.targetTab + "," + el.targetPage : "");
		stateEditTarget = "jump";
		editing = true;
		flash("jump target: tab,page (empty clears)");
	}

	private void beginStyleEdit() {
		PageElement el = selectedElement();
		if (el == null) {
			flash("select an element first");
			return;
		}
		StringBuilder sb = new StringBuilder();
		if (el.type == PageElement.Type.TEXT) {
			// Text offers color, width and scale. Sprites and images offer rot, flip and scale.
			// commitEdit accepts all five keys for any element type.
			sb.append(String.format("color=#%06X width=%d", el.color & 0xFFFFFF, el.width));
			if (el.scale != 1f) sb.append(" scale=").append(el.scale);
			flash("text style: color=#RRGGBB width=N scale=F");
		} else if (el.type == PageElement.Type.SPRITE || el.type == PageElement.Type.IMAGE) {
			sb.append("rot=").append(el.rotation).append(" flip=").append(el.flipX);
			if (el.scale != 1f) sb.append(" scale=").append(el.scale);
			flash("transform: rot=degrees flip=true/false scale=F");
		} else {
			flash("no style options for this element");
			return;
		}
		editBox.setValue(sb.toString());
		stateEditTarget = "style";
		editing = true;
	}

	private void beginCellEdit(PageElement el, int cell) {
		// Cells 0-8 are grid slots and 9 is the result. The status line counts slots from 1.
		editBox.setValue(cell == 9 ? el.result : el.grid[cell]);
		stateEditTarget = "cell:" + cell;
		editing = true;
		updateSuggestions();
		flash((cell == 9 ? "result" : "slot " + (cell + 1)) + " item id (empty clears)");
	}

	/** Toolbar "+Img": an id box with suggestions over guidebook/images/. */
	private void beginImagePick() {
		armedSprite = null;
		armedType = null;
		editBox.setValue("");
		stateEditTarget = "image";
		editing = true;
		updateSuggestions();
		flash("pick an image (drop PNGs into assets/decocraft/guidebook/images)");
	}

	/** Every .png under guidebook/images/ in the loaded resources, plus the dev
	 * source folder so PNGs added while running appear without a restart. */
	private List<String> listGuidebookImages() {
		// A TreeSet removes duplicates between resources and the source folder and keeps the list
		// sorted.
		TreeSet<String> out = new TreeSet<>();
		net.minecraft.server.packs.resources.ResourceManager rm = Minecraft.getInstance().getResourceManager();
		for (Identifier id : rm.listResources("guidebook/images", p -> p.getPath().endsWith(".png")).keySet()) {
			out.add(id.toString());
		}
		java.nio.file.Path devDir = PageDocument.saveTarget().getParent().resolve("images");
		if (java.nio.file.Files.isDirectory(devDir)) {
			try (java.util.stream.Stream<java.nio.file.Path> stream = java.nio.file.Files.list(devDir)) {
				// Files in the source folder become ids in the decocraft namespace under
				// guidebook/images/. Errors while listing the folder are ignored.
				stream.filter(p -> p.getFileName().toString().endsWith(".png"))
						.forEach(p -> out.add("decocraft:guidebook/images/" + p.getFileName()));
			} catch (Exception ignored) {
			}
		}
		return new ArrayList<>(out);
	}

	/** Place a picked image, size-capped to fit the canvas. Shipped resources
	 * are read for their size off the PNG header; dev-folder PNGs get
	 * registered as textures first so they render mid-edit too. */
	private void placeImage(String idString) {
		Identifier id;
		try {
			// Invalid ids are reported in the status line and nothing is placed.
			id = Identifier.parse(idString.trim());
		} catch (Exception e) {
			flash("not a valid id: " + idString);
			return;
		}
		// The packaged resource is tried first. If it is missing, the PNG is loaded from the
		// source folder and registered as a texture.
		int[] size = resourcePngSize(id);
		if (size == null) size = devLoadPng(id);
		if (size == null) {
			flash("image not found: " + id);
			return;
		}
		pushUndoGesture();
		PageElement el = new PageElement();
		el.type = PageElement.Type.IMAGE;
		el.texture = id.toString();
		el.srcW = size[0];
		el.srcH = size[1];
		el.texW = size[0];
		el.texH = size[1];
		// cap to the page's content width so placed images never hang off the
		// canvas; natural size is the ceiling, never upscaled
		float maxW = book.leftPageArea[2] - 8;
		if (size[0] > maxW) el.scale = maxW / size[0];
		// Placed near the top-left of the left page's content area, always on the left page.
		el.x = book.leftPageArea[0] + 4;
		el.y = book.leftPageArea[1] + 8;
		elements().add(el);
		selectOnly(elements().size() - 1);
		flash(size[0] + "x" + size[1] + (el.scale != 1f ? " fitted to page" : ""));
	}

	/** Dimensions straight off the PNG header (bytes 16-23), no decode. */
	private static int[] resourcePngSize(Identifier id) {
		try (java.io.InputStream in = Minecraft.getInstance().getResourceManager().open(id)) {
			// Only the first 24 bytes are read; any read or parse error gives null so the caller
			// can try the source folder.
			return pngHeaderSize(in.readNBytes(24));
		} catch (Exception e) {
			return null;
		}
	}

	/** Registers a dev-folder PNG as a dynamic texture so it draws right away;
	 * returns its dimensions, or null if the file isn't there or can't be read. */
	private int[] devLoadPng(Identifier id) {
		String prefix = "guidebook/images/";
		// Only ids under guidebook/images/ map to a file in the source images folder.
		if (!id.getPath().startsWith(prefix)) return null;
		java.nio.file.Path file = PageDocument.saveTarget().getParent()
				.resolve("images").resolve(id.getPath().substring(prefix.length()));
		if (!java.nio.file.Files.isRegularFile(file)) return null;
		try (java.io.InputStream in = java.nio.file.Files.newInputStream(file)) {
			com.mojang.blaze3d.platform.NativeImage image = com.mojang.blaze3d.platform.NativeImage.read(in);
			// The texture is registered under the same id that the element stores, so the renderer
			// can draw it straight away.
			Minecraft.getInstance().getTextureManager().register(id,
					new net.minecraft.client.renderer.texture.DynamicTexture(id::toString, image));
			return new int[] {image.getWidth(), image.getHeight()};
		} catch (Exception e) {
			Decocraft.LOGGER.error("Failed to load guidebook image {}", file, e);
			return null;
		}
	}

	private static int[] pngHeaderSize(byte[] header) {
		if (header == null || header.length < 24) return null;
		// Width and height are big-endian 32-bit integers at offsets 16 and 20, as in the PNG IHDR
		// chunk.
		int w = ((header[16] & 0xFF) << 24) | ((header[17] & 0xFF) << 16) | ((header[18] & 0xFF) << 8) | (header[19] & 0xFF);
		int h = ((header[20] & 0xFF) << 24) | ((header[21] & 0xFF) << 16) | ((header[22] & 0xFF) << 8) | (header[23] & 0xFF);
		// Sizes that are zero, negative or above the limit return null, which placeImage reports
		// as not found.
		return (w > 0 && h > 0 && w <= 16384 && h <= 16384) ? new int[] {w, h} : null;
	}

	/** Item id suggestions apply while editing a recipe grid cell or the main
	 * value of a selected ITEM/RECIPE element. */
	private boolean itemEditActive() {
		if (!editing || renamingTab) return false;
		// Of the targets set by the begin*Edit methods, only recipe cell edits get item
		// suggestions.
		if (stateEditTarget != null) return stateEditTarget.startsWith("cell:");
		PageElement el = selectedElement();
		return el != null && (el.type == PageElement.Type.ITEM || el.type == PageElement.Type.RECIPE);
	}

	private void updateSuggestions() {
		clearSuggestions();
		// Suggestion modes, in priority order: image ids, emoji codes for text, then item ids. For
		// images an empty query lists the first MAX_SUGGESTIONS ids.
		if (editing && "image".equals(stateEditTarget)) {
			String q = editBox.getValue().trim().toLowerCase(Locale.ROOT);
			for (String id : listGuidebookImages()) {
				if (suggestions.size() >= MAX_SUGGESTIONS) break;
				if (q.isEmpty() || id.contains(q)) addSuggestion(id);
			}
			return;
		}
		if (textEditActive()) {
			suggestEmojiCodes();
			return;
		}
		if (!itemEditActive()) return;
		String query = editBox.getValue().trim().toLowerCase(Locale.ROOT);
		// Item suggestions need at least one typed character.
		if (query.isEmpty()) return;
		if (allItemIds == null) {
			allItemIds = new ArrayList<>();
			for (Identifier id : BuiltInRegistries.ITEM.keySet()) allItemIds.add(id.toString());
			Collections.sort(allItemIds);
		}
		java.util.List<String> containsMatches = new ArrayList<>();
		for (String id : allItemIds) {
			if (suggestions.size() >= MAX_SUGGESTIONS) break;
			// A match is a prefix of the full id or of the part after the colon. Example: "apple"
			// matches minecraft:apple directly, while minecraft:golden_apple only contains it and
			// is listed after the prefix matches.
			if (id.startsWith(query) || id.substring(id.indexOf(':') + 1).startsWith(query)) {
				addSuggestion(id);
			} else if (containsMatches.size() < MAX_SUGGESTIONS && id.contains(query)) {
				containsMatches.add(id);
			}
		}
		// prefix matches first, substring matches fill the remaining rows
		for (String id : containsMatches) {
			if (suggestions.size() >= MAX_SUGGESTIONS) break;
			addSuggestion(id);
		}
	}

	private void clearSuggestions() {
		suggestions.clear();
		suggestionValues.clear();
		suggestionCursors.clear();
		suggestionIndex = 0;
	}

	private void addSuggestion(String display) {
		suggestions.add(display);
		// Plain suggestions replace the whole value and leave the cursor where setValue puts it
		// (-1).
		suggestionValues.add(display);
		suggestionCursors.add(-1);
	}

	private void applySuggestion(int index) {
		if (index < 0 || index >= suggestions.size()) return;
		// After applying, suggestions are rebuilt from the new value, e.g. narrowed to the chosen
		// id.
		editBox.setValue(suggestionValues.get(index));
		int cursor = suggestionCursors.get(index);
		if (cursor >= 0) {
			editBox.setCursorPosition(cursor);
			editBox.setHighlightPos(cursor);
		}
		updateSuggestions();
	}

	/** :code: emoji suggestions in text edits, from EmojiTypeCompat.
	 * Replacements splice into the current text at the typed colon, so
	 * completion lands inside whatever sentence is being edited. */
	private boolean textEditActive() {
		if (!editing || renamingTab || stateEditTarget != null) return false;
		PageElement el = selectedElement();
		return el != null && el.type == PageElement.Type.TEXT;
	}

	private void suggestEmojiCodes() {
		java.util.List<String[]> codes = com.lanvorio.decocraft.client.gui.EmojiTypeCompat.codes();
		if (codes.isEmpty()) return;
		String value = editBox.getValue();
		// The cursor is capped at the value length before scanning backward from it.
		int cursor = Math.min(editBox.getCursorPosition(), value.length());
		// the colon that opens the code being typed, found backwards; code
		// characters are limited so an ordinary colon in prose ("Hello: ") dies
		// fast instead of scanning the whole string
		int colon = -1;
		for (int i = cursor - 1; i >= 0; i--) {
			char c = value.charAt(i);
			if (c == ':') {
				colon = i;
				break;
			}
			// Any character that cannot be part of a code stops the search, so no suggestions
			// appear.
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '+' || c == '-'))
				return;
		}
		if (colon < 0) return;
		// The partial code includes the opening colon and is lowercased. Example: "Hi :sm" with
		// the cursor at 6 finds the colon at 3 and matches codes starting with ":sm".
		String partial = value.substring(colon, cursor).toLowerCase(Locale.ROOT);
		for (String[] pair : codes) {
			if (suggestions.size() >= MAX_SUGGESTIONS) break;
			if (pair[0].startsWith(partial)) {
				suggestions.add(pair[0] + "  " + pair[1]); // show the emoji beside the code
				// Only the typed span is replaced by the emoji, keeping the text around it, and
				// the cursor goes right after the inserted emoji.
				suggestionValues.add(value.substring(0, colon) + pair[1] + value.substring(cursor));
				suggestionCursors.add(colon + pair[1].length());
			}
		}
	}

	private int suggestionRowY(int index) {
		// Rows stack upward and end 24 px above the bottom, with the last row nearest the box.
		// Example: height 240 and 3 rows put row 0 at 186.
		return this.height - 24 - (suggestions.size() - index) * SUGGESTION_ROW_H;
	}

	// ---------- tab titles ----------

	private void beginTabRename() {
		// Tab renames need no element. commitEdit checks renamingTab before anything else.
		selected = -1;
		editBox.setValue(tab().title);
		editing = true;
		renamingTab = true;
	}

	private boolean renamingTab = false;

	private void commitEdit() {
		// Every commit records an undo entry, even when the value did not change.
		pushUndoGesture();
		String value = editBox.getValue();
		if (renamingTab) {
			tab().title = value;
			renamingTab = false;
			editing = false;
			return;
		}
		if ("image".equals(stateEditTarget)) {
			String chosen = value.trim();
			stateEditTarget = null;
			editing = false;
			if (!chosen.isEmpty()) placeImage(chosen);
			return;
		}
		if (stateEditTarget != null) {
			PageElement el = selectedElement();
			// a recipe grid cell edit writes into the selected recipe
			if (el != null && stateEditTarget.startsWith("cell:")) {
				// The number after "cell:" picks the slot: 9 is the result and 0-8 are grid
				// entries.
				int cell = Integer.parseInt(stateEditTarget.substring(5));
				if (cell == 9) el.result = value.trim();
				else el.grid[cell] = value.trim();
				stateEditTarget = null;
				editing = false;
				return;
			}
			if (el != null) switch (stateEditTarget) {
				case "hover" -> el.hover = parseStateSpec(value);
				case "click" -> el.click = parseStateSpec(value);
				case "style" -> {
					// Same key=value token format as parseStateSpec. width has a minimum of 20,
					// scale is clamped to 0.25..4, and rot is wrapped with floorMod, so -90
					// becomes 270. flip is false unless the value is "true".
					for (String part : value.trim().split("\\s+")) {
						String[] kv = part.split("=", 2);
						if (kv.length != 2) continue;
						try {
							switch (kv[0]) {
								case "color" -> el.color = PageElement.parseColor(kv[1]);
								case "width" -> el.width = Math.max(20, Integer.parseInt(kv[1]));
								case "scale" -> el.scale = Math.max(0.25f, Math.min(4f, Float.parseFloat(kv[1])));
								case "rot" -> el.rotation = Math.floorMod(Integer.parseInt(kv[1]), 360);
								case "flip" -> el.flipX = Boolean.parseBoolean(kv[1]);
							}
						} catch (NumberFormatException ignored) {
						}
					}
				}
				case "jump" -> {
					if (value.trim().isEmpty()) {
						el.linked = false;
					} else {
						// "2,3" sets tab 2, page 3, and "2" alone means page 0. Bad numbers leave
						// the link unchanged and flash an error.
						String[] parts = value.split(",");
						try {
							el.targetTab = Integer.parseInt(parts[0].trim());
							el.targetPage = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
							el.linked = true;
						} catch (NumberFormatException e) {
							flash("jump target must be tab,page");
						}
					}
				}
			}
			stateEditTarget = null;
			editing = false;
			return;
		}
		PageElement el = selectedElement();
		if (el != null) {
			switch (el.type) {
				case TEXT -> el.text = value;
				case LINK -> {
					// Unlike a jump target, the page here is changed only when a second number is
					// given.
					String[] parts = value.split(",");
					try {
						el.targetTab = Integer.parseInt(parts[0].trim());
						if (parts.length > 1) el.targetPage = Integer.parseInt(parts[1].trim());
					} catch (NumberFormatException e) {
						flash("link target must be tab,page");
					}
				}
				case IMAGE -> el.texture = value;
				case SPRITE -> el.sprite = value;
				case ITEM -> el.itemId = value;
				case RECIPE -> el.result = value;
			}
		}
		editing = false;
	}

	// ---------- keyboard ----------

	@Override
	public boolean charTyped(CharacterEvent event) {
		if (editing) {
			// Typed characters go to the edit box, and the suggestions are rebuilt so they follow
			// every keystroke.
			editBox.charTyped(event);
			updateSuggestions();
			return true;
		}
		return super.charTyped(event);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		int key = event.key();
		// Modifiers are tracked before any early return, so shift and ctrl stay correct even while
		// editing or with help open.
		if (key == GLFW.GLFW_KEY_LEFT_SHIFT || key == GLFW.GLFW_KEY_RIGHT_SHIFT) shiftDown = true;
		if (key == GLFW.GLFW_KEY_LEFT_CONTROL || key == GLFW.GLFW_KEY_RIGHT_CONTROL) ctrlDown = true;
		if (showHelp && (key == GLFW.GLFW_KEY_F1 || event.isEscape())) { showHelp = false; return true; }
		if (editing) {
			// Enter commits and Escape cancels without writing back. Both leave every edit mode
			// and clear the suggestions.
			if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
				commitEdit();
				clearSuggestions();
				return true;
			}
			if (event.isEscape()) {
				editing = false;
				renamingTab = false;
				stateEditTarget = null;
				clearSuggestions();
				return true;
			}
			// Tab, Up and Down move through suggestions only when there are some. Otherwise every
			// key goes to the edit box, so arrows move its cursor.
			if (!suggestions.isEmpty()) {
				if (key == GLFW.GLFW_KEY_TAB) {
					applySuggestion(suggestionIndex);
					return true;
				}
				if (key == GLFW.GLFW_KEY_DOWN) {
					suggestionIndex = (suggestionIndex + 1) % suggestions.size();
					return true;
				}
				if (key == GLFW.GLFW_KEY_UP) {
					suggestionIndex = (suggestionIndex - 1 + suggestions.size()) % suggestions.size();
					return true;
				}
			}
			editBox.keyPressed(event);
			updateSuggestions();
			return true;
		}
		// Escape undoes one layer at a time: first disarm, then clear the selection, then close
		// the screen.
		if (event.isEscape()) {
			if (armedSprite != null || armedType != null) {
				armedSprite = null;
				armedType = null;
				return true;
			}
			if (!selectionSet.isEmpty()) {
				clearSelection();
				return true;
			}
			this.onClose();
			return true;
		}
		PageElement el = selectedElement();
		// Shift makes nudges 4 px, the same as GRID.
		int step = shiftDown ? 4 : 1;
		switch (key) {
			// With nothing selected, Left and Right turn pages, while Up and Down do nothing.
			case GLFW.GLFW_KEY_LEFT -> { if (el != null) { pushUndo("nudge"); nudge(el, -step, 0); } else pageBack(); return true; }
			case GLFW.GLFW_KEY_RIGHT -> { if (el != null) { pushUndo("nudge"); nudge(el, step, 0); } else pageForward(); return true; }
			case GLFW.GLFW_KEY_UP -> { if (el != null) { pushUndo("nudge"); nudge(el, 0, -step); } return true; }
			case GLFW.GLFW_KEY_DOWN -> { if (el != null) { pushUndo("nudge"); nudge(el, 0, step); } return true; }
			case GLFW.GLFW_KEY_DELETE -> {
				if (!selectionSet.isEmpty()) {
					pushUndoGesture();
					java.util.List<Integer> indices = new ArrayList<>(selectionSet);
					// Removal goes from the highest index down so earlier removals do not shift
					// indices still waiting. Example: {2,5} removes 5 first, then 2.
					indices.sort(Collections.reverseOrder());
					for (int i : indices) {
						if (i >= 0 && i < elements().size()) elements().remove(i);
					}
					clearSelection();
				}
				return true;
			}
			// Each key pair shares an undo kind, so holding a key down coalesces into one entry.
			case GLFW.GLFW_KEY_LEFT_BRACKET -> { if (el != null) { pushUndo("variant"); cycleVariant(el, -1); } return true; }
			case GLFW.GLFW_KEY_RIGHT_BRACKET -> { if (el != null) { pushUndo("variant"); cycleVariant(el, 1); } return true; }
			case GLFW.GLFW_KEY_MINUS -> { if (el != null) { pushUndo("scale"); rescale(el, -0.125f); } return true; }
			case GLFW.GLFW_KEY_EQUAL -> { if (el != null) { pushUndo("scale"); rescale(el, 0.125f); } return true; }
			case GLFW.GLFW_KEY_O -> { if (el != null) { pushUndo("size"); resizeW(el, -2); } return true; }
			case GLFW.GLFW_KEY_P -> { if (el != null) { pushUndo("size"); resizeW(el, 2); } return true; }
			case GLFW.GLFW_KEY_K -> { if (el != null) { pushUndo("size"); resizeH(el, -2); } return true; }
			case GLFW.GLFW_KEY_L -> { if (el != null) { pushUndo("size"); resizeH(el, 2); } return true; }
			// Z-order keys need a single selection; a multi-selection shows a status message
			// instead.
			case GLFW.GLFW_KEY_COMMA -> { if (singleSelectionOr("z order")) { pushUndo("reorder"); reorder(-1); } return true; }
			case GLFW.GLFW_KEY_PERIOD -> { if (singleSelectionOr("z order")) { pushUndo("reorder"); reorder(1); } return true; }
			case GLFW.GLFW_KEY_ENTER -> { beginEdit(); return true; }
			case GLFW.GLFW_KEY_V -> {
				if (ctrlDown) { pasteElements(); return true; }
				if (!selectionSet.isEmpty()) {
					pushUndoGesture();
					java.util.List<PageElement> copies = new ArrayList<>();
					for (PageElement e : selectionElements()) {
						// Duplicates are offset by 4,4 and appended, i.e. placed in front. The
						// copies become the new selection, with the last one as primary.
						PageElement copy = e.copy();
						copy.x += 4;
						copy.y += 4;
						copies.add(copy);
					}
					int firstNew = elements().size();
					elements().addAll(copies);
					clearSelection();
					for (int i = firstNew; i < elements().size(); i++) {
						selectionSet.add(i);
						selected = i;
					}
				}
				return true;
			}
			case GLFW.GLFW_KEY_Q -> { toggleLock(el); return true; }
			case GLFW.GLFW_KEY_N -> { addPage(); return true; }
			case GLFW.GLFW_KEY_X -> { deletePage(); return true; }
			case GLFW.GLFW_KEY_T -> { beginTabRename(); return true; }
			case GLFW.GLFW_KEY_S -> { save(); return true; }
			case GLFW.GLFW_KEY_R -> { reload(); return true; }
			case GLFW.GLFW_KEY_G -> { showGuides = !showGuides; return true; }
			case GLFW.GLFW_KEY_APOSTROPHE -> { beginStateEdit("click"); return true; }
			case GLFW.GLFW_KEY_J -> { beginJumpEdit(); return true; }
			case GLFW.GLFW_KEY_E -> { cycleStatePreview(); return true; }
			case GLFW.GLFW_KEY_SEMICOLON -> { beginStateEdit("hover"); return true; }
			case GLFW.GLFW_KEY_U -> { beginStyleEdit(); return true; }
			case GLFW.GLFW_KEY_F1 -> { toggleHelp(); return true; }
			case GLFW.GLFW_KEY_Z -> { if (ctrlDown) undo(); return true; }
			case GLFW.GLFW_KEY_Y -> { if (ctrlDown) redo(); return true; }
			case GLFW.GLFW_KEY_C -> {
				if (ctrlDown) copyElements();
				else copyTransform(el);
				return true;
			}
			case GLFW.GLFW_KEY_B -> {
				// snapshot only when the paste will actually change something
				if (el != null && clipboardSet) pushUndoGesture();
				pasteTransform(el);
				return true;
			}
		}
		return super.keyPressed(event);
	}

	private void addPage() {
		pushUndoGesture();
		// The new page goes right after the current one and becomes the current page.
		tab().pages.add(currentPage + 1, new PageDocument.Page());
		currentPage++;
		clearSelection();
		flash("page added");
	}

	private void deletePage() {
		// Only an empty page that is not the tab's only page can be deleted.
		if (tab().pages.size() <= 1) {
			flash("cannot delete the only page");
			return;
		}
		if (!elements().isEmpty()) {
			flash("page not empty, clear it first");
			return;
		}
		pushUndoGesture();
		tab().pages.remove(currentPage);
		// clampView follows the removal because the current page index can now equal the page
		// count.
		clampView();
		clearSelection();
		flash("page deleted");
	}

	@Override
	public boolean keyReleased(KeyEvent event) {
		if (event.key() == GLFW.GLFW_KEY_LEFT_SHIFT || event.key() == GLFW.GLFW_KEY_RIGHT_SHIFT) shiftDown = false;
		if (event.key() == GLFW.GLFW_KEY_LEFT_CONTROL || event.key() == GLFW.GLFW_KEY_RIGHT_CONTROL) ctrlDown = false;
		return super.keyReleased(event);
	}

	/** In-session element clipboard for ctrl+c/v. Deep copies, survives across
	 * pages and tabs within the editor run. */
	private static final java.util.List<PageElement> elementClipboard = new ArrayList<>();

	private void copyElements() {
		java.util.List<PageElement> sel = selectionElements();
		if (sel.isEmpty()) { flash("nothing selected"); return; }
		elementClipboard.clear();
		for (PageElement e : sel) elementClipboard.add(e.copy());
		flash("copied " + elementClipboard.size() + (elementClipboard.size() == 1 ? " element" : " elements"));
	}

	private void pasteElements() {
		if (elementClipboard.isEmpty()) { flash("nothing copied yet"); return; }
		pushUndoGesture();
		int firstNew = elements().size();
		// Each paste copies the clipboard entries again, so repeated pastes create separate
		// elements. Pasted copies keep their original coordinates, unlike the V duplicate, which
		// offsets them.
		for (PageElement e : elementClipboard) elements().add(e.copy());
		clearSelection();
		for (int i = firstNew; i < elements().size(); i++) {
			selectionSet.add(i);
			selected = i;
		}
		flash("pasted " + elementClipboard.size() + (elementClipboard.size() == 1 ? " element" : " elements"));
	}

	/** A transform-only clipboard: copy grabs an element's position + size, paste
	 * applies them to another element without touching its content. */
	private static boolean clipboardSet = false;
	/**
	 * Static, so the copied transform stays set across editor instances and pages.
	 */
	private static int clipX, clipY, clipStretchW, clipStretchH, clipWidth, clipLinkW, clipLinkH;
	private static float clipScale;

	private void copyTransform(PageElement el) {
		if (el == null) return;
		clipboardSet = true;
		clipX = el.x;
		clipY = el.y;
		clipScale = el.scale;
		clipStretchW = el.stretchW;
		clipStretchH = el.stretchH;
		clipWidth = el.width;
		clipLinkW = el.linkW;
		clipLinkH = el.linkH;
		flash("copied transform (" + clipX + "," + clipY + ")");
	}

	private void pasteTransform(PageElement el) {
		if (el == null || !clipboardSet) {
			flash(el == null ? "nothing selected" : "nothing copied yet");
			return;
		}
		// Position is always pasted. The other fields depend on the target's type, and stretch is
		// pasted only if the source had one.
		el.x = clipX;
		el.y = clipY;
		switch (el.type) {
			case TEXT -> el.width = clipWidth;
			case LINK -> {
				el.linkW = clipLinkW;
				el.linkH = clipLinkH;
			}
			case SPRITE, IMAGE -> {
				el.scale = clipScale;
				if (clipStretchW > 0) {
					el.stretchW = clipStretchW;
					el.stretchH = clipStretchH;
				}
			}
			default -> {}
		}
		flash("pasted transform (" + clipX + "," + clipY + ")");
	}

	/** +/- steps: links and sliceable sprites step by 2 px, everything else by
	 * the usual 12.5% scale step. */
	private void resizeStep(PageElement el, int dir) {
		if (el == null) return;
		pushUndo("size");
		if (el.type == PageElement.Type.LINK) {
			// Links and sliceable sprites grow or shrink 2 px per click on both axes, with
			// minimums of 4 and 8.
			el.linkW = Math.max(4, el.linkW + dir * 2);
			el.linkH = Math.max(4, el.linkH + dir * 2);
			return;
		}
		if (el.type == PageElement.Type.SPRITE) {
			GuiSheet.Sprite s = this.sheet.sprite(el.sprite);
			if (s != null && s.sliceable()) {
				// An unstretched sliceable sprite starts from its natural size. Example: 16x16
				// becomes 18x18 on the first + click.
				if (el.stretchW == 0) {
					el.stretchW = s.width();
					el.stretchH = s.height();
				}
				el.stretchW = Math.max(8, el.stretchW + dir * 2);
				el.stretchH = Math.max(8, el.stretchH + dir * 2);
				return;
			}
		}
		// Everything else changes scale by 0.125 per click through rescale, which ignores recipes.
		rescale(el, 0.125f * dir);
	}

	/** True pixels: the selected element back to its natural size. */
	private void resetSize(PageElement el) {
		if (el == null) return;
		if (el.type == PageElement.Type.LINK) { flash("links have no natural size"); return; }
		// Gets its own undo entry; clearing scale and stretch returns the element to its natural
		// pixel size.
		pushUndoGesture();
		el.scale = 1f;
		el.stretchW = 0;
		el.stretchH = 0;
		flash("true pixel size");
	}

	/** Arrow keys move EVERY selected element. */
	private void moveSelection(int dx, int dy) {
		for (PageElement e : selectionElements()) {
			e.x += dx;
			e.y += dy;
		}
	}

	/** Arrow keys normally move the selection; while previewing a state they move
	 * that state's pose offset instead, leaving the base position untouched. */
	private void nudge(PageElement el, int dx, int dy) {
		// In base preview the whole selection moves. In state preview only el, the primary,
		// changes: its state offset is edited.
		if (statePreview == 0) {
			moveSelection(dx, dy);
			return;
		}
		PageElement.StateOverride s = statePreview == 1 ? el.hover : el.click;
		// The override is created only when the first nudge happens in that state.
		if (s == null) {
			s = new PageElement.StateOverride();
			if (statePreview == 1) el.hover = s;
			else el.click = s;
		}
		s.dx += dx;
		s.dy += dy;
		flash((statePreview == 1 ? "hover" : "click") + " pose " + s.dx + "," + s.dy);
	}

	private boolean singleSelectionOr(String what) {
		if (selectionSet.size() > 1) {
			flash(what + " needs a single selection");
			return false;
		}
		// True only for one or zero selected elements with a valid primary; an empty selection
		// fails without a message.
		return selected >= 0;
	}

	private void pageBack() {
		if (currentPage > 0) {
			currentPage--;
		}
	}

	private void pageForward() {
		if (currentPage < tab().pages.size() - 1) {
			currentPage++;
		}
	}

	private void cycleVariant(PageElement el, int dir) {
		if (el.type != PageElement.Type.SPRITE) {
			return;
		}
		GuiSheet.Sprite s = this.sheet.sprite(el.sprite);
		if (s != null && s.variantCount() > 1) {
			// floorMod wraps in both directions. Example: variant 0, dir -1 and 3 variants give 2.
			el.variant = Math.floorMod(el.variant + dir, s.variantCount());
		}
	}

	private void rescale(PageElement el, float delta) {
		if (el.type == PageElement.Type.SPRITE || el.type == PageElement.Type.IMAGE
				|| el.type == PageElement.Type.TEXT || el.type == PageElement.Type.ITEM) {
			// Scale stays in 0.25..4 and only applies to sprites, images, text and items.
			el.scale = Math.max(0.25f, Math.min(4f, el.scale + delta));
		}
	}

	private void resizeW(PageElement el, int delta) {
		switch (el.type) {
			case LINK -> el.linkW = Math.max(4, el.linkW + delta);
			case TEXT -> el.width = Math.max(20, el.width + delta);
			case SPRITE -> {
				GuiSheet.Sprite s = this.sheet.sprite(el.sprite);
				if (s != null && s.sliceable()) {
					// An unstretched sliceable sprite is seeded with its full natural size first,
					// so changing one axis keeps the other at its natural value.
					if (el.stretchW == 0) {
						el.stretchW = s.width();
						el.stretchH = s.height();
					}
					el.stretchW = Math.max(8, el.stretchW + delta);
				}
			}
			default -> {}
		}
	}

	private void resizeH(PageElement el, int delta) {
		// Text has no height to change, and fixed-size sprites ignore both width and height keys.
		switch (el.type) {
			case LINK -> el.linkH = Math.max(4, el.linkH + delta);
			case SPRITE -> {
				GuiSheet.Sprite s = this.sheet.sprite(el.sprite);
				if (s != null && s.sliceable()) {
					if (el.stretchH == 0) {
						el.stretchW = s.width();
						el.stretchH = s.height();
					}
					el.stretchH = Math.max(8, el.stretchH + delta);
				}
			}
			default -> {}
		}
	}

	private void reorder(int dir) {
		java.util.List<PageElement> els = elements();
		if (selected < 0 || selected >= els.size()) {
			return;
		}
		int target;
		// With shift the element jumps straight to the back or the front. Example: 5 elements,
		// primary 1 and '.' gives target 4.
		if (shiftDown) {
			// shift jumps all the way: '.' to front, ',' to back
			target = dir > 0 ? els.size() - 1 : 0;
			flash(dir > 0 ? "brought to front" : "sent to back");
		} else {
			target = selected + dir;
		}
		if (target >= 0 && target < els.size() && target != selected) {
			PageElement el = els.remove(selected);
			els.add(target, el);
			// The selection then becomes just the moved element at its new index.
			selectOnly(target);
		}
	}
}
