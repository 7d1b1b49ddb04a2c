/*
 * Describes the manager configuration outcome for one device, identified by node serial. It
 * records a SUCCESS or FAILED status, the manager IP address, key, role and natId, flags for
 * adding a manager and for a manager already present, and an error code and reason. A static map
 * pairs error codes with reason text. toJson and fromJson convert instances to and from JSON
 * through Jackson, leaving out null fields on output and ignoring unknown fields on input; the
 * class also implements Serializable.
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

/**
 * 
 * ConfigureManagerInfo object is class for storing information of each device
 *
 */
public class ConfigureManagerInfo implements Serializable {
    private static final long serialVersionUID = 6572947668886375383L;
    /**
     * The logger is static, so it is left out of both Java serialization and the JSON output.
     */
    private static final Logger logger = LogUtil.getLogger(ConfigureManagerInfo.class);
    private ConfigureManagerInfoStatus status;

    private String nodeSerial;
    private String managerIpAddress;
    /**
     * toString does not print this key; it shows only whether one is set.
     */
    private String key;
    private String role;
    private String natId;
    /**
     * Jackson derives the JSON properties addManager and managerPresent from the
     * isAddManager/setAddManager and isManagerPresent/setManagerPresent pairs, not from the field
     * names. Both are primitives, so they default to false and are always written, since NON_NULL
     * drops only null values.
     */
    private boolean isAddManager;
    private boolean isManagerPresent;

    /**
     * Populated when ConfigureManagerInfoStatus is failed
     */
    private String errorCode;
    private String errorReason;

    /* Map of ErrorCode and ErrorReason */
    public static final Map<String, String> mapOfErrorCodesAndErrorReasons = new HashMap<String, String>();
    /**
     * Filled once when the class loads. These codes are separate from those in
     * ConfigureManagerDetails, where the same key, for example errorCode001, maps to different
     * text.
     */
    static
    {
        mapOfErrorCodesAndErrorReasons.put("errorCode000", "");
        mapOfErrorCodesAndErrorReasons.put("errorCode001", "Received message is null");
        mapOfErrorCodesAndErrorReasons.put("errorCode002", "Invalid response received");
        mapOfErrorCodesAndErrorReasons.put("errorCode003", "Timeout while recieving responses");
        mapOfErrorCodesAndErrorReasons.put("errorCode004", "Manager is already present");
        mapOfErrorCodesAndErrorReasons.put("errorCode005", "Invalid arguements received");
    }

    /**
     * Jackson writes and reads the status as the constant's name, SUCCESS or FAILED.
     */
    public enum ConfigureManagerInfoStatus {
        SUCCESS, FAILED
    };

    /**
     * Jackson needs this no-argument constructor to build instances in fromJson; every field
     * starts out null or false.
     */
    public ConfigureManagerInfo() {

    }

    /**
     * Sets only the status, node serial and error fields. The manager address, key, role and natId
     * stay null, and both flags stay false.
     */
    public ConfigureManagerInfo(ConfigureManagerInfoStatus status, String nodeSerial, String errorCode,
                                String errorReason) {
        super();
        this.status = status;
        this.nodeSerial = nodeSerial;
        this.errorCode = errorCode;
        this.errorReason = errorReason;
    }

    public ConfigureManagerInfoStatus getStatus() {
        return status;
    }

    public void setStatus(ConfigureManagerInfoStatus status) {
        this.status = status;
    }

    public String getNodeSerial() {
        return nodeSerial;
    }

    public void setNodeSerial(String nodeSerial) {
        this.nodeSerial = nodeSerial;
    }

    public String getManagerIpAddress() {
        return managerIpAddress;
    }

    public void setManagerIpAddress(String managerIpAddress) {
        this.managerIpAddress = managerIpAddress;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getNatId() {
        return natId;
    }

    public void setNatId(String natId) {
        this.natId = natId;
    }

    public boolean isAddManager() {
        return isAddManager;
    }

    public void setAddManager(boolean isAddManager) {
        this.isAddManager = isAddManager;
    }

    public boolean isManagerPresent() {
        return isManagerPresent;
    }

    public void setManagerPresent(boolean isManagerPresent) {
        this.isManagerPresent = isManagerPresent;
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
        // Any field that is unset prints as the text null.
        return "Status : " + status 
                + " NodeSerial : " + nodeSerial
                + " Manager Ip Address : " + managerIpAddress
                + " Key : " + (key == null ? null : "****")
                + " Role : " + role
                + " Nat Id : " + natId
                + " Is AddManager : " + isAddManager
                + " Is Manager present : " + isManagerPresent 
                + " Error Code : " + errorCode
                + " Error Reason : " + errorReason;
    }

    /**
     * Jackson reads the key through getKey, so toJson writes it unmasked whenever it is non-null,
     * unlike toString. Null fields are left out. On failure the method logs the error and returns
     * null.
     */
    public String toJson() {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        String jsonString = null;
        try {
            jsonString = objectMapper.writeValueAsString(this);
        }
        catch (JsonProcessingException e) {
            logger.error("Error while generating json string", e);
            e.printStackTrace();
        }
        catch (Exception ex) {
            logger.error("Error while generating json string", ex);
            ex.printStackTrace();
        }

        return jsonString;
    }

    public static ConfigureManagerInfo fromJson(String jsonString) throws JsonParseException, IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // For example, {"nodeSerial":"N1","status":"FAILED","x":0} gives node serial N1 and status
        // FAILED, ignores x, and leaves both flags false. A status value other than SUCCESS or
        // FAILED makes the read throw.
        ConfigureManagerInfo configureManagerInfo = objectMapper.readValue(jsonString, ConfigureManagerInfo.class);
        return configureManagerInfo;
    }

}
