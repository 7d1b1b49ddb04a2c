/*
 * Carries a transaction id, a status of the type defined in DeploymentStatus and a folder base
 * path, and converts them to and from a string map and a flat JSON object. As in DeploymentStatus,
 * the map form stores the status display value and reads it back with Status.convert, while the
 * JSON form stores the constant name and reads it back with valueOf. The status must be set before
 * convertToMap or toJson is called, since both call a method on it.
 */
package com.cisco.ngfw.messages;

import com.cisco.ngfw.utils.logger.LogUtil;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeploymentStatusUpdate {
    private static final Logger logger = LogUtil.getLogger(DeploymentStatusUpdate.class);            
    static final String TRANSACTION_ID = "transactionId";
    static final String STATUS = "status";
    static final String TRANSACTION_FOLDER_BASE_PATH = "transactionFolderBasePath";
    
    private long transactionId;   
    private DeploymentStatus.Status status;
    private String transactionFolderBasePath;
    
    /**
     * Produces exactly three entries. A null folder path is stored as a null value under its key,
     * which convertFromMap still accepts because it checks only that the key is present.
     */
    public Map<String, String> convertToMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put(TRANSACTION_ID, String.valueOf(this.transactionId));        
        map.put(STATUS, this.status.getValue());
        map.put(TRANSACTION_FOLDER_BASE_PATH, this.transactionFolderBasePath);
        return map;
    }

    /**
     * Returns null after logging the first missing key; a non-numeric transactionId throws
     * NumberFormatException, and unmatched status text leaves status null.
     */
    public static DeploymentStatusUpdate convertFromMap(Map<String, String> map) {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add(TRANSACTION_ID);
        fieldNames.add(STATUS);
        fieldNames.add(TRANSACTION_FOLDER_BASE_PATH);
        for (String field : fieldNames) {
            if (!map.containsKey(field)) {
                logger.error("When translating map to Deployment status field'" + field
                        + "' was not found returning null");
                return null;
            }
        }
        DeploymentStatusUpdate deploymentStatus = new DeploymentStatusUpdate();
        deploymentStatus.setTransactionId(Long.parseLong(map.get(TRANSACTION_ID)));        
        deploymentStatus.setStatus(DeploymentStatus.Status.convert(map.get(STATUS)));
        deploymentStatus.setTransactionFolderBasePath(map.get(TRANSACTION_FOLDER_BASE_PATH));
        return deploymentStatus;
    }

    /**
     * Convert a DeploymentStatusUpdate object to a Json string.
     * 
     * @return String representation of an deployment status update Json message.
     */
    public String toJson() {

        // Buffers output in memory and reads it only after close has flushed the generator; write
        // and close failures are logged rather than thrown.
        JsonFactory factory = new JsonFactory();

        ByteArrayOutputStream results = new ByteArrayOutputStream();
        JsonGenerator jGenerator = null;
        try {
            jGenerator = factory.createGenerator(results);
        } catch (IOException e1) {
            logger.error("Exception received when creating JsonFactory", e1);
        }
        try {
            jGenerator.writeStartObject();
            // Writes three fields, e.g. transactionId 7, status "SUCCESS" and the folder path,
            // with a null path written as JSON null.
            jGenerator.writeNumberField(TRANSACTION_ID, this.transactionId);            
            jGenerator.writeStringField(STATUS, this.status.toString());
            jGenerator.writeStringField(TRANSACTION_FOLDER_BASE_PATH, this.transactionFolderBasePath);
            jGenerator.writeEndObject();
        } catch (IOException e) {
            logger.error("IO exception when trying to write Deployment message to Json", e);
        }

        try {
            jGenerator.close();
        } catch (IOException e) {
            logger.error("IO exception when trying to close JsonGenerator", e);
        }
        return results.toString();
    }

    /**
     * Convert Json string to DeploymentStatusUpdate object
     * 
     * @param jsonString Json string (we expect that the input to be in the
     *        format that is returned by this class's toJson method).
     * @return DeploymentStatusUpdate object created according to input
     *         string.
     * @throws JsonParseException
     * @throws IOException
     */
    public static DeploymentStatusUpdate fromJson(String jsonString) throws JsonParseException,
            IOException {
        DeploymentStatusUpdate deploymentStatus = new DeploymentStatusUpdate();
        JsonFactory factory = new JsonFactory();
        JsonParser parser = factory.createParser(jsonString);
        // Consumes the opening brace token, and then each pass reads a field name and steps to its
        // scalar value. Keys other than these three throw IllegalStateException, and absent keys
        // leave the id at 0 and the other fields null.
        parser.nextToken();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = parser.getCurrentName();
            parser.nextToken();            
            if (TRANSACTION_ID.equals(fieldname)) {
                deploymentStatus.setTransactionId(parser.getLongValue());
            } else if (STATUS.equals(fieldname)) {
                // valueOf needs the constant name written by toJson, e.g. SUCCESS; the display
                // value "success" throws IllegalArgumentException.
                deploymentStatus.setStatus(DeploymentStatus.Status.valueOf(parser.getText()));
            } else if (TRANSACTION_FOLDER_BASE_PATH.equals(fieldname)) {
                deploymentStatus.setTransactionFolderBasePath(parser.getText());
            } else
            {
                throw new IllegalStateException("Unrecognized field '" + fieldname + "'!");
            }            
        }
        parser.close();
        return deploymentStatus;
    }
    
    public long getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }
    
    public DeploymentStatus.Status getStatus() {
        return status;
    }

    public void setStatus(DeploymentStatus.Status status) {
        this.status = status;
    }
    
    public void setTransactionFolderBasePath(String transactionFolderBasePath) {
        this.transactionFolderBasePath = transactionFolderBasePath;
    }

}
