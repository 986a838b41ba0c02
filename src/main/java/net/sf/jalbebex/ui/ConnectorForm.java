/*
 * Shows a Bluetooth connection setup screen whose first item is this device, offered as server,
 * and whose later items are servers reported by a background lookup. A scan stops any running
 * lookup, removes every item after the first, clears the stored server list and shows a ticker
 * until the lookup reports it has finished. Found servers go into the servers vector and onto the
 * form in the same order, so an item's form index minus one selects its ServerInfo. Choosing an
 * item stops the scan and passes the choice to the listener.
 */
package net.sf.jalbebex.ui;

import java.util.Vector;

import javax.bluetooth.UUID;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.Ticker;

import net.sf.jalbebex.btlib.ILookupListener;
import net.sf.jalbebex.btlib.Peer;
import net.sf.jalbebex.btlib.ServerInfo;
import net.sf.jalbebex.btlib.ServerLookup;
import net.sf.jalbebex.tools.Logger;

public final class ConnectorForm extends Form implements ILookupListener,
      CommandListener, ItemCommandListener {

   /**
    * Set as default and added command on every item, so selecting any entry goes to the item
    * command handler.
    */
   private final Command playCommand = new Command("Start",
         Command.ITEM, 1);

   private final Command refreshCommand = new Command("Refresh", Command.SCREEN, 1);

   private final Command logCommand = new Command("Show log", Command.SCREEN, 2);

   private final Command closeCommand = new Command("Close", Command.BACK, 1);

   /**
    * Volatile because the lookup is interrupted and joined like a thread, and its callbacks may
    * arrive from it.
    */
   private volatile ServerLookup lookup;

   private final Display display;

   private final IConnectorListener listener;

   private final String serverLabel;

   private final String clientLabel;

   public final UUID serverId;

   public ConnectorForm(UUID serverId, Display display,
         IConnectorListener listener, String serverLabel, String clientLabel) {
      super("Connection setup");
      this.listener = listener;
      this.display = display;
      this.serverId = serverId;
      this.serverLabel = serverLabel;
      this.clientLabel = clientLabel;
      addCommand(refreshCommand);
      // The log command is offered only when info messages are loggable.
      if (Logger.isLoggable(Logger.LEVEL_INFO)) {
         addCommand(logCommand);
      }
      addCommand(closeCommand);
      String deviceName = Peer.getDeviceName();
      Item item = new StringItem(this.serverLabel, deviceName);
      item.setDefaultCommand(playCommand);
      item.addCommand(playCommand);
      item.setItemCommandListener(this);
      append(item);
      startServerScan();
      setCommandListener(this);
   }

   public void serverFound(ServerInfo server) {
      // Storing before appending keeps the vector position equal to the form index minus one.
      servers.addElement(server);
      Item item = new StringItem(clientLabel, server.displayableName);
      item.setDefaultCommand(playCommand);
      item.addCommand(playCommand);
      item.setItemCommandListener(this);
      append(item);
   }

   public void serverScanError(Exception ex) {
      final Alert alert = new Alert("Error",
            "Error occured. Please see log for details. " + ex.getMessage(),
            null, AlertType.ERROR);
      // After three seconds the display returns to this form.
      alert.setTimeout(3000);
      display.setCurrent(alert, this);
   }

   public void serverScanFinished(Vector servers, boolean timedOut) {
      // Only the ticker is cleared here, because servers were already added one by one in
      // serverFound.
      setTicker(null);
   }

   public void commandAction(Command cmd, Displayable d) {
      try {
         if (cmd == refreshCommand) {
            startServerScan();
         } else if (cmd == logCommand) {
            new Logger(this, display);
         } else if (cmd == closeCommand) {
            stopServerScan();
            listener.closeConnector();
         }
      } catch (Exception e) {
         // Any failure while handling a command is shown as an alert that returns to this form.
         display.setCurrent(new Alert("Error",
               "Error occured. Please see log for details. " + e.getMessage(),
               null, AlertType.ERROR), this);
      }

   }

   private final Vector servers = new Vector();

   private void stopServerScan() {
      setTicker(null);
      // Read once into a local, so the null check and the join use the same lookup.
      ServerLookup l = this.lookup;
      if (l != null) {
         l.interrupt();
         try {
            // Waits for the lookup to end, so a new scan never overlaps the old one.
            l.join();
         } catch (InterruptedException ie) {
            Logger.warn(null, ie);
         }
      }
      this.lookup = null;
   }

   private void startServerScan() {
      stopServerScan();
      // Keeps item 0, this device's own entry.
      while (size() > 1) {
         delete(size() - 1);
      }
      servers.removeAllElements();
      setTicker(new Ticker("Scanning for bluetooth devices"));
      lookup = new ServerLookup(serverId, this);
      lookup.searchForServers();
   }

   private int getItemIndex(Item item) {
      for (int i = 0; i < size(); i++) {
         if (get(i) == item) {
            return i;
         }
      }
      return -1;
   }

   public void commandAction(Command c, Item item) {
      if (c == playCommand) {
         int index = getItemIndex(item);
         // An item no longer on the form, for example one removed by a refresh, is ignored.
         if (index < 0) {
            return;
         }
         stopServerScan();
         if (index == 0) {
            // server
            listener.startServer();
         } else {
            // For example, form index 3 selects servers.elementAt(2), the third server found.
            ServerInfo info = (ServerInfo) servers.elementAt(index - 1);
            listener.connectToServer(info);
         }
      }
   }

}
