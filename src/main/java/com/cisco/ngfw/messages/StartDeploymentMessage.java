package com.cisco.ngfw.messages;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A simple start deployment message holding the deployment paths and transaction id.
 */
public class StartDeploymentMessage {
    private static final Logger logger = Logger.getLogger(StartDeploymentMessage.class);

    public static final String DEPLOYMENT_DATABASE = "deploymentDatabase";
    public static final String DEPLOYMENT_PATH = "deploymentPath";
    public static final String TRANSACTION_ID = "transactionId";

    private String deploymentDatabase;
    private String deploymentPath;
    private long transactionId;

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

    /**
     * Convert this object to json.
     * 
     * @return A string containing the json.
     */
    public String toJson() {
        JsonFactory factory = new JsonFactory();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        JsonGenerator jsonGenerator = null;
        try {
            jsonGenerator = factory.createGenerator(buffer);
        } catch (IOException e1) {
            logger.error("Exception received when creating JsonFactory", e1);
        }
        try {
            // If createGenerator failed above, jsonGenerator is null here and these calls throw
            // NullPointerException.
            jsonGenerator.writeStartObject();
            jsonGenerator.writeNumberField(TRANSACTION_ID, transactionId);
            // Null paths are written as JSON null values, not omitted.
            jsonGenerator.writeStringField(DEPLOYMENT_PATH, deploymentPath);
            jsonGenerator.writeStringField(DEPLOYMENT_DATABASE, deploymentDatabase);
            jsonGenerator.writeEndObject();
        } catch (IOException e) {
            logger.error("IO exception when writing out JSON object", e);
        }

        try {
            jsonGenerator.close();
        } catch (IOException e) {
            logger.error("IO exception when closing JSON Generator", e);
        }
        // Decodes with the platform default charset.
        return buffer.toString();
    }

    /**
     * Re-generate the object from json.
     * 
     * @param jsonString
     *            The string containing the json.
     * @return The re-generated object; an unrecognized field raises an IllegalStateException.
     */
    public static StartDeploymentMessage fromJson(String jsonString) throws JsonParseException, IOException {
        StartDeploymentMessage startDeployment = new StartDeploymentMessage();
        JsonFactory factory = new JsonFactory();
        JsonParser jsonParser = factory.createParser(jsonString);
        // Skips the opening START_OBJECT; the loop then alternates field name and scalar value
        // until END_OBJECT.
        jsonParser.nextToken();
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jsonParser.getCurrentName();
            jsonParser.nextToken();
            if (DEPLOYMENT_PATH.equals(fieldname)) {
                startDeployment.setDeploymentPath(jsonParser.getText());
            } else if (TRANSACTION_ID.equals(fieldname)) {
                // getLongValue throws if the token is not numeric or does not fit in a long.
                startDeployment.setTransactionId(jsonParser.getLongValue());
            } else if (DEPLOYMENT_DATABASE.equals(fieldname)) {
                startDeployment.setDeploymentDatabase(jsonParser.getText());
            } else {
                // Fields such as "archivable" or "deploymentType" produced by
                // StartDeployment.toJson are rejected here, so that JSON cannot be parsed by this
                // class.
                throw new IllegalStateException("Unrecognized field '" + fieldname + "'!");
            }
        }
        jsonParser.close();
        return startDeployment;
    }

}
