/*
 * Holds a post-deployment control message (transaction id, payload text, timestamp and a message
 * type) and converts it to and from a String map and a flat JSON object. Only transactionId,
 * timestamp and payload travel through the map and JSON forms, under the key constants below.
 * convertFromMap checks a fixed list of keys before parsing anything, and fromJson rejects any key
 * it does not know, so writers and readers must agree on the key names.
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

/**
 * Model class for holding control messages data used by SSP to send requests to the Node
 * after deployment is complete
 */



public class PostDeployUpdateMessage {
    private static final Logger logger = LogUtil.getLogger(PostDeployUpdateMessage.class);
    private long transactionId;
    private PostDeployMsgType type;

    /**
     * Each type carries a fixed integer code, available through getValue; TELEMETRY_DATA is 1.
     */
    public enum PostDeployMsgType{
        TELEMETRY_DATA(1);
        public int getValue() {
            return value;
        }

        PostDeployMsgType(int value) {
            this.value = value;
        }

        private final int value;
    }

    public PostDeployMsgType getType() {
        return type;
    }

    public void setType(PostDeployMsgType type) {
        this.type = type;
    }

    /**
     * Defaults to an empty string, so a new message writes "payload":"" rather than null until
     * setPayload is called.
     */
    private String payload = "";

    private long timestamp;

    static final String TRANSACTION_ID = "transactionId";

    static final String PAYLOAD = "payload";

    static final String RETRY_COUNT = "retryCount";
    static final String RETRY_INTERVAL = "retryInterval";


    static final String TIMESTAMP = "timestamp";

    /**
     * Returns the deploy/commit execution id
     * @return
     * deploy execution id
     */
    public long getTransactionId() {
        return transactionId;
    }

    /**
     * @param transactionId
     * deploy execution id
     */
    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * @return
     * The content of the config sent to SSP in JSON format
     */
    public String getPayload() {
        return payload;
    }

    /**
     * @param payload
     * The content of the config sent to SSP in JSON format
     */
    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * @return
     * timestamp for when the event occurred
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp
     * timestamp for when the event occurred
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Builds a new mutable map of three string entries, with numbers rendered by String.valueOf;
     * for example, transactionId 42 becomes "42".
     */
    public Map<String, String> convertToMap() {
        Map<String, String> map = new HashMap<>();

        map.put(TRANSACTION_ID, String.valueOf(transactionId));
        map.put(TIMESTAMP, String.valueOf(timestamp));
        map.put(PAYLOAD, payload);

        return map;
    }


    /**
     * Logs and returns null if any of the five listed keys is missing. Otherwise it parses the two
     * numeric entries with Long.parseLong, which throws NumberFormatException on non-numeric text,
     * and copies the payload. Example: transactionId "42", timestamp "1000", payload "{}" and both
     * retry keys give a message with id 42 and timestamp 1000.
     */
    public static PostDeployUpdateMessage convertFromMap(Map<String, String> map) {
        //Perform some sanity checks to ensure all fields required are present
        List<String> fieldNames = new ArrayList<>();
        fieldNames.add(TRANSACTION_ID);
        fieldNames.add(RETRY_COUNT);
        fieldNames.add(RETRY_INTERVAL);
        fieldNames.add(TIMESTAMP);
        fieldNames.add(PAYLOAD);

        // Stops at the first missing key in list order, so only that key is logged.
        for (String field : fieldNames) {
            if (!map.containsKey(field)) {
                logger.error("When translating map to PostDeployUpdateMessage field'" +
                        field + "' was not found returning null");
                return null;
            }
        }

        PostDeployUpdateMessage postDeployUpdateMsg = new PostDeployUpdateMessage();
        postDeployUpdateMsg.setTransactionId(Long.parseLong(map.get(TRANSACTION_ID)));
        postDeployUpdateMsg.setTimestamp(Long.parseLong(map.get(TIMESTAMP)));
        postDeployUpdateMsg.setPayload(map.get(PAYLOAD));
        return postDeployUpdateMsg;
    }

    /**
     * Writes transactionId, payload and timestamp in that order, logging rather than throwing
     * IOExceptions. The payload is written as a JSON string, so any JSON it contains arrives
     * escaped inside quotes rather than as a nested object.
     */
    public String toJson() {
        JsonFactory factory = new JsonFactory();
        ByteArrayOutputStream outputStreamInstance = new ByteArrayOutputStream();
        JsonGenerator generator = null;
        try {
            generator = factory.createGenerator(outputStreamInstance);
        } catch (IOException factoryException) {
            logger.error("Exception received when creating JsonFactory", factoryException);
        }
        try {
            generator.writeStartObject();
            generator.writeNumberField(TRANSACTION_ID, transactionId);
            generator.writeStringField(PAYLOAD, payload);

            generator.writeNumberField(TIMESTAMP, timestamp);
            generator.writeEndObject();
        } catch (IOException writeException) {
            logger.error("IO exception when trying to write Post-Deployment message to Json", writeException);
        }
        try {
            // Closing flushes the buffered output into the byte stream before it is read below.
            generator.close();
        } catch (IOException closeException) {
            logger.error("IO exception when trying to close JsonGenerator", closeException);
        }
        return outputStreamInstance.toString();
    }

    /**
     * Expects a flat object whose first token is START_OBJECT; after each FIELD_NAME the parser
     * advances to the value before reading it. A missing key leaves its field at the default (0,
     * or the empty payload).
     */
    public static PostDeployUpdateMessage fromJson(String json)
            throws JsonParseException, IOException {
        PostDeployUpdateMessage postDeployUpdateMsg = new PostDeployUpdateMessage();
        JsonFactory factory = new JsonFactory();

        JsonParser jp = factory.createParser(json);

        jp.nextToken();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();

            jp.nextToken();
            if (TRANSACTION_ID.equals(fieldname)) {
                postDeployUpdateMsg.setTransactionId(jp.getLongValue());
            } else if (PAYLOAD.equals(fieldname)) {
                postDeployUpdateMsg.setPayload(jp.getText());
            } else if (TIMESTAMP.equals(fieldname)) {
                postDeployUpdateMsg.setTimestamp(jp.getLongValue());
            } else {
                // Unknown keys abort the parse with IllegalStateException instead of being
                // skipped.
                throw new IllegalStateException("Unrecognized field '" + fieldname + "'!");
            }
        }
        jp.close();

        return postDeployUpdateMsg;
    }
}
