/*
 * Turns a found service record into the name shown to the player; the constructor is
 * package-private, so only the lookup's package can build one.
 */
package net.sf.jalbebex.btlib;

import java.io.IOException;

import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * One server found by the lookup.
 */
public final class ServerInfo {

   /**
    * The remote device's friendly name, or its Bluetooth address where the name can't be read.
    */
   public final String displayableName;

   ServerInfo(ServiceRecord record) {
      RemoteDevice device = record.getHostDevice();
      String name = null;
      try {
         // false asks for the name without forcing a new request to the device; an IOException
         // leaves name null, and the address is used below.
         name = device.getFriendlyName(false);
      } catch (IOException e) {
         // The address is shown instead.
      }
      this.displayableName = name != null ? name : device.getBluetoothAddress();
   }

}
