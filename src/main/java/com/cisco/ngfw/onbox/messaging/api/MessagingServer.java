/*
 * Declares the contract, with a version constant, for starting and stopping a messaging server.
 */
package com.cisco.ngfw.onbox.messaging.api;

public interface MessagingServer {

    public static final int VERSION = 1;

    void startServer(String ipAddress, int serverPortNo, int threadsCount, int port);

    void stopServer();

}
