/*
 * Carries a rollback request's transaction id and timestamp, and the reply's status and error
 * details, converted to and from JSON with Jackson. toJson leaves out null fields, so a request
 * with no status or error carries only the id and timestamp. fromJson ignores unknown fields. Both
 * methods build a new ObjectMapper on every call.
 */
package com.cisco.ngfw.messages;

import com.cisco.ngfw.utils.logger.LogUtil;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * SSP rollback request from the HA active unit and the standby's answer to it, sent as JSON in a
 * clustering message.
 */
public class ClusterSspRollbackInfo implements Serializable {

    private static final long serialVersionUID = -2716930412087466127L;

    private static final Logger logger = LogUtil.getLogger(ClusterSspRollbackInfo.class);

    /**
     * Boxed, so an unset id stays null and toJson leaves it out.
     */
    private Long transactionId;

    /**
     * Primitive, so it is always written, and is written as 0 when unset.
     */
    private long timestamp;

    private ClusterSspRollbackStatus status;

    private String errCode;

    private String errMsg;

    public static enum ClusterSspRollbackStatus {
        SUCCESS, FAILURE
    }

    public Long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(Long transactionId) {
        this.transactionId = transactionId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public ClusterSspRollbackStatus getStatus() {
        return status;
    }

    public void setStatus(ClusterSspRollbackStatus status) {
        this.status = status;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    @Override
    public String toString() {
        return "Transaction id : " + transactionId + " Status : " + status + " Error Code : " + errCode + " Error Message : " + errMsg;
    }

    public String toJson() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        String jsonString = null;
        try {
            // On any failure the error is logged and null is returned, so callers must check for
            // null.
            jsonString = objectMapper.writeValueAsString(this);
        } catch (Exception ex) {
            logger.error("Error while generating json string", ex);
        }
        return jsonString;
    }

    public static ClusterSspRollbackInfo fromJson(String jsonString) throws JsonParseException, IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        // Extra fields in the JSON are skipped instead of failing; missing fields keep their
        // defaults, null or 0 for timestamp.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper.readValue(jsonString, ClusterSspRollbackInfo.class);
    }
}
