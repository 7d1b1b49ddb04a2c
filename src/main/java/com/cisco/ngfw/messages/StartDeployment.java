/*
 * Holds the parameters of one deployment (paths, transaction id, archivable flag, type and receive
 * timestamp) and offers two serialized forms: a string map through convertToMap and
 * convertFromMap, and hand-built JSON through toJson and fromJson. Only the map form carries the
 * receive timestamp, so that value is lost on a JSON round trip. The same object also tracks
 * progress through the lina CLI log chunks. A caller first calls setNumOfCliChunks, then loops on
 * areChunksRemaining and incrementIndex. The chunk state, linaLog and errorIndex appear in neither
 * serialized form.
 */
package com.cisco.ngfw.messages;

import com.cisco.ngfw.utils.logger.LogUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A class used for start deployments.
 */
@JsonIgnoreProperties(value = { "initialized" })
public class StartDeployment {
    private static final Logger logger = LogUtil.getLogger(StartDeployment.class);

    public static final String DEPLOYMENT_DATABASE = "deploymentDatabase";
    public static final String DEPLOYMENT_PATH = "deploymentPath";
    public static final String TRANSACTION_ID = "transactionId";
    public static final String ARCHIVABLE = "archivable";
    public static final String MSG_RECEIVED_TIMESTAMP_ON_CD = "messageReceivedTimestampOnCD";
    public static final String DEPLOYMENT_TYPE = "deploymentType";

    private String deploymentDatabase;
    private String deploymentPath;
    private long transactionId;
    // The value -1 means setNumOfCliChunks has not been called yet, and isInitialized tests for
    // exactly this value.
    private int linaCliChunkCount = -1;
    // Is 0 before initialization and 1 right after it, so chunk positions are 1-based.
    private int currentIndex = 0;
    private int errorIndex = -1;
    private String linaLog = null;
    // Defaults to true, so a map or JSON without the archivable entry leaves the deployment
    // archivable.
    private boolean isArchivable = true;
    private long messageReceivedTimestampOnCD;
    private String deploymentType = null;

    /**
     * @return the messageReceivedTimestampOnCD
     */
    public long getMessageReceivedTimestampOnCD() {
        return messageReceivedTimestampOnCD;
    }

    /**
     * @param messageReceivedTimestampOnCD the messageReceivedTimestampOnCD to set
     */
    public void setMessageReceivedTimestampOnCD(long messageReceivedTimestampOnCD) {
        this.messageReceivedTimestampOnCD = messageReceivedTimestampOnCD;
    }

    public String getDeploymentDatabase() {
        return deploymentDatabase;
    }

    /**
     * Set the deployment database.
     * 
     * @param deploymentDatabase
     *            The directory path to the deployment database
     *            files.
     */
    public void setDeploymentDatabase(String deploymentDatabase) {
        this.deploymentDatabase = deploymentDatabase;
    }

    public String getDeploymentPath() {
        return deploymentPath;
    }

    /**
     * Set the deployment path.
     * 
     * @param deploymentPath
     *            The directory path to the deployment
     *            files(everything not the database).
     */
    public void setDeploymentPath(String deploymentPath) {
        this.deploymentPath = deploymentPath;
    }

    public long getTransactionId() {
        return transactionId;
    }

