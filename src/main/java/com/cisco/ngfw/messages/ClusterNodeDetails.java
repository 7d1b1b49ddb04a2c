/*
 * Carries the result of a cluster node details query: an overall status, an optional error code
 * and reason, a timestamp and a list of per-node ClusterNodeInfo entries. Instances travel as
 * JSON. toJson writes the bean through its getters, and fromJson rebuilds it through the
 * no-argument constructor and the setters, so a property survives a round trip only if it has a
 * matching getter and setter. Each list entry becomes a nested JSON object built from
 * ClusterNodeInfo's own getters. The static error table and the name constants are not written
 * into the JSON.
 */
package com.cisco.ngfw.messages;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ClusterNodeDetails implements Serializable {
    
    /**
     * Kept fixed so that Java-serialized forms stay readable after compatible changes to the
     * class; changing it makes older serialized forms fail to load.
     */
    private static final long serialVersionUID = 725841801583358179L;

    private static final Logger logger = Logger.getLogger(ClusterNodeDetails.class);

    private ClusterNodeDetailsStatus status;

    private String requestType;
    
    private String queryDeviceUuid;
    
    private String errorCode;
    
    private String errorReason;
    
    private long timestamp;
    
    /**
     * Starts empty, so a default-built object reports size 0 in toString. The five-argument
     * constructor and the setter store the caller's list reference instead, and toString needs
     * that list to be non-null because it calls size().
     */
    private List<ClusterNodeInfo> clusterNodeInfoList = new ArrayList<ClusterNodeInfo>();
    
    public static enum ClusterNodeDetailsStatus {
        SUCCESS,
        PARTIAL,
        FAILED
    }
    
    public static enum ClusterNodeDetailsRequestType {
        ALL,
        LIST
    }
    
    public static final String CLUSTER_NODE_DETAILS_REQUEST  = "Cluster-Node-Details-Request";
    
    public static final String CLUSTER_NODE_DETAILS_RESPONSE = "Cluster-Node-Details-Response";
    
    /**
     * Shared by every caller in the JVM; Jackson skips static fields, so this table never appears
     * in toJson output.
     */
    public static final Map<String, String> mapOfErrorCodesAndErrorReasons = new HashMap<String, String>();

    static {
        mapOfErrorCodesAndErrorReasons.put("errorCode000", "");
        mapOfErrorCodesAndErrorReasons.put("errorCode001", "Deployment is in progress");
        mapOfErrorCodesAndErrorReasons.put("errorCode002", "Invalid request format");
        mapOfErrorCodesAndErrorReasons.put("errorCode003", "Device is in standalone mode");
        mapOfErrorCodesAndErrorReasons.put("errorCode004", "Cluster or HA sync is in progress");
        mapOfErrorCodesAndErrorReasons.put("errorCode005", "Message router is null");
        mapOfErrorCodesAndErrorReasons.put("errorCode006", "Node info received for few devices");
        mapOfErrorCodesAndErrorReasons.put("errorCode007", "Timeout while recieving responses");
    }
    
    /**
     * fromJson uses this constructor, so a JSON document with no timestamp key yields -1 here
     * rather than 0.
     */
    public ClusterNodeDetails() {
        this.setTimestamp(-1);
    }
    
    /**
     * Leaves requestType and queryDeviceUuid null, so toJson omits them until their setters are
     * called.
     */
    public ClusterNodeDetails(ClusterNodeDetailsStatus status, String errorCode, String errorReason, 
            List<ClusterNodeInfo> clusterNodeInfoList, long timestamp) {
        super();
        this.status = status;
        this.clusterNodeInfoList = clusterNodeInfoList;
        this.errorCode = errorCode;
        this.errorReason = errorReason;
        this.timestamp = timestamp;
    }

    public ClusterNodeDetailsStatus getStatus() {
        return status;
    }

    public void setStatus(ClusterNodeDetailsStatus status) {
        this.status = status;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getQueryDeviceUuid() {
        return queryDeviceUuid;
    }

    public void setQueryDeviceUuid(String queryDeviceUuid) {
        this.queryDeviceUuid = queryDeviceUuid;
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
    
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public List<ClusterNodeInfo> getClusterNodeInfoList() {
        return clusterNodeInfoList;
    }

    public void setClusterNodeInfoList(List<ClusterNodeInfo> clusterNodeInfoList) {
        this.clusterNodeInfoList = clusterNodeInfoList;
    }

    @Override
    public String toString() {
        // Prints the status enum name, or null when it is unset, and only the size of the node
        // list, not its entries.
        return "Cluster Node :" + " " + status + " "  + 
               "Error Code :" + " " + getErrorCode() + " " +
               "Error Reason :" + " " + getErrorReason() + " " + "ClusterNodeInfo list size is :" + " " + getClusterNodeInfoList().size();
    }
    
    public String toJson() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Null properties are dropped but empty ones are kept. For example, a default object with
        // only status SUCCESS set writes status, timestamp -1 and an empty clusterNodeInfoList.
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Stays null if writing fails, so callers get null instead of an exception; the error is
        // logged and its stack trace is printed.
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
     * Malformed input propagates as JsonParseException or another IOException. Keys with no
     * matching setter are ignored, and absent keys keep the defaults set by the no-argument
     * constructor.
     */
    public static ClusterNodeDetails fromJson(String jsonString) throws JsonParseException, IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        ClusterNodeDetails clusterNodeDetails = objectMapper.readValue(jsonString, ClusterNodeDetails.class);
        return clusterNodeDetails;
    }
}
