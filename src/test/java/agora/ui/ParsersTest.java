/*
 * Checks the Parsers toolbar popup against the program's parsers folder. Both before and after the
 * class, the folder is emptied, so the test starts without grammars and leaves none behind.
 * Turning Java AST on must be refused until the jars are copied in and Reload is clicked. After
 * that, the row's Off and AST chips switch the mode.
 */
package agora.ui;

import static agora.ui.grid.AgoraTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import agora.anatomy.ParserLanguage;
import agora.anatomy.ParserMode;
import agora.anatomy.ParserRegistry;
import agora.main.AgoraFrame;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Parsers button with the tree-sitter jars in the parsers folder. */
class ParsersTest {

    @BeforeAll
    static void startWithoutJars() throws Exception {
        removeTestParsers();
    }

    @AfterAll
    static void removeParsers() throws Exception {
        removeTestParsers();
    }

    @Test
    void reloadPicksUpTheJarsAndTheChipsSwitchTheMode(@TempDir Path dir) throws Exception {
        AgoraFrame frame = open(project(dir, "src/Main.java", "class Main {}\n"));
        ParserRegistry registry = ParserRegistry.getInstance();
        try {
            // Without jars, AST cannot be turned on.
            registry.setMode(ParserLanguage.JAVA, ParserMode.ON);
            // Without a grammar, the request to turn AST on is refused and the mode stays OFF.
            assertEquals(ParserMode.OFF, registry.getMode(ParserLanguage.JAVA));
            assertEquals("Parsers · Java Plain", edt(registry::buildToolbarLabel));

            // Copying the jars alone changes nothing; only the Reload entry below makes the
            // registry load them.
            installTestParsers();
            ParserToolbarWidget widget = find(frame.getContentPane(), ParserToolbarWidget.class);
            click(widget);
            click(popupLabel("Reload libs/parsers"));
            assertTrue(registry.isAstReady(ParserLanguage.JAVA));
            // Reload turns the mode on by itself, without another setMode call.
            assertEquals(ParserMode.ON, registry.getMode(ParserLanguage.JAVA));
            assertEquals("Parsers · Java AST", edt(registry::buildToolbarLabel));

            // The Java row is found two parents up from its label, and the chip is searched for
            // inside that row.
            click(chip(popupLabel("Java").getParent().getParent(), "Off"));
            assertEquals(ParserMode.OFF, registry.getMode(ParserLanguage.JAVA));
            click(chip(popupLabel("Java").getParent().getParent(), "AST"));
            assertEquals(ParserMode.ON, registry.getMode(ParserLanguage.JAVA));
        } finally {
            close(frame);
        }
    }

    private static Component chip(Container row, String text) throws Exception {
        for (Component c : all(row)) {
            // Chips are recognised by their class's simple name and by their private label field,
            // read through part.
            if (c.getClass().getSimpleName().equals("MiniActionChip") && text.equals(part(c, "label"))) return c;
        }
        throw new AssertionError("no chip " + text);
    }
}
