/*
 * Contract for connecting, registering handlers by message name, sending messages and
 * disconnecting.
 */
package com.cisco.ngfw.messageinterface;

import com.cisco.ngfw.messages.MessageType;

public interface CommunicationInterface
{

    boolean connect();

    boolean registerHandler(String messageName, MsgHandler handler);

    boolean sendMsg(MessageType message);

    boolean disconnect();

}
