/*
 * Adds a Node-Status-Request sender to CcmEmulator. The NodeStatus reply is handled by the
 * inherited handle(), which stores the reason and flips the request and response flags back.
 */
package com.cisco.ngfw.configdispatcher;

import com.cisco.ngfw.messageinterface.MsgHandler;
import com.cisco.ngfw.messages.AddressType;
import com.cisco.ngfw.messages.MessageType;

import org.apache.log4j.Logger;

public class CcmNodeStatusEmulator extends CcmEmulator implements MsgHandler {
    private final static Logger logger = Logger.getLogger(CcmNodeStatusEmulator.class);
    
    /**
     * Needs init() first, since the handler comes from getCommunicationHandler(). Sends from
     * client id 3 to client id 1 and updates the flags after the send.
     */
    public void sendNodeStatusRequestToCD(){
        final MessageType nodeStatusRequest = new MessageType();
        nodeStatusRequest.setName("Node-Status-Request");
        nodeStatusRequest.setMessageId("Node-Status-Request-Test-Message");

        AddressType from = new AddressType();
        from.setClientId(3);
        AddressType to = new AddressType();
        to.setClientId(1);
        nodeStatusRequest.setFrom(from);
        nodeStatusRequest.setTo(to);

        getCommunicationHandler().sendMsg(nodeStatusRequest);
        setSendNodeStatusRequestToCD(true);
        setRcvdNodeStatusResponseFromCD(false);
    }
}
