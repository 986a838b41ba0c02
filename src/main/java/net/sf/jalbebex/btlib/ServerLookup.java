/*
 * Runs a Bluetooth server search on its own thread. run starts an inquiry and blocks until
 * inquiryCompleted, then searches each found device for serverId one after another, blocking on
 * serviceSearchCompleted each time. The stack's discovery callbacks fill devices and records and
 * signal through lock and done, which turns the asynchronous JSR-82 calls into sequential steps.
 * Each matching record becomes a ServerInfo that is reported at once and also collected for the
 * final serverScanFinished call.
 */
package net.sf.jalbebex.btlib;

import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import net.sf.jalbebex.tools.Logger;

/**
 * Searches for the devices offering the service <code>serverId</code>: a general inquiry, then a
 * service search on each device found. Interrupting the thread cancels the search.
 */
public final class ServerLookup extends Thread implements DiscoveryListener {

   private final UUID serverId;

   private final ILookupListener listener;

   /**
    * Devices reported by the inquiry, read in order once it has completed.
    */
   private final Vector devices = new Vector();

   /**
    * Records from the current device's search; emptied before each new search so servers are not
    * reported twice.
    */
   private final Vector records = new Vector();

   /**
    * Guards done, which the discovery callbacks set when the inquiry or service search ends.
    */
   private final Object lock = new Object();

   private boolean done;

   /**
    * Set when any device's service search ends as not reachable, and passed once with the final
    * list.
    */
   private boolean timedOut;

   public ServerLookup(UUID serverId, ILookupListener listener) {
      this.serverId = serverId;
      this.listener = listener;
   }

   /**
    * Starts the search on this thread and returns at once.
    */
   public void searchForServers() {
      start();
   }

   /**
    * One inquiry followed by one search per device. On any exception other than an interrupt,
    * serverScanError is called and serverScanFinished still follows with the servers found so far.
    */
   public void run() {
      Vector servers = new Vector();
      DiscoveryAgent agent = null;
      // Holds the id of the latest service search so an interrupt can cancel it; -1 until the
      // first search starts.
      int searchId = -1;
      try {
         agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
         agent.startInquiry(DiscoveryAgent.GIAC, this);
         waitUntilDone();
         for (int i = 0; i < devices.size(); i++) {
            records.removeAllElements();
            searchId = agent.searchServices(null, new UUID[] { serverId },
                  (RemoteDevice) devices.elementAt(i), this);
            waitUntilDone();
            for (int j = 0; j < records.size(); j++) {
               ServerInfo server = new ServerInfo((ServiceRecord) records.elementAt(j));
               // Checked for each record, so an interrupt that arrives between waits stops the
               // reporting; an interrupted lookup sends no finish call.
               if (isInterrupted()) {
                  return;
               }
               servers.addElement(server);
               listener.serverFound(server);
            }
         }
      } catch (InterruptedException ie) {
         // Interrupted: the inquiry or service search still running is cancelled.
         agent.cancelInquiry(this);
         agent.cancelServiceSearch(searchId);
         return;
      } catch (Exception ex) {
         Logger.error("ServerLookup", ex);
         listener.serverScanError(ex);
      }
      listener.serverScanFinished(servers, timedOut);
   }

   /**
    * Consumes one completion signal. The loop guards against spurious wakeups, and resetting done
    * means the next wait needs a fresh finish call. Interrupting the thread while it waits throws
    * InterruptedException.
    */
   private void waitUntilDone() throws InterruptedException {
      synchronized (lock) {
         while (!done) {
            lock.wait();
         }
         done = false;
      }
   }

   /**
    * Runs on the stack's callback thread; notifyAll wakes run inside waitUntilDone.
    */
   private void finish() {
      synchronized (lock) {
         done = true;
         lock.notifyAll();
      }
   }

   public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
      devices.addElement(btDevice);
   }

   public void inquiryCompleted(int discType) {
      finish();
   }

   public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
      for (int i = 0; i < servRecord.length; i++) {
         records.addElement(servRecord[i]);
      }
   }

   public void serviceSearchCompleted(int transID, int respCode) {
      // Other response codes, such as completed or no records, simply end this device's search.
      if (respCode == SERVICE_SEARCH_DEVICE_NOT_REACHABLE) {
         timedOut = true;
      }
      finish();
   }

}