    /**
     * Set the transaction id.
     * 
     * @param transactionId
     *            The unique id for the deployment.
     */
    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    // Every value is stored as a string. For example, transactionId 42 becomes "42" and
    // isArchivable becomes "true" or "false". Null paths or a null type are stored as null values,
    // which HashMap permits.
    public Map<String, String> convertToMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put(DEPLOYMENT_DATABASE, deploymentDatabase);
        map.put(DEPLOYMENT_PATH, deploymentPath);
        map.put(TRANSACTION_ID, String.valueOf(transactionId));
        map.put(MSG_RECEIVED_TIMESTAMP_ON_CD, String.valueOf(messageReceivedTimestampOnCD));
        map.put(ARCHIVABLE, String.valueOf(isArchivable));
        map.put(DEPLOYMENT_TYPE, deploymentType);
        return map;
    }

    /**
     * Convert from a simple string map.
     * 
     * @param map
     *            A string map holding the deployment properties.
     * @return The generated object; a RuntimeException is thrown if required properties are missing.
     */
    public static StartDeployment convertFromMap(Map<String, String> map) {
        StartDeployment startDeployment = new StartDeployment();
        // Only key presence is checked. A required key mapped to null still passes, and a null or
        // non-numeric transactionId then makes Long.parseLong throw NumberFormatException instead
        // of the RuntimeException below.
        if (map.containsKey(DEPLOYMENT_DATABASE) && map.containsKey(TRANSACTION_ID) && map.containsKey(DEPLOYMENT_PATH)) {
            startDeployment.setDeploymentPath(map.get(DEPLOYMENT_PATH));
            startDeployment.setDeploymentDatabase(map.get(DEPLOYMENT_DATABASE));
            startDeployment.setTransactionId(Long.parseLong(map.get(TRANSACTION_ID)));
            if (map.get(ARCHIVABLE) != null) {
                // Boolean.parseBoolean yields true only for "true" in any letter case. Any other
                // text, such as "yes", sets archivable to false.
                startDeployment.setArchivable(Boolean.parseBoolean(map.get(ARCHIVABLE)));
            }
            if (null != map.get(MSG_RECEIVED_TIMESTAMP_ON_CD)) {
                // A present but non-numeric timestamp makes Long.parseLong throw
                // NumberFormatException.
                startDeployment.setMessageReceivedTimestampOnCD(Long.parseLong(map.get(MSG_RECEIVED_TIMESTAMP_ON_CD)));
            }
            if (null != map.get(DEPLOYMENT_TYPE)) {
                startDeployment.setDeploymentType(map.get(DEPLOYMENT_TYPE));
            }
        } else {
            throw new RuntimeException("Trying to cast start deployment from message but it does not have all the required properties");
        }
        return startDeployment;
    }

    /**
     * Convert this object to json.
     * 
     * @return A string containing the json.
     */
    public String toJson() {
        // Fields are written with a streaming generator in a fixed order: transactionId,
        // deploymentPath, deploymentDatabase, archivable, deploymentType. A null string is written
        // as JSON null. Write and close errors are logged and not thrown.
        JsonFactory factory = new JsonFactory();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        JsonGenerator jsonGenerator = null;
        try {
            jsonGenerator = factory.createGenerator(buffer);
        } catch (IOException e1) {
            logger.error("Exception received when creating JsonFactory", e1);
        }
        try {
            jsonGenerator.writeStartObject();
            jsonGenerator.writeNumberField(TRANSACTION_ID, transactionId);
            jsonGenerator.writeStringField(DEPLOYMENT_PATH, deploymentPath);
            jsonGenerator.writeStringField(DEPLOYMENT_DATABASE, deploymentDatabase);
            jsonGenerator.writeBooleanField(ARCHIVABLE, isArchivable);
            jsonGenerator.writeStringField(DEPLOYMENT_TYPE, deploymentType);
            jsonGenerator.writeEndObject();
        } catch (IOException e) {
            logger.error("IO exception when writing out JSON object", e);
        }

        try {
            // The generator buffers its output, so it must be closed, which flushes it, before the
            // buffer is read below.
            jsonGenerator.close();
        } catch (IOException e) {
            logger.error("IO exception when closing JSON Generator", e);
        }
        return buffer.toString();
    }

    /**
     * Re-generate the object from json.
     * 
     * @param jsonString
     *            The string containing the json.
     * @return The re-generated object; an unrecognized field raises an IllegalStateException.
     */
    public static StartDeployment fromJson(String jsonString) throws JsonParseException, IOException {
        StartDeployment startDeployment = new StartDeployment();
        JsonFactory factory = new JsonFactory();
        JsonParser jsonParser = factory.createParser(jsonString);
        // The first call consumes the opening brace. Each loop pass then reads a field name and
        // steps onto its value, so only a flat object of scalar values is read.
        jsonParser.nextToken();
        // For example, {"transactionId":7,"archivable":false} yields transactionId 7 and
        // archivable false, and leaves the paths and type null.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jsonParser.getCurrentName();
            jsonParser.nextToken();
            if (DEPLOYMENT_PATH.equals(fieldname)) {
                startDeployment.setDeploymentPath(jsonParser.getValueAsString());
            } else if (TRANSACTION_ID.equals(fieldname)) {
                // getLongValue requires a numeric token. A value written as a JSON string raises a
                // parse exception.
                startDeployment.setTransactionId(jsonParser.getLongValue());
            } else if (DEPLOYMENT_DATABASE.equals(fieldname)) {
                startDeployment.setDeploymentDatabase(jsonParser.getValueAsString());
            } else if (ARCHIVABLE.equals(fieldname)) {
                // getBooleanValue requires a JSON true or false token, so a quoted "true" raises a
                // parse exception.
                startDeployment.setArchivable(jsonParser.getBooleanValue());
            } else if (DEPLOYMENT_TYPE.equals(fieldname)) {
                startDeployment.setDeploymentType(jsonParser.getValueAsString());
            } else {
                // Any field not listed above stops parsing, including
                // messageReceivedTimestampOnCD, which toJson never writes.
                throw new IllegalStateException("Unrecognized field '" + fieldname + "'!");
            }
        }
        jsonParser.close();
        return startDeployment;
    }

    public boolean isInitialized() {
        if (linaCliChunkCount == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Set the number of chunks the lina cli log has been split into.
     * 
     * @param numChunks
     *            The number of chunks.
     */
    public void setNumOfCliChunks(int numChunks) {
        // Calling this again restarts iteration at the first chunk. Passing -1 returns the object
        // to the uninitialized state.
        linaCliChunkCount = numChunks;
        currentIndex = 1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean areChunksRemaining() {
        // With a count of 3, this is true while the index is 1, 2 or 3 and false after the third
        // increment. With a count of 0 it is false at once.
        return isInitialized() && currentIndex <= linaCliChunkCount;
    }

    public void incrementIndex() {
        // No bounds are checked, so the index can move past the count or move up from 0 before
        // initialization.
        ++currentIndex;
    }

    public void setLinaLog(String linaLog) {
        this.linaLog = linaLog;
    }

    public String getLinaLog() {
        return linaLog;
    }

    public boolean isArchivable() {
        return isArchivable;
    }

    public void setArchivable(boolean isArchivable) {
        this.isArchivable = isArchivable;
    }

    public int getErrorIndex() {
        return errorIndex;
    }

    public void setErrorIndex(int errorIndex) {
        this.errorIndex = errorIndex;
    }

    public String getDeploymentType() {
        return deploymentType;
    }

    public void setDeploymentType(String deploymentType) {
        this.deploymentType = deploymentType;
    }
}
