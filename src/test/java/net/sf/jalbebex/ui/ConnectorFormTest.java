/*
 * Sets up three emulated Bluetooth devices in one JVM. The test thread's own device runs the form,
 * B offers GAME and C offers another UUID, so the lookup must list B only. Each test builds a
 * ConnectorForm on the emulator's event thread, fires its commands there, and then polls the
 * ticker, which is shown while the scan runs and removed when it ends. The test class is itself
 * the form's listener and records in called which callback ran last.
 */
package net.sf.jalbebex.ui;

import static net.sf.jalbebex.tools.TestMIDlet.await;
import static net.sf.jalbebex.tools.TestMIDlet.onEventThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Commands;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.StringItem;

import net.sf.jalbebex.btlib.ServerInfo;
import net.sf.jalbebex.tools.TestMIDlet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * ConnectorForm through the real lookup, on BlueCove's in-process emulator: device B offers the
 * game's UUID, device C another one.
 */
public class ConnectorFormTest implements IConnectorListener {

   private static final UUID GAME = new UUID("4a616c626562657847616d6500000001", false);

   private static Display display;

   /**
    * Friendly name of device B, the expected text of the client entry.
    */
   private static String nameB;

   /**
    * volatile because the callbacks run on the event thread and the test thread reads the value.
    */
   private volatile String called;

   @BeforeClass
   public static void startDevices() throws Exception {
      // Selects BlueCove's emulated stack; the in-process server then hosts every emulated device.
      BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
      EmulatorTestsHelper.startInProcessServer();
      EmulatorTestsHelper.useThreadLocalEmulator();
      // Makes the test thread's emulated device the default, so threads the test does not set up,
      // such as the event thread and the lookup thread, act as that same device.
      BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
      display = TestMIDlet.display();
      nameB = offer(GAME);
      // Device C's service does not match GAME, so it must not appear in the form.
      offer(new UUID(0x1101));
   }

   /** Starts a new device that offers a btspp service for uuid, and returns its name. */
   private static String offer(final UUID uuid) throws Exception {
      final String[] name = new String[1];
      final CountDownLatch open = new CountDownLatch(1);
      // Runs on a new thread with an emulated device of its own, so each call adds one device.
      EmulatorTestsHelper.runNewEmulatorStack(() -> {
         try {
            StreamConnectionNotifier server = (StreamConnectionNotifier) Connector
                  .open("btspp://localhost:" + uuid + ";name=game");
            name[0] = LocalDevice.getLocalDevice().getFriendlyName();
            // Released once the service is open and the name has been read; acceptAndOpen then
            // blocks that thread for the rest of the run.
            open.countDown();
            server.acceptAndOpen();
         } catch (IOException e) {
            e.printStackTrace();
         }
      });
      open.await();
      // Gives acceptAndOpen the time to register the service record.
      Thread.sleep(200);
      return name[0];
   }

   private ConnectorForm show() throws Exception {
      final ConnectorForm[] form = new ConnectorForm[1];
      // Built on the event thread, as the phone would build it; the constructor already starts the
      // scan.
      onEventThread(() -> {
         form[0] = new ConnectorForm(GAME, display, this, "Server", "Client");
         display.setCurrent(form[0]);
      });
      return form[0];
   }

   private void run(final ConnectorForm form, final String label) throws Exception {
      // Fires the labelled form command on the event thread, as a key press would.
      onEventThread(() -> form.commandAction(Commands.find(form, label), form));
   }

   private void pick(final ConnectorForm form, final int index) throws Exception {
      // Fires the item's default command with the item as the source, as selecting the entry
      // would.
      onEventThread(() -> form.commandAction(Commands.itemCommand(form.get(index)), form.get(index)));
   }

   private static String text(ConnectorForm form, int index) {
      StringItem item = (StringItem) form.get(index);
      // Label and text joined, for example "Server=" followed by this device's name.
      return item.getLabel() + "=" + item.getText();
   }

   @Test
   public void listsThisDeviceThenTheServersOfferingTheUuid() throws Exception {
      final ConnectorForm form = show();
      // The ticker appears as soon as the scan starts and goes away when it ends, which is how the
      // test knows the scan is done.
      assertNotNull(form.getTicker());
      await(() -> form.getTicker() == null);
      // Entry 0 is this device, labelled with the form's first string, and entry 1 is device B,
      // labelled with the second; device C is absent.
      assertEquals(2, form.size());
      assertEquals("Server=" + LocalDevice.getLocalDevice().getFriendlyName(), text(form, 0));
      assertEquals("Client=" + nameB, text(form, 1));

      // Refresh drops the server entries at once, keeps this device's entry, and starts a new scan
      // that finds B again.
      run(form, "Refresh");
      assertEquals(1, form.size());
      assertNotNull(form.getTicker());
      await(() -> form.getTicker() == null);
      assertEquals(2, form.size());
      assertEquals("Client=" + nameB, text(form, 1));
   }

   @Test
   public void pickingAnEntryStartsOrJoins() throws Exception {
      final ConnectorForm form = show();
      await(() -> form.getTicker() == null);
      // Picking B's entry calls connectToServer with its ServerInfo; picking this device's entry
      // calls startServer.
      pick(form, 1);
      assertEquals("connect " + nameB, called);
      pick(form, 0);
      assertEquals("start", called);
   }

   @Test
   public void closeDuringTheScanCancelsIt() throws Exception {
      final ConnectorForm closed = show();
      long start = System.currentTimeMillis();
      run(closed, "Close");
      // The inquiry alone takes a second: the lookup was cancelled, not waited for.
      assertTrue(System.currentTimeMillis() - start < 500);
      assertEquals("close", called);
      // A scan started at once finds the stack free, and the cancelled one adds nothing.
      final ConnectorForm form = show();
      await(() -> form.getTicker() == null);
      assertEquals(2, form.size());
      // The cancelled form still holds only this device's entry, because its lookup reported
      // nothing after the cancel.
      assertEquals(1, closed.size());
   }

   @Test
   public void scanErrorShowsTheAlertThenTheForm() throws Exception {
      final ConnectorForm scanning = show();
      // The first form's inquiry keeps the stack busy, so the second one's inquiry fails.
      final ConnectorForm[] failing = new ConnectorForm[1];
      // Built without being shown; its error alert still returns to it afterwards.
      onEventThread(() -> failing[0] = new ConnectorForm(GAME, display, this, "Server", "Client"));
      await(() -> display.getCurrent() instanceof Alert);
      assertEquals("Error", display.getCurrent().getTitle());
      // The alert goes away by itself, after which the failing form is current.
      await(() -> display.getCurrent() == failing[0]);
      // The first scan still ends normally after the second one fails.
      await(() -> scanning.getTicker() == null);
   }

   /**
    * Listener callbacks: each records which one ran, for the picking and closing tests to check.
    */
   public void startServer() {
      called = "start";
   }

   public void connectToServer(ServerInfo info) {
      called = "connect " + info.displayableName;
   }

   public void closeConnector() {
      called = "close";
   }

}
