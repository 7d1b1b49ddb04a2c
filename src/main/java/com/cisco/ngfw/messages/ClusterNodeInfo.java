/*
 * Describes one cluster node: serial, name, role text, IP address, uuid, chassis URL, a numeric
 * node id, and an optional per-node error code and reason. It is a plain Jackson bean. toJson
 * writes it through the getters, and fromJson builds it through the no-argument constructor and
 * the setters; the same getters shape it when it appears inside a ClusterNodeDetails list.
 * currentRole and errorCode are stored as free text, and nothing in this class checks them against
 * the role enum or the error table.
 */
package com.cisco.ngfw.messages;

import com.cisco.ngfw.utils.logger.LogUtil;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ClusterNodeInfo implements Serializable {

    /**
     * Must stay fixed for Java-serialized forms to remain loadable after compatible class changes.
     */
    private static final long serialVersionUID = -3219679330047986101L;

    private static final Logger logger = LogUtil.getLogger(ClusterNodeInfo.class);
    
    private String nodeSerial;

    private String nodeName;

    private String currentRole;

    private String ipAddress;

    private String uuid;

    private String chassisUrl;
    
    /**
     * Primitive, so it defaults to 0 and toJson always writes it, even when it was never set.
     */
    private int nodeId;
    
    /**
     * Null unless set; toJson then leaves out both error fields.
     */
    private String errorCode;
    
    private String errorReason;

    /**
     * Role enums that the node can have
     */
    public static enum CurrentRoleValue {
        ACTIVE,
        STANDBY,
        MASTER,
        SLAVE,
    }
    
    /**
     * Shared static table. Its keys repeat those in ClusterNodeDetails' table but map to different
     * reasons, so a code must be looked up in the table of the class that carries it.
     */
    public static final Map<String, String> mapOfErrorCodesAndErrorReasons = new HashMap<String, String>();
    static {
        mapOfErrorCodesAndErrorReasons.put("errorCode000", "");
        mapOfErrorCodesAndErrorReasons.put("errorCode001", "Received message is null");
        mapOfErrorCodesAndErrorReasons.put("errorCode002", "Invalid response received");
        mapOfErrorCodesAndErrorReasons.put("errorCode003", "Timeout while recieving responses");
    }
    
    /**
     * Required by Jackson in fromJson; every field starts null or 0.
     */
    public ClusterNodeInfo() {}
    
    
    /**
     * Leaves nodeId at 0 and the error fields null; the seven-argument form is the one that sets
     * nodeId.
     */
    public ClusterNodeInfo(String nodeSerial, String nodeName, String currentRole, String ipAddress, 
            String uuid, String chassisUrl) {
        super();
        this.nodeSerial = nodeSerial;
        this.nodeName = nodeName;
        this.currentRole = currentRole;
        this.ipAddress = ipAddress;
        this.uuid = uuid;
        this.chassisUrl = chassisUrl;
    }

    public ClusterNodeInfo(String nodeSerial, String nodeName, String currentRole, String ipAddress, 
            String uuid, String chassisUrl, int nodeId) {
        super();
        this.nodeSerial = nodeSerial;
        this.nodeName = nodeName;
        this.currentRole = currentRole;
        this.ipAddress = ipAddress;
        this.uuid = uuid;
        this.chassisUrl = chassisUrl;
        this.nodeId = nodeId;
    }

    public String getNodeSerial() {
        return nodeSerial;
    }

    public void setNodeSerial(String nodeSerial) {
        this.nodeSerial = nodeSerial;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getCurrentRole() {
        return currentRole;
    }

    public void setCurrentRole(String currentRole) {
        this.currentRole = currentRole;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getChassisUrl() {
        return chassisUrl;
    }

    public void setChassisUrl(String chassisUrl) {
        this.chassisUrl = chassisUrl;
    }

    public int getNodeId() {
        return nodeId;
    }

    public void setNodeId(int nodeId) {
        this.nodeId = nodeId;
    }
    
    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(String errorReason) {
        this.errorReason = errorReason;
    }

    @Override
    public String toString() {
        // Prints every field, with unset ones shown as the text null, whereas toJson leaves null
        // fields out entirely; nodeId always shows a number.
        return "Node Serial :" + " " + nodeSerial + " " + 
               "Node Name :" + " " + nodeName + " " + 
               "Current Role :" + " " + currentRole + " " +
               "Ip Address :" + " " + ipAddress + " " +
               "UUID :" + " " + uuid + " " + 
               "Chassis URL :" + " " + chassisUrl + " " + 
               "Node Id :" + " " + nodeId + " " +
               "Error Code :" + " " + errorCode + " " +
               "Error Reason :" + " " + errorReason;
    }
    
    public String toJson() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Returned as null if Jackson fails to write the object, after the error is logged and the
        // stack trace printed.
        String jsonString = null;
        try {
            jsonString = objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            logger.error("Error while generating json string", e);
            e.printStackTrace();
        } catch (Exception ex) {
            logger.error("Error while generating json string", ex);
            ex.printStackTrace();
        }
        return jsonString;
    }
    
    /**
     * Unknown keys are ignored, absent keys leave a field at null or 0, and malformed JSON throws
     * to the caller.
     */
    public static ClusterNodeInfo fromJson(String jsonString) throws JsonParseException, IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        ClusterNodeInfo clusterNodeInfo = objectMapper.readValue(jsonString, ClusterNodeInfo.class);
        return clusterNodeInfo;
    }

}
