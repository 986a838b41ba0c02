/*
 * Receives the user's choice made on the connection setup screen.
 */
package net.sf.jalbebex.ui;

import net.sf.jalbebex.btlib.ServerInfo;

public interface IConnectorListener {

   void startServer();

   void connectToServer(ServerInfo info);

   void closeConnector();

}
