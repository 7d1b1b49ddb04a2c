/*
 * Holds one status record (transaction and sequence ids, timestamp, status, log and output text,
 * error details and phase data) and converts it to and from two flat forms: a string map and a
 * JSON object. The map pair, convertToMap and convertFromMap, stores the status as its lower-case
 * display value and reads it back through Status.convert. The JSON pair, toJson and fromJson,
 * stores the enum constant name and reads it back through Status.valueOf, so status text from one
 * form must not be fed to the other. The append methods grow the log and error text in place
 * between conversions.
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

public class DeploymentStatus {
    private static final Logger logger = LogUtil.getLogger(DeploymentStatus.class);

    /**
     * Each constant carries a display value that the map form uses in place of the constant name.
     */
    public enum Status {
        PENDING("pending"), DOWNLOADED("downloaded"), SKIPPED("skipped"), 
        INPROGRESS("in progress"), SUCCESS("success"), 
        FAILURE("failure"), UNKNOWN("unknown");

        private final String value;

        /**
         * Scans every constant and compares display values exactly and case-sensitively, e.g.
         * convert("in progress") gives INPROGRESS, while convert("INPROGRESS") or convert(null)
         * gives null rather than throwing.
         */
        public static Status convert(String value) {
            for (Status inst : values()) {
                if (inst.getValue().equals(value)) {
                    return inst;
                }
            }
            return null;
        }

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
    
    static final int MAX_BUFFER_SIZE = 4 * 1024;            
    /**
     * Key names shared by the map and JSON forms, except phase, which only the JSON form carries;
     * renaming one changes the format that both sides of a conversion expect.
     */
    static final String TRANSACTION_ID = "transactionId";
    static final String SEQUENCE_ID = "sequenceId";
    static final String LOG = "log";
    static final String LINA_OUTPUT = "linaOutput";
    static final String STATUS = "status";
    static final String TIMESTAMP = "timestamp";
    static final String ERROR_CODE = "errorCode";
    static final String ERROR_STRING = "errorString";
    static final String POS_ARGUMENTS = "posArguments";
    static final String PHASE = "phase";
    static final String PHASE_STATUS="phaseStatus";
    
    private long transactionId;
    private long timestamp;
    /**
     * These three text fields start as empty strings rather than null, so a fresh object emits ""
     * for them and the append methods start from empty.
     */
    private String linaOutput = "";
    private String log = "";
    /**
     * Stays null until set, and convertToMap and toJson both call a method on it, so it must be
     * set before either is used.
     */
    private Status status;
    private String errorCode;
    private String errorString = "";
    private String posArguments;
    private int sequenceId;
    private String phase;
    private String phaseStatus;

    /**
     * Builds a ten-entry map with the numbers as decimal text and the status as its display value,
     * e.g. transactionId 42 becomes "42" and INPROGRESS becomes "in progress".
     */
    public Map<String, String> convertToMap() {
        Map<String, String> map = new HashMap<String, String>();
        map.put(TRANSACTION_ID, String.valueOf(this.transactionId));
        map.put(SEQUENCE_ID, String.valueOf(this.sequenceId));
        map.put(TIMESTAMP, String.valueOf(this.timestamp));
        map.put(LINA_OUTPUT, this.linaOutput);        
        map.put(LOG, this.log);     
        map.put(STATUS, this.status.getValue());
        map.put(ERROR_CODE, this.errorCode);
        map.put(ERROR_STRING, this.errorString);
        map.put(POS_ARGUMENTS, this.posArguments);
        map.put(PHASE_STATUS, this.phaseStatus);
        return map;
    }

    /**
     * Returns null after logging the first of the ten expected keys that is absent; extra keys are
     * ignored because only the known keys are looked up.
     */
    public static DeploymentStatus convertFromMap(Map<String, String> map) {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add(TRANSACTION_ID);
        fieldNames.add(SEQUENCE_ID);
        fieldNames.add(TIMESTAMP);
        fieldNames.add(LINA_OUTPUT);
        fieldNames.add(LOG);
        fieldNames.add(STATUS);
        fieldNames.add(ERROR_CODE);
        fieldNames.add(ERROR_STRING);
        fieldNames.add(POS_ARGUMENTS);
        fieldNames.add(PHASE_STATUS);
        for (String field : fieldNames) {
            if (!map.containsKey(field)) {
                logger.error("When translating map to Deployment status field'" + field
                        + "' was not found returning null");
                return null;
            }
        }
        // Only key presence was checked, not the values: a null or non-numeric id or timestamp
        // makes parseLong or parseInt throw NumberFormatException, and unmatched status text
        // leaves status null.
        DeploymentStatus deploymentStatus = new DeploymentStatus();
        deploymentStatus.setTransactionId(Long.parseLong(map.get(TRANSACTION_ID)));
        deploymentStatus.setSequenceId(Integer.parseInt(map.get(SEQUENCE_ID)));
        deploymentStatus.setTimestamp(Long.parseLong(map.get(TIMESTAMP)));
        deploymentStatus.setLinaOutput(map.get(LINA_OUTPUT));
        deploymentStatus.setLog(map.get(LOG));
        deploymentStatus.setStatus(Status.convert(map.get(STATUS)));
        deploymentStatus.setErrorCode(map.get(ERROR_CODE));
        deploymentStatus.setErrorString(map.get(ERROR_STRING));
        deploymentStatus.setPosArguments(map.get(POS_ARGUMENTS));
        deploymentStatus.setPhaseStatus(map.get(PHASE_STATUS));
        return deploymentStatus;
    }

    /**
     * Convert a DeploymentStatus object to a Json string.
     *
     * @return String representation of an deployment status Json message.
     */
    public String toJson() {

        // Output goes to an in-memory buffer, which is read only after close has flushed the
        // generator's pending output into it.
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
            // Emits one flat object of eleven fields. fromJson matches them by name, so this order
            // is not relied on; a null string such as an unset errorCode is written as JSON null,
            // and the status as its constant name, e.g. INPROGRESS.
            jGenerator.writeNumberField(TRANSACTION_ID, this.transactionId);
            jGenerator.writeNumberField(SEQUENCE_ID, this.sequenceId);
            jGenerator.writeStringField(LOG, this.log);
            jGenerator.writeStringField(STATUS, this.status.toString());
            jGenerator.writeStringField(LINA_OUTPUT, this.linaOutput);
            jGenerator.writeStringField(ERROR_CODE, this.errorCode);
            jGenerator.writeStringField(ERROR_STRING, this.errorString);
            jGenerator.writeStringField(POS_ARGUMENTS, this.posArguments);
            jGenerator.writeStringField(PHASE, this.phase);
            jGenerator.writeNumberField(TIMESTAMP, this.timestamp);
            jGenerator.writeStringField(PHASE_STATUS, this.phaseStatus);
            jGenerator.writeEndObject();
        } catch (IOException e) {
            // Write and close failures are only logged, so the method still returns whatever text
            // reached the buffer.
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
     * Convert Json string to DeploymentStatus object
     *
     * @param jsonString Json string (we expect that the input to be in the
     * format that is returned by this class's toJson method).
     * @return DeploymentStatus object created according to input string.
     * @throws JsonParseException
     * @throws IOException
     */
    public static DeploymentStatus fromJson(String jsonString) throws JsonParseException, 
            IOException {
        // Fields absent from the input keep their defaults: empty strings for log, linaOutput and
        // errorString, zero for the numbers and null for the rest.
        DeploymentStatus deploymentStatus = new DeploymentStatus();
        JsonFactory factory = new JsonFactory();
        JsonParser parser = factory.createParser(jsonString);
        // Skips the opening START_OBJECT token. Each loop pass then reads a field name and
        // advances once to its value, so only a flat object with scalar values parses correctly.
        parser.nextToken();
        // Empty or truncated input yields a null token here, which does not end the loop and falls
        // through to the IllegalStateException for an unrecognized null field.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = parser.getCurrentName();
            parser.nextToken();
            if (LOG.equals(fieldname)) {
                deploymentStatus.setLog(parser.getText());
            } else if (TRANSACTION_ID.equals(fieldname)) {
                deploymentStatus.setTransactionId(parser.getLongValue());
            } else if (SEQUENCE_ID.equals(fieldname)) {
                deploymentStatus.setSequenceId(parser.getIntValue());
            } else if (LINA_OUTPUT.equals(fieldname)) {
                deploymentStatus.setLinaOutput(parser.getText());
            } else if (STATUS.equals(fieldname)) {
                // Expects the constant name written by toJson; valueOf throws
                // IllegalArgumentException for a display value such as "in progress".
                deploymentStatus.setStatus(Status.valueOf(parser.getText()));
            } else if (ERROR_CODE.equals(fieldname)) {
                deploymentStatus.setErrorCode(parser.getValueAsString());
            } else if (ERROR_STRING.equals(fieldname)) {
                deploymentStatus.setErrorString(parser.getText());
            } else if (POS_ARGUMENTS.equals(fieldname)) {
                deploymentStatus.setPosArguments(parser.getValueAsString());
            } else if (PHASE.equals(fieldname)) {
                deploymentStatus.setPhase(parser.getValueAsString());
            } else if (TIMESTAMP.equals(fieldname)) {
                deploymentStatus.setTimestamp(parser.getLongValue());
            } else if (PHASE_STATUS.equals(fieldname)) {
                deploymentStatus.setPhaseStatus(parser.getValueAsString());
            } else {
                // Any key outside the eleven written by toJson aborts parsing, so a field added to
                // toJson needs a matching branch here.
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

    public int getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(int sequenceId) {
        this.sequenceId = sequenceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getLinaOutput() {
        return linaOutput;
    }

    public void setLinaOutput(String linaOutput) {
        this.linaOutput = linaOutput;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public DeploymentStatus.Status getStatus() {
        return status;
    }

    public void setStatus(DeploymentStatus.Status status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    /**
     * Joins with a newline unless the current text is null or empty, in which case it is replaced,
     * e.g. "a" then appending "b" gives "a\nb", while appending "b" to "" gives just "b".
     */
    public void appendErrorString(String errorString) {
        if (this.errorString == null || this.errorString.isEmpty()) {
            this.errorString = errorString;
        } else {
            this.errorString += "\n" + errorString;
        }
    }

    /**
     * Same joining rule as appendErrorString, applied to the log text.
     */
    public void appendLog(String log) {
        if (this.log == null || this.log.isEmpty()) {
            this.log = log;
        } else {
            this.log += "\n" + log;
        }
    }
    public String getPosArguments() {
        return posArguments;
    }

    public void setPosArguments(String posArguments) {
        this.posArguments = posArguments;
    }
    
    public String getPhase() {
        return phase;
    }

    public void setPhase(String phase) {
        this.phase = phase;
    }
  
    public String getPhaseStatus() {
        return phaseStatus;
    }

    public void setPhaseStatus(String phaseStatus) {
        this.phaseStatus = phaseStatus;
    }
}
