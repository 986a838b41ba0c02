/*
 * Shows the ConnectorForm at start and acts on its three callbacks. Hosting opens a btspp server
 * under GAME_ID on a new thread. Joining only shows an alert naming the chosen server, and closing
 * ends the MIDlet. Every message is an Alert that waits to be dismissed and then returns to a
 * given screen.
 */
package net.sf.jalbebex.example;

import java.io.IOException;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import net.sf.jalbebex.btlib.ServerInfo;
import net.sf.jalbebex.tools.Logger;
import net.sf.jalbebex.ui.ConnectorForm;
import net.sf.jalbebex.ui.IConnectorListener;

/**
 * Example: a game's MIDlet that lets the player host a game or join one through ConnectorForm.
 */
public class ConnectorExample extends MIDlet implements IConnectorListener {

   /**
    * The game's service UUID: hosts offer it, ConnectorForm lists the devices offering it.
    */
   public static final UUID GAME_ID = new UUID("4a616c626562657845780000000000a1", false);

   private Display display;

   protected void startApp() {
      // Debug level, so that the form offers "Show log".
      Logger.CURRENT_LEVEL = Logger.LEVEL_DEBUG;
      display = Display.getDisplay(this);
      display.setCurrent(new ConnectorForm(GAME_ID, display, this, "Host a game", "Join"));
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }

   public void startServer() {
      // Read before the thread starts, so both alerts return to the form even when another alert
      // is current by then.
      final Displayable form = display.getCurrent();
      new Thread() {
         public void run() {
            try {
               // Opening and accepting block, so they run off the event thread; the URL registers
               // a service under GAME_ID, which lookups on other devices match.
               StreamConnectionNotifier server = (StreamConnectionNotifier) Connector
                     .open("btspp://localhost:" + GAME_ID + ";name=ConnectorExample");
               tell("Host", "Waiting for a player", form);
               // Blocks until a player connects or the stack fails.
               server.acceptAndOpen();
            } catch (IOException e) {
               Logger.error("ConnectorExample.startServer()", e);
               tell("Error", e.toString(), form);
            }
         }
      }.start();
   }

   public void connectToServer(ServerInfo info) {
      tell("Join", "Joining " + info.displayableName, display.getCurrent());
   }

   public void closeConnector() {
      notifyDestroyed();
   }

   private void tell(String title, String text, Displayable next) {
      Alert alert = new Alert(title, text, null, AlertType.INFO);
      // FOREVER keeps the alert up until the user dismisses it instead of letting it time out.
      alert.setTimeout(Alert.FOREVER);
      // The two-argument setCurrent shows next once the alert is dismissed.
      display.setCurrent(alert, next);
   }

}
