/*
 * Carries one cluster node's status and converts it to and from a flat JSON object with Jackson's
 * streaming API. The status covers the id, cluster state, host and cluster names, serial number,
 * event reason, lina interface content and checksum, message id and timestamp. toJson writes each
 * field under the key constants declared below, and fromJson reads them back by the same keys, so
 * those constants are the contract between the two. The timestamp uses -1 as an unset marker: both
 * constructors set it, toJson replaces it with the current time, and fromJson leaves it at -1 when
 * the key is absent.
 */
package com.cisco.ngfw.messages;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Node status of a node in cluster
 */
public class NodeStatus extends MessageType {
	private static final Logger logger = Logger.getLogger(NodeStatus.class);

    private int nodeId;
	private State state;
    /**
     * Milliseconds since the epoch; -1 means not yet set, and the first toJson call fills it in.
     */
    private long timestamp;
    private String hostNodeName; //This is the hostname
    private String clusterName;   //Like cluster1
    private String nodeSerialNumber;
    private String eventReason;
	private String linaInterfaceJsonContent;
	private String linaInterfaceChangeChecksum;

    public static final String NODE_STATUS_REQUEST = "Node-Status-Request";

	public static final String NODE_STATUS = "NodeStatus";
	/**
	 * Keys used by both toJson and fromJson; the host name travels under NAME ("name"), and
	 * MESSAGE_ID carries the message id inherited from MessageType.
	 */
	public static final String NODE_ID = "nodeId";
	public static final String MESSAGE_ID = "messageId";
	public static final String NAME = "name";
	public static final String CLUSTER_NAME = "clusterName";
	public static final String STATE = "state";
	public static final String NODE_SERIAL_NUMBER = "nodeSerialNumber";
	public static final String EVENT_REASON = "eventReason";
	public static final String TIMESTAMP = "timestamp";
	public static final String LINA_INTERFACE_JSON_CONTENT = "linaInterfaceJsonContent";
	public static final String LINA_INTERFACE_CHANGE_CHECKSUM = "linaInterfaceChangeChecksum";

	/**
	 * Leaves every field at its default except timestamp, which gets the -1 marker; fromJson
	 * starts from an instance built here.
	 */
	public NodeStatus() {
        timestamp = -1;
    }

	public NodeStatus(int nodeId, String hostNodeName, String clusterName, String nodeSerialNumber) {
        this.nodeId = nodeId;
        this.hostNodeName = hostNodeName;
        this.clusterName = clusterName;
        this.nodeSerialNumber = nodeSerialNumber;
        timestamp = -1;
    }

	public int getNodeId() {
		return nodeId;
	}

