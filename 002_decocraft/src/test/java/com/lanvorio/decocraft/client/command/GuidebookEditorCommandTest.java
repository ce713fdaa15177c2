/*
 * Drives the guidebook editor from start to finish. A chat command opens the editor screen.
 * Simulated clicks, Enter presses and typed characters then place a text element and extend its
 * words. The S key saves, and the result is checked twice: as raw text in the save file and as the
 * element reloaded through PageDocument.shippedBook. Setup snapshots the save file before each
 * test. Teardown closes the screen, rewrites or deletes the file, and calls
 * PageDocument.invalidateShipped, so the test leaves the book file as it found it.
 */
package com.lanvorio.decocraft.client.command;

import static com.lanvorio.decocraft.HostStart.HOST;
import static com.lanvorio.decocraft.client.command.Chat.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvorio.decocraft.client.gui.PageDocument;
import com.lanvorio.decocraft.client.gui.PageElement;
import com.lanvorio.decocraft.client.screens.GuidebookEditorScreen;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The guidebook editor command (the host runs as a development environment). */
class GuidebookEditorCommandTest {
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * The path PageDocument.saveTarget returns; the save key writes here, and the test reads and
     * restores it directly.
     */
    private final Path book = PageDocument.saveTarget();
    /**
     * Null means the file did not exist before the test, which tells leave to delete it rather
     * than rewrite it.
     */
    private String before;

    @BeforeEach
    void join() throws IOException {
        HOST.join();
        before = Files.exists(book) ? Files.readString(book) : null;
    }

    @AfterEach
    void leave() throws IOException {
        mc.gui.setScreen(null);
        // Restores the earlier contents, so the "New text here" element does not stay in the book
        // for later runs.
        if (before != null) Files.writeString(book, before);
        else Files.deleteIfExists(book);
        // Called only once the file is back to its earlier state.
        PageDocument.invalidateShipped();
        HOST.leave();
    }

    /** Each input is followed by a frame, as in the game. */
    private static void frame(GuidebookEditorScreen editor) {
        // A render pass with the mouse at (0, 0) and partial tick 0.
        editor.extractRenderState(new GuiGraphicsExtractor(), 0, 0, 0f);
    }

    private static void click(GuidebookEditorScreen editor, int x, int y) {
        // Button 0 at (x, y); the same event serves as both press and release, so this is a click
        // with no drag.
        MouseButtonEvent at = new MouseButtonEvent(x, y, 0, 0);
        editor.mouseClicked(at, false);
        editor.mouseReleased(at);
        frame(editor);
    }

    private static void key(GuidebookEditorScreen editor, int key) {
        // Key code only, with scancode and modifiers 0; the press and release make one keystroke.
        editor.keyPressed(new KeyEvent(key, 0, 0));
        editor.keyReleased(new KeyEvent(key, 0, 0));
        frame(editor);
    }

    @Test
    void theCommandOpensTheEditorWhereATextPlacedAndEditedIsSavedToTheBookFile() throws IOException {
        // An empty list means the command printed nothing to chat.
        assertEquals(List.of(), type("/decocraft guidebook_editor"));
        // The editor is looked for only after this client tick.
        mc.tick();
        GuidebookEditorScreen editor = assertInstanceOf(GuidebookEditorScreen.class, mc.gui.screen());
        frame(editor);

        // +Text on the toolbar, then a click on the left page places it; Enter edits its words.
        click(editor, 27, 13);
        // The second click lands on the left page, where the element chosen with +Text is placed.
        click(editor, 104, 47);
        // Enter opens the placed element's words for editing; the typed " here" is added to "New
        // text".
        key(editor, GLFW.GLFW_KEY_ENTER);
        for (char c : " here".toCharArray()) {
            editor.charTyped(new CharacterEvent(c, 0));
            frame(editor);
        }
        // The second Enter ends editing before S saves, so the saved text is the edited one.
        key(editor, GLFW.GLFW_KEY_ENTER);
        key(editor, GLFW.GLFW_KEY_S);

        // The words appear as a quoted JSON string in the saved file.
        assertTrue(Files.readString(book).contains("\"New text here\""));
        // Searches the elements of the first page of the first tab for the edited text;
        // orElseThrow fails the test if none matches.
        PageElement text = PageDocument.shippedBook().tabs.get(0).pages.get(0).elements.stream().filter(e -> "New text here".equals(e.text)).findFirst().orElseThrow();
        assertEquals("New text here", text.text);
        // The stored x is 40 for a click at screen x 104, which pins how screen positions map onto
        // page positions.
        assertEquals(40, text.x);
    }
}
