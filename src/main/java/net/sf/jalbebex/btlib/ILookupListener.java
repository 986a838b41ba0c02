/*
 * Callbacks through which a lookup reports each server as it is found, any error, and then the
 * full list with whether any device was out of reach.
 */
package net.sf.jalbebex.btlib;

import java.util.Vector;

/**
 * Receives the results of a server lookup, on the lookup's own thread.
 */
public interface ILookupListener {

   void serverFound(ServerInfo server);

   void serverScanError(Exception ex);

   void serverScanFinished(Vector servers, boolean timedOut);

}
