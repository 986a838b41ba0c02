/*
 * Checks the Logger form and the stored log through a running MicroEmulator. By default only lines
 * at warning level or worse are kept. Each line shows a time, a level tag, the message and the
 * exception, and only the newest 100 lines are kept. Marker resources found when the class loads
 * turn on the console and debug level. Commands are fired through Commands.find as if the user
 * chose them, and the log is emptied first so tests do not see each other's lines.
 */
package net.sf.jalbebex.tools;

import static net.sf.jalbebex.tools.TestMIDlet.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {

    /**
     * Two digits, colon, two digits, colon, two digits and a space, which begin every shown line.
     */
    private static final String TIME = "\\d\\d:\\d\\d:\\d\\d ";

    /**
     * Shared by all tests; the emulator starts only once per JVM.
     */
    private static Display display;

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startPhone() throws Exception {
        display = TestMIDlet.display();
    }

    /**
     * Calls commandAction directly with the form as source, so the command runs on the test
     * thread.
     */
    private static void command(final Logger form, final String label) {
        form.commandAction(Commands.find(form, label), form);
    }

    /** Empties the log, runs <code>logging</code> and returns the lines that the Logger form then shows. */
    private static String[] logged(final Runnable logging) {
        // Built over whatever screen is current, only to reach its Clear and Refresh commands.
        final Logger form = new Logger(display.getCurrent(), display);
        command(form, "Clear");
        logging.run();
        command(form, "Refresh");
        // Each StringItem of the refreshed form is one stored line, oldest first.
        final String[] lines = new String[form.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = ((StringItem) form.get(i)).getText();
        }
        return lines;
    }

    @Test
    public void formListsTheStoredLinesClearsThemAndCloses() throws Exception {
        final Form game = new Form("Game");
        display.setCurrent(game);
        // Waits because setCurrent takes effect asynchronously on the event thread.
        await(() -> display.getCurrent() == game);
        logged(() -> Logger.warn("hello", null));
        final Logger form = new Logger(game, display);
        // Constructing a Logger makes it the current screen, already holding the line written
        // above.
        await(() -> display.getCurrent() == form);
        assertEquals(1, form.size());
        assertTrue(((StringItem) form.get(0)).getText().matches(TIME + "\\[WARN\\]: hello"));

        command(form, "Clear");
        assertEquals(0, form.size());
        // A new form built after Clear is also empty, so Clear empties the store and not just this
        // form.
        assertEquals(0, new Logger(game, display).size());

        command(form, "Close");
        // Close returns to the screen passed to the constructor.
        await(() -> display.getCurrent() == game);
    }

    @Test
    public void linesHoldTimeTagMessageAndExceptionAtWarningOrWorse() {
        final String[] lines = logged(() -> {
            Logger.error("boom", new IOException("disk"));
            Logger.warn("only a message", null);
            Logger.error(null, new IOException("only an exception"));
            // Info and debug fall below the default warning level and leave no line.
            Logger.info("dropped", null);
            Logger.debug("dropped", null);
        });
        assertEquals(3, lines.length);
        // The error tag is padded with a space to the width of WARN, followed by the message, " :
        // " and the exception's toString.
        assertTrue(lines[0].matches(TIME + "\\[ERR \\]: boom : java.io.IOException: disk"));
        assertTrue(lines[1].matches(TIME + "\\[WARN\\]: only a message"));
        // With a null message, only the exception is shown.
        assertTrue(lines[2].matches(TIME + "\\[ERR \\]: java.io.IOException: only an exception"));
    }

    @Test
    public void keepsTheNewest100Lines() {
        final String[] lines = logged(() -> {
            for (int i = 0; i < 150; i++) {
                Logger.warn("line " + i, null);
            }
        });
        assertEquals(100, lines.length);
        assertTrue(lines[0].endsWith(" line 50"));
        assertTrue(lines[99].endsWith(" line 149"));
    }

    @Test
    public void markerResourcesTurnOnConsoleAndDebug() throws Exception {
        // Mirrors Logger's package path under the temporary root, where the marker files are
        // looked up as resources.
        final File markers = folder.newFolder("net", "sf", "jalbebex", "tools");
        new File(markers, "LoggerEnableConsole").createNewFile();
        new File(markers, "LoggerLevelDebug").createNewFile();
        // A loader of its own, beside MIDP, loads Logger anew: this JVM's Logger keeps its defaults.
        final URLClassLoader loader = new URLClassLoader(new URL[] { folder.getRoot().toURI().toURL(),
                Logger.class.getProtectionDomain().getCodeSource().getLocation(),
                Form.class.getProtectionDomain().getCodeSource().getLocation() },
                ClassLoader.getSystemClassLoader().getParent());
        // true initializes the fresh class at once, running its static setup against the new
        // loader, whose first URL holds the markers.
        final Class fresh = Class.forName(Logger.class.getName(), true, loader);
        assertArrayEquals(new Object[] { Boolean.TRUE, Integer.valueOf(Logger.LEVEL_DEBUG) },
                new Object[] { fresh.getField("ENABLE_CONSOLE").get(null), fresh.getField("CURRENT_LEVEL").get(null) });
        // The Logger loaded by the test's own loader keeps the warning level, so the markers
        // affect only the fresh copy.
        assertEquals(Logger.LEVEL_WARNING, Logger.CURRENT_LEVEL);
    }
}
