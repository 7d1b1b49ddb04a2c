/*
 * Base contract the Ccm, Lina and App communicator interfaces extend: a boolean connect call and a
 * connected check.
 */
package com.cisco.ngfw.configdispatcher.interfaces;

public interface CommunicatorInterface {

    boolean connectToModule();

    boolean isConnected();

}