	public void setNodeId(int nodeId) {
		this.nodeId = nodeId;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getHostNodeName() {
		return hostNodeName;
	}

	public void setHostNodeName(String hostNodeName) {
		this.hostNodeName = hostNodeName;
	}

	public String getNodeSerialNumber() {
        return nodeSerialNumber;
    }

    public void setNodeSerialNumber(String nodeSerialNumber) {
        this.nodeSerialNumber = nodeSerialNumber;
    }

    public String getEventReason() {
        return eventReason;
    }

    public void setEventReason(String eventReason) {
        this.eventReason = eventReason;
    }

    @Override
    public void setTimestamp(long timeStamp) {
        this.timestamp = timeStamp;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

	public String getLinaInterfaceJsonContent() {
		return linaInterfaceJsonContent;
	}

	public void setLinaInterfaceJsonContent(String linaInterfaceJsonContent) {
		this.linaInterfaceJsonContent = linaInterfaceJsonContent;
	}

	public String getLinaInterfaceChangeChecksum() {
		return linaInterfaceChangeChecksum;
	}

	public void setLinaInterfaceChangeChecksum(String linaInterfaceChangeChecksum) {
		this.linaInterfaceChangeChecksum = linaInterfaceChangeChecksum;
	}

	/**
	 * fromJson maps the JSON text to a constant with valueOf, so a name must match exactly,
	 * including case, or an IllegalArgumentException is thrown.
	 */
	public enum State {
		CLUSTER_STATE_MASTER,
		CLUSTER_STATE_DISABLED,
		CLUSTER_STATE_SLAVE,
		CLUSTER_STATE_SLAVE_APPSYNC,
		CLUSTER_STATE_SLAVE_CONFIG,
		CLUSTER_STATE_SLAVE_FAILED,
		CLUSTER_STATE_GENERAL_FAILURE;
	}

    /**
     * Builds the JSON in memory and returns it as a String, logging rather than throwing
     * IOExceptions from each phase. Null string fields are written as JSON null. Example: nodeId 3
     * and state CLUSTER_STATE_SLAVE give an object beginning {"nodeId":3,"name":... with
     * "state":"CLUSTER_STATE_SLAVE", and it ends with the current time under "timestamp" when the
     * field was -1.
     */
    public String toJson() {
        JsonFactory nodeStatusFactory = new JsonFactory();
        ByteArrayOutputStream outputStreamInstance = new ByteArrayOutputStream();
        JsonGenerator nodeJsonGenerator = null;
        try {
            nodeJsonGenerator = nodeStatusFactory.createGenerator(outputStreamInstance);
        } catch (IOException factoryException) {
            logger.error("Exception received when creating JsonFactory", factoryException);
        }

        try {
            nodeJsonGenerator.writeStartObject();
            nodeJsonGenerator.writeNumberField(NODE_ID, getNodeId());
            nodeJsonGenerator.writeStringField(NAME, getHostNodeName());
            nodeJsonGenerator.writeStringField(STATE, state.name());
            nodeJsonGenerator.writeStringField(CLUSTER_NAME, getClusterName());
            nodeJsonGenerator.writeStringField(NODE_SERIAL_NUMBER, getNodeSerialNumber());
            nodeJsonGenerator.writeStringField(EVENT_REASON, getEventReason());
			nodeJsonGenerator.writeStringField(LINA_INTERFACE_JSON_CONTENT, getLinaInterfaceJsonContent());
			nodeJsonGenerator.writeStringField(LINA_INTERFACE_CHANGE_CHECKSUM, getLinaInterfaceChangeChecksum());
            nodeJsonGenerator.writeStringField(MESSAGE_ID, getMessageId());

            //Add timestamp in ms
            if(timestamp == -1){
                Date date= new Date();
                timestamp = date.getTime();
            }
            nodeJsonGenerator.writeNumberField(TIMESTAMP, timestamp);
            nodeJsonGenerator.writeEndObject();
        } catch (IOException writeException) {
            logger.error("IO exception when writing out JSON object", writeException);
        }

        try {
            // Closing flushes the generator's buffer into the byte stream; reading the stream
            // before this point could return an incomplete object.
            nodeJsonGenerator.close();
        } catch (IOException closeException) {
            logger.error("IO exception when closing JSON Generator", closeException);
        }

        // ByteArrayOutputStream.toString() decodes the bytes with the platform default charset.
        return outputStreamInstance.toString();
    }

    /**
     * Parses a flat JSON object like the one toJson produces, where each value is a single scalar
     * token. A key not listed in the chain below throws IllegalStateException, and a key absent
     * from the input leaves its field at the default (0, null, or -1 for timestamp).
     */
    public static NodeStatus fromJson(String json) throws JsonParseException, IOException {
    	NodeStatus nodeStatus = new NodeStatus();
        JsonFactory nodeStatusFactory = new JsonFactory();

        JsonParser jp = nodeStatusFactory.createParser(json);

        // Consumes the opening START_OBJECT, so the loop begins at the first field name.
        jp.nextToken();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jp.getCurrentName();

            // Moves from the FIELD_NAME token to its value, which the getters below then read.
            jp.nextToken();
	    if (NODE_ID.equals(fieldname)) {
	    	nodeStatus.setNodeId(jp.getIntValue());
	    } else if (STATE.equals(fieldname)) {
	    	nodeStatus.setState(NodeStatus.State.valueOf(jp.getText()));
	    } else if (TIMESTAMP.equals(fieldname)) {
	         nodeStatus.setTimestamp(jp.getLongValue());
        } else if (NAME.equals(fieldname)) {
            nodeStatus.setHostNodeName(jp.getText());
        } else if (CLUSTER_NAME.equals(fieldname)) {
            nodeStatus.setClusterName(jp.getText());
        } else if (NODE_SERIAL_NUMBER.equals(fieldname)) {
            nodeStatus.setNodeSerialNumber(jp.getText());
        } else if (EVENT_REASON.equals(fieldname)) {
            nodeStatus.setEventReason(jp.getText());
        } else if (LINA_INTERFACE_JSON_CONTENT.equals(fieldname)) {
	    	nodeStatus.setLinaInterfaceJsonContent(jp.getText());
	    } else if (LINA_INTERFACE_CHANGE_CHECKSUM.equals(fieldname)) {
	    	nodeStatus.setLinaInterfaceChangeChecksum(jp.getText());
        } else if (MESSAGE_ID.equals(fieldname)) {
            nodeStatus.setMessageId(jp.getText());
	    } else {
	        // Unknown keys abort parsing, so a field added to toJson needs a matching branch here
	        // before readers see it.
	        throw new IllegalStateException("Unrecognized field '" + fieldname + "'!");
	    }
        }
        jp.close(); // ensure resources get cleaned up timely and properly

        return nodeStatus;
    }
}
