/*
 * Keeps a log of timestamped messages in a shared in-memory queue and can show it as a MIDP Form
 * screen. The static methods drop messages above CURRENT_LEVEL. They build a "HH:MM:SS [TAG]: "
 * prefix, may echo the line to System.err, and then offer it to the queue. If the queue refuses
 * the line, one entry is polled from the head and the line is offered again. The static
 * initializer reads marker resources before its first log call. A constructed instance copies the
 * queue into its items and becomes the current screen. All queue access locks on the queue object.
 */
package net.sf.jalbebex.tools;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/*******************************************************************************
 * Implements a simple logging utility
 * 
 *******************************************************************************/
public final class Logger extends Form implements CommandListener {

    // ========== PUBLIC CONSTANTS ==========

    public static final int LEVEL_ERROR = 0;
    public static final int LEVEL_WARNING = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_DEBUG = 3;

    // ========== PUBLIC VARIABLES ==========

    /** The current logging level */
    public static int CURRENT_LEVEL = LEVEL_WARNING;

    /**
     * Whether messages should be logged to the console through a call to System.err.println() 
     */
    public static boolean ENABLE_CONSOLE = false;

    // ========== PRIVATE VARIABLES ==========

    /** Contains log messages */
    private static final Queue logMessages = new Queue(100);

    // ========== STATIC INITIALIZER ==========

    static {
        try {
            // Only the presence of the marker resource matters, since exists() never reads its
            // content.
            if (exists("/net/sf/jalbebex/tools/LoggerEnableConsole")) {
                ENABLE_CONSOLE = true;
            }

            if (exists("/net/sf/jalbebex/tools/LoggerLevelDebug")) {
                CURRENT_LEVEL = LEVEL_DEBUG;
            }

            // This message is recorded only when the debug marker was found, because the default
            // level is WARNING.
            debug("Logger initialized", null);
        } catch (final Exception ex) {
            // A failure here is printed but does not stop class loading, so any flag not yet set
            // keeps its default.
            ex.printStackTrace();
        }
    }

    // ========== PUBLIC CLASS METHODS ==========

    public static boolean isLoggable(final int level) {
        // Lower numbers are more severe. With the default WARNING (1), ERROR (0) and WARNING pass,
        // while INFO (2) and DEBUG (3) are dropped.
        return level <= CURRENT_LEVEL;
    }

    /**
     * Returns <code>true</code> if <code>resource</code> points to an existing resource, and
     * <code>false</code> otherwise.
     * 
     * @param resource the resource to be tested.
     */
    private static boolean exists(final String resource) {
        // This works only because logMessages is declared above the static block, so it is already
        // initialized when the initializer calls exists().
        final InputStream in = logMessages.getClass().getResourceAsStream(resource);
        final boolean result = in != null;

        if (in != null) {
            try {
                in.close();
            } catch (final IOException e) {
                // A failed close is only logged, and the method still reports the resource as
                // existing.
                Logger.info("Logger.exists()", e);
            }
        }
        return result;
    }

    public static void log(final int level, final String message, final Throwable ex) {
        if (!isLoggable(level)) {
            return;
        }

        final StringBuffer msg = format(level);
        // For message "x" and an exception, the text becomes "x : " followed by the exception's
        // toString(). With only an exception, no separator is added. With both null, only the
        // prefix remains.
        if (message != null) {
            msg.append(message);
            if (ex != null) {
                msg.append(" : ");
            }
        }
        if (ex != null) {
            msg.append(ex);
        }

        final String msgStr = msg.toString();
        if (ENABLE_CONSOLE) {
            System.err.println(msgStr);
            if (ex != null) {
                ex.printStackTrace();
            }
        }

        synchronized (logMessages) {
            // When offer returns false, poll removes the head entry and the line is offered again.
            // The result of the second offer is not checked.
            if (!logMessages.offer(msgStr)) {
                logMessages.poll();
                logMessages.offer(msgStr);
            }
        }
    }

    /**
     * At 9:05:03 with WARNING this yields "09:05:03 [WARN]: ". Tags are four characters wide, and
     * an unknown level such as 7 gives "[7   ]: ".
     */
    private static StringBuffer format(final int level) {
        final Calendar cal = Calendar.getInstance();
        final int hours = cal.get(Calendar.HOUR_OF_DAY);
        final int minutes = cal.get(Calendar.MINUTE);
        final int second = cal.get(Calendar.SECOND);

        final StringBuffer result = new StringBuffer();

        if (hours < 10) {
            result.append('0');
        }
        result.append(hours);
        result.append(':');
        if (minutes < 10) {
            result.append('0');
        }
        result.append(minutes);
        result.append(':');
        if (second < 10) {
            result.append('0');
        }
        result.append(second);

        result.append(" [");
        switch (level) {
            case LEVEL_ERROR:
                result.append("ERR ");
                break;
            case LEVEL_WARNING:
                result.append("WARN");
                break;
            case LEVEL_INFO:
                result.append("INFO");
                break;
            case LEVEL_DEBUG:
                result.append("DBG ");
                break;
            default:
                result.append(level);
                result.append("   ");
                break;
        }
        result.append("]: ");

        return result;
    }

    public static void info(final String message, final Throwable ex) {
        log(LEVEL_INFO, message, ex);
    }

    public static void error(final String message, final Throwable ex) {
        log(LEVEL_ERROR, message, ex);
    }

    public static void warn(final String message, final Throwable ex) {
        log(LEVEL_WARNING, message, ex);
    }

    public static void debug(final String message, final Throwable ex) {
        log(LEVEL_DEBUG, message, ex);
    }

    // ========== INSTANCE FIELDS ==========

    private final Command refreshCommand = new Command("Refresh", Command.SCREEN, 1);
    private final Command clearCommand = new Command("Clear", Command.SCREEN, 2);
    private final Command closeCommand = new Command("Close", Command.BACK, 1);

    private final Displayable previous;
    private final Display display;

    // ========== CONSTRUCTOR ==========

    public Logger(final Displayable previous, final Display display) {
        super("Logger");
        this.previous = previous;
        this.display = display;
        addCommand(refreshCommand);
        addCommand(clearCommand);
        addCommand(closeCommand);
        setCommandListener(this);
        // The items are filled before the form is made current, so it never appears empty first.
        refresh();
        display.setCurrent(this);
    }

    // ========== PUBLIC INSTANCE METHODS ==========

    public void commandAction(final Command c, final Displayable d) {
        if (c == closeCommand) {
            display.setCurrent(previous);
            // Items are removed after switching back, and a later Refresh command rebuilds them
            // from the queue.
            clearDisplay();
        } else if (c == refreshCommand) {
            refresh();
        } else if (c == clearCommand) {
            // This empties the shared queue, so every view and every later refresh loses the
            // earlier messages.
            synchronized (logMessages) {
                logMessages.clear();
            }
            refresh();
        }
    }

    // ========== PRIVATE METHODS ==========

    private void clearDisplay() {
        while (this.size() > 0) {
            // Deleting the last index each time keeps the remaining indices valid.
            this.delete(this.size() - 1);
        }
    }

    private void refresh() {
        clearDisplay();
        // Holding the lock while enumerating keeps log() from changing the queue mid-iteration.
        synchronized (logMessages) {
            final Enumeration e = logMessages.getEnumeration();
            while (e.hasMoreElements()) {
                this.append((String) e.nextElement());
            }
        }
    }
}
