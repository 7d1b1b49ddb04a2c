/*
 * Holds the three parts of a message endpoint address, client, node and instance, any of which may
 * be left null.
 */
package com.cisco.ngfw.messages;

public class AddressType {
    /**
     * Boxed Integer rather than int, so a part that was never set stays null instead of reading as
     * 0.
     */
    private Integer clientId;
    private Integer nodeId;
    private Integer instanceId;
        
    /** Builds indication that this class is bound in a package that involves multiple class. */
    public static final String JiBX_bindingList = "|com.cisco.ngfw.messages.JiBX_common_msg_bindingFactory|";

    public Integer getClientId() {
        return clientId;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    public Integer getNodeId() {
        return nodeId;
    }

    public void setNodeId(Integer nodeId) {
        this.nodeId = nodeId;
    }

    public Integer getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(Integer instanceId) {
        this.instanceId = instanceId;
    }
}
