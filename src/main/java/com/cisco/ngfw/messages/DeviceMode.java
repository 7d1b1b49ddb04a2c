/*
 * Records a device's mode, the name of its pair, its role in that pair and a timestamp, and maps
 * the object to and from JSON through Jackson bean binding on its getters and setters. Both
 * constructors start the timestamp at -1. readValue uses the no-argument constructor to build an
 * instance before filling in its properties.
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

import org.apache.log4j.Logger;

public class DeviceMode implements Serializable {
    private static final long serialVersionUID = 7728662108649693847L;
    private static final Logger logger = LogUtil.getLogger(DeviceMode.class);
    
    /**
     * DEVICE_MODE, PAIR_NAME, NODE_ROLE and TIMESTAMP equal the JSON property names Jackson
     * derives from the getters, so renaming a getter would break that match.
     */
    public static final String DEVICE_MODE_REQUEST  = "Device-Mode-Request";
    public static final String DEVICE_MODE_NAME = "DeviceMode";
    public static final String DEVICE_MODE = "deviceMode";
    public static final String PAIR_NAME = "pairName";
    public static final String NODE_ROLE = "nodeRole";
    public static final String TIMESTAMP = "timestamp";

    public enum DeviceModeValue {
        STANDALONE, HA, CLUSTER, BOOTSTRAP_IN_PROGRESS, ERROR
    }

    /*
     * Mode of the device: standalone, HA, cluster, bootstrap in progress or error.
     */
    private DeviceModeValue deviceMode;

    /*
     * Name of the HA/Cluster pair this device belongs to.
     */
    private String pairName;

    /*
     * Role of the device in the HA/Cluster pair.
     */
    private String nodeRole;
    
    /**
     * Starts at -1 in both constructors. Being a primitive, it always appears in the JSON, unlike
     * the object fields, which are dropped when null.
     */
    private long timestamp;

    public DeviceMode() {
        setTimestamp(-1);
    }
    
    public DeviceMode(DeviceModeValue deviceMode, String pairName, String nodeRole) {
        this.deviceMode = deviceMode;
        this.pairName = pairName;
        this.nodeRole = nodeRole;
        setTimestamp(-1);
    }

    public DeviceModeValue getDeviceMode() {
        return deviceMode;
    }

    public void setDeviceMode(DeviceModeValue deviceMode) {
        this.deviceMode = deviceMode;
    }

    public String getPairName() {
        return pairName;
    }

    public void setPairName(String pairName) {
        this.pairName = pairName;
    }

    public String getNodeRole() {
        return nodeRole;
    }

    public void setNodeRole(String nodeRole) {
        this.nodeRole = nodeRole;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
   
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    @Override
    public String toString() {
        // Prints null if deviceMode is null.
        return "Device mode : " + this.deviceMode + " PairName : " + this.pairName
                + " Node Role : " + this.nodeRole;

    }
    
    /**
     * Null properties are left out, so new DeviceMode(HA, "p1", null) yields deviceMode "HA" (the
     * constant name), pairName "p1" and timestamp -1, with no nodeRole key. Any failure is logged
     * and printed, and the method then returns null instead of throwing.
     */
    public String toJson() {
        ObjectMapper m = new ObjectMapper();
        m.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        m.setSerializationInclusion(JsonInclude.Include.NON_NULL);        
        String jsonString = null;
        try {
            jsonString = m.writeValueAsString(this);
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
     * Unknown JSON keys are ignored rather than rejected, and missing keys leave the defaults
     * (timestamp -1, other fields null). A deviceMode name that matches no constant makes
     * readValue throw.
     */
    public static DeviceMode fromJson(String jsonString) throws JsonParseException,
                                                                    IOException {
        ObjectMapper m = new ObjectMapper();
        DeviceMode deviceMode = null;
        m.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        m.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        deviceMode = m.readValue(jsonString, DeviceMode.class);
        return deviceMode;
    }
    
}
