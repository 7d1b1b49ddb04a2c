/*
 * Holds the overall outcome of a manager configuration request. It records a status of SUCCESS,
 * PARTIAL or FAILED, an error code and reason, a request timestamp, and a list of per-device
 * ConfigureManagerInfo entries. Two string constants name the request and response messages, and a
 * static map pairs error codes with reason text. toJson and fromJson move the object as JSON
 * through Jackson, leaving out null fields on output and ignoring unknown fields on input; the
 * class also implements Serializable. toString gives a one-line summary that shows only the size
 * of the device list.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * ConfigureManagerDetails object is class for storing information when we are configuring manager
 *
 */
public class ConfigureManagerDetails implements Serializable
{
    /**
     * A fixed serialVersionUID keeps Java-serialized forms compatible. Changing it makes objects
     * serialized earlier fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 5843975802099891202L;

    /**
     * The logger is static, so neither Java serialization nor Jackson includes it.
     */
    private static final Logger logger = LogUtil.getLogger(ConfigureManagerDetails.class);

    private ConfigureManagerDetailsStatus status;

    /*
     * Populated when ConfigureManagerDetailsStatus is failed
     */
    private String                        errorCode;
    private String                        errorReason;

    /*
     * Request timestamp, -1 when unset
     */
    private long timestamp;

    private List<ConfigureManagerInfo> configureManagerInfo = new ArrayList<ConfigureManagerInfo>();

    /*
     * Message names for receiving ConfigureManagerRequestDetails and sending ConfigureManagerResponseDetails
     */
    public static final String CONFIGURE_MANAGER_DETAILS_REQUEST = "Configure-Manager-Details-Request";
    public static final String CONFIGURE_MANAGER_DETAILS_RESPONSE = "Configure-Manager-Details-Response";

    public enum ConfigureManagerDetailsStatus
    {
        SUCCESS, PARTIAL, FAILED
    };
    
    /* Map of ErrorCode and ErrorReason */
    public static final Map<String, String> mapOfErrorCodesAndErrorReasons = new HashMap<String, String>();
    /**
     * Filled once when the class loads. As a static field, the map never appears in toJson output
     * or in a serialized object.
     */
    static
    {
        mapOfErrorCodesAndErrorReasons.put("errorCode000", "");
        mapOfErrorCodesAndErrorReasons.put("errorCode001", "Deployment is in progress");
        mapOfErrorCodesAndErrorReasons.put("errorCode002", "Invalid request format");
        mapOfErrorCodesAndErrorReasons.put("errorCode003", "Device is in standalone mode");
        mapOfErrorCodesAndErrorReasons.put("errorCode004", "Cluster or HA sync is in progress");
        mapOfErrorCodesAndErrorReasons.put("errorCode005", "Message router is null");
        mapOfErrorCodesAndErrorReasons.put("errorCode006", "Manager configured for few devices");
        mapOfErrorCodesAndErrorReasons.put("errorCode007", "Timeout while recieving responses");
        
    }

    public ConfigureManagerDetails ()
    {
        // Sets the -1 sentinel. Jackson builds objects through this constructor in fromJson, so
        // JSON without a timestamp field yields -1, while {"timestamp":42} yields 42.
        setTimestamp(-1);
    }

    /**
     * Stores the given list reference as is and takes the timestamp as passed, so the -1 default
     * does not apply here.
     */
    public ConfigureManagerDetails(ConfigureManagerDetailsStatus status, String errorCode,
            String errorReason, List<ConfigureManagerInfo> configureManagerInfo, long timestamp) {
        super();
        this.status = status;
        this.configureManagerInfo = configureManagerInfo;
        this.errorCode = errorCode;
        this.errorReason = errorReason;
        this.timestamp = timestamp;
    }

    public ConfigureManagerDetailsStatus getStatus()
    {
        return status;
    }

    public void setStatus(ConfigureManagerDetailsStatus status)
    {
        this.status = status;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(String errorCode)
    {
        this.errorCode = errorCode;
    }

    public String getErrorReason()
    {
        return errorReason;
    }

    public void setErrorReason(String errorReason)
    {
        this.errorReason = errorReason;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public List<ConfigureManagerInfo> getConfigureManagerInfo()
    {
        return configureManagerInfo;
    }

    public void setConfigureManagerInfo(List<ConfigureManagerInfo> configureManagerInfo)
    {
        this.configureManagerInfo = configureManagerInfo;
    }

    @Override
    public String toString()
    {
        // Calls size() on the list, so the list must be non-null. The no-argument constructor
        // starts it empty, but the setter and the five-argument constructor store whatever they
        // are given.
        return "Configure Manager status : " + status 
                + " Error Code : " + getErrorCode()
                + " Error Reason : " + getErrorReason()
                + " ConfigureManagerInfo list size is : " + getConfigureManagerInfo().size();
    }

    public String toJson()
    {
        // A new ObjectMapper is built on every call. Status is written by its enum name, for
        // example "PARTIAL", and every null property is left out; timestamp is a primitive long,
        // so it is always written.
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        String jsonString = null;
        try
        {
            jsonString = objectMapper.writeValueAsString(this);
        }
        catch (JsonProcessingException e)
        {
            logger.error("Error while generating json string", e);
            e.printStackTrace();
        }
        catch (Exception ex)
        {
            logger.error("Error while generating json string", ex);
            ex.printStackTrace();
        }

        // Stays null if writing failed, so callers receive null instead of an exception and must
        // check for it.
        return jsonString;
    }

    public static ConfigureManagerDetails fromJson(String jsonString) throws JsonParseException, IOException
    {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // Malformed text raises JsonParseException, while unknown properties are skipped. For
        // example, {"status":"FAILED","extra":1} gives status FAILED, timestamp -1 and an empty
        // device list. Nested configureManagerInfo entries are built through
        // ConfigureManagerInfo's own setters.
        ConfigureManagerDetails configureManagerDetails = objectMapper.readValue(jsonString, ConfigureManagerDetails.class);
        return configureManagerDetails;
    }

}
