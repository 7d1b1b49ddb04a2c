/*
 * Reports the outcome of a deployment step for one database and transaction: a db name, a
 * transaction id, a SUCCESS or FAILED status and an optional error code and reason. The two
 * constructors build two shapes: a name plus a transaction id with no status, or a transaction id
 * plus a status with no name. Either shape round-trips through Jackson JSON via toJson and
 * fromJson, and null fields are left out of the output.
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

public class ClusterSspDeployInfo implements Serializable {
    
    private static final long serialVersionUID = 557738484983940271L;

    private static final Logger logger = LogUtil.getLogger(ClusterSspDeployInfo.class);    
    
    private String dbName;
    
    /**
     * Primitive, so it defaults to 0 and toJson always writes it.
     */
    private long transactionId;
    
    private ClusterSspDeployStatus status;
    
    private String errorCode;

    private String errorReason;

    public static enum ClusterSspDeployStatus {
        SUCCESS, FAILED
    }
    
    /**
     * Holds the same keys and reasons as ClusterNodeInfo's table, but as a separate static map, so
     * changing one does not change the other.
     */
    public static final Map<String, String> mapOfErrorCodesAndErrorReasons = new HashMap<String, String>();
    static {
        mapOfErrorCodesAndErrorReasons.put("errorCode000", "");
        mapOfErrorCodesAndErrorReasons.put("errorCode001", "Received message is null");
        mapOfErrorCodesAndErrorReasons.put("errorCode002", "Invalid response received");
        mapOfErrorCodesAndErrorReasons.put("errorCode003", "Timeout while recieving responses");
    }
    
    public ClusterSspDeployInfo() {
    }
    
    /**
     * Status stays null and is omitted from the JSON. For example, ("db1", 42) writes only dbName
     * db1 and transactionId 42.
     */
    public ClusterSspDeployInfo(String dbName, long transactionId) {
        super();
        this.dbName = dbName;
        this.transactionId = transactionId;
    }
    
    /**
     * dbName stays null here, so the JSON carries only transactionId and status.
     */
    public ClusterSspDeployInfo(long transactionId, ClusterSspDeployStatus status) {
        super();
        this.transactionId = transactionId;
        this.status = status;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public ClusterSspDeployStatus getStatus() {
        return status;
    }

    public void setStatus(ClusterSspDeployStatus status) {
        this.status = status;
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
        return "DB Name :" + " " + dbName + " " + "Transaction id :" + " " + transactionId + " " + "Status :" + " " + status
               + " " + "Error Code :" + " " + errorCode + " " + "Error Reason :" + " " + errorReason;
    }
    
    public String toJson() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Returned as null when writing fails; the failure is only logged, with no stack trace
        // printed, unlike the other message classes.
        String jsonString = null;
        try {
            jsonString = objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException je) {
            logger.error("Error while generating json string", je);
        } catch (Exception ex) {
            logger.error("Error while generating json string", ex);
        }
        return jsonString;
    }
    
    /**
     * Unknown keys are ignored, but a status string other than SUCCESS or FAILED makes Jackson
     * throw while mapping the enum.
     */
    public static ClusterSspDeployInfo fromJson(String jsonString) throws JsonParseException, IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        ClusterSspDeployInfo clusterSspDeployInfo = objectMapper.readValue(jsonString, ClusterSspDeployInfo.class);
        return clusterSspDeployInfo;
    }
    
}
