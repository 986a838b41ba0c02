/*
 * Static helpers about the local Bluetooth device; the private constructor keeps the class from
 * being instantiated.
 */
package net.sf.jalbebex.btlib;

import javax.bluetooth.LocalDevice;

import net.sf.jalbebex.tools.Logger;

/**
 * This device's side of a connection.
 */
public final class Peer {

   private Peer() {
   }

   /**
    * Returns this device's Bluetooth friendly name, or null when the Bluetooth stack can't be had.
    */
   public static String getDeviceName() {
      try {
         return LocalDevice.getLocalDevice().getFriendlyName();
      } catch (Exception e) {
         // Any exception from the stack is logged at error level and turned into a null result, so
         // callers must check for null.
         Logger.error("Peer.getDeviceName()", e);
         return null;
      }
   }

}
