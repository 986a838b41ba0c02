/*
 * Starts MicroEmulator headless inside the test JVM, with this class as its MIDlet, and hands the
 * MIDlet's Display to tests. startApp stores the Display and releases the started latch, which
 * display() waits on. onEventThread and await let tests run code on the emulator's event thread
 * and poll for the UI changes made there.
 */
package net.sf.jalbebex.tools;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Test helper: the MIDlet that MicroEmulator runs in the test JVM, for its Display.
 */
public class TestMIDlet extends MIDlet {

    /**
     * Counted down by startApp; display() blocks on it after launching the emulator.
     */
    private static final CountDownLatch started = new CountDownLatch(1);

    private static Display display;

    protected void startApp() {
        display = Display.getDisplay(this);
        started.countDown();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Starts MicroEmulator once per JVM and returns the MIDlet's Display. */
    public static synchronized Display display() throws InterruptedException {
        if (display == null) {
            // Set before the emulator starts, so no window is opened.
            System.setProperty("java.awt.headless", "true");
            // Using the system class loader for the app makes the emulator run this very class, so
            // the static display it sets is the one returned below.
            Headless.main(new String[] { "--appclassloader", "system", TestMIDlet.class.getName() });
            started.await();
        }
        return display;
    }

    /** Runs <code>r</code> on the emulator's event thread, as the phone runs a command, and waits for it. */
    public static void onEventThread(final Runnable r) throws InterruptedException {
        final CountDownLatch ran = new CountDownLatch(1);
        // callSerially queues the task behind pending UI events. If r throws, the latch is never
        // counted down and await fails once its time is up.
        display.callSerially(() -> {
            r.run();
            ran.countDown();
        });
        await(() -> ran.getCount() == 0);
    }

    /** Waits up to 15 s for <code>condition</code>, then fails. */
    public static void await(final BooleanSupplier condition) throws InterruptedException {
        // 300 checks 50 ms apart give the 15 s limit; the check after the loop lets a change
        // during the last sleep still pass.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
