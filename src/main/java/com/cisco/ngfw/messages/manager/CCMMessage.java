/*
 * Wraps a tunnel message whose payload is a two-byte big-endian type code followed by a body,
 * which is either Jackson JSON or plain text. The constructors either build outgoing messages for
 * the config communication manager service by prefixing the code, or rewrap a received message.
 * The getters read the code from the first two bytes and pass the body, from offset two onward, to
 * JSON or XML parsing. One static ObjectMapper is shared by every instance for both writing and
 * reading.
 */
package com.cisco.ngfw.messages.manager;

import com.cisco.ngfw.messages.JibxXMLUtility;
import com.cisco.sftunnel.TunnelClient;
import com.cisco.sftunnel.message.TunnelData;
import com.cisco.sftunnel.message.TunnelMessage;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.ByteBuffer;

public class CCMMessage extends TunnelMessage {

    /**
     * Shared by all instances and set up once in the static block below, before any constructor
     * can use it.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    public static final short DEPLOYMENT_DB_READY = 0x101;
    public static final short QUERY_DEPLOYMENT_STATUS = 0x301;
    public static final short LINA_SHOW_COMMAND = 0x202;
    public static final short NODE_STATUS_REQUEST = 0x802;
    public static final short CD_MESSAGE_REQUEST = 0x602;
    public static final short SSP_REST_REQUEST = 0x302;

    public static final short DEPLOYMENT_DB_REQUEST = 0x402;
    public static final short DEPLOYMENT_STATUS_CCM = 0x502;
    public static final short DEPLOYMENT_STATUS_CD = 0x503;
    public static final short LINA_SHOW_RESPONSE = 0x603;
    public static final short NODE_STATUS = 0x703;
    public static final short CD_MESSAGE_RESPONSE = 0x704;
    public static final short NODE_CERT_EVENT = 0x705;
    public static final short POST_DEPLOY_MSG = 0x706;

    static {
        // Unknown JSON fields are ignored when parsing, so a body with extra properties still maps
        // onto the target class.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Keeps the received service id and payload unchanged, so the type prefix stays at offset
     * zero.
     */
    public CCMMessage(TunnelMessage genericMessage) {
        super(genericMessage.getHeader().getServiceId(), genericMessage.getData());
    }

    public CCMMessage(int messageType, Object messageData) throws JsonProcessingException {
        super(TunnelClient.CONFIG_COMMUNICATION_MANAGER_SERVICE_ID, createFromObject(messageType, messageData));
    }
    
    public CCMMessage(int messageType, String messageData) {
        super(TunnelClient.CONFIG_COMMUNICATION_MANAGER_SERVICE_ID, createFromString(messageType, messageData));
    }

    /**
     * The type is cut to 16 bits, so 0x10101 is written as 0x0101. The buffer is sized exactly to
     * the JSON plus the two-byte prefix.
     */
    protected static TunnelData createFromObject(int messageType, Object message) throws JsonProcessingException {
        byte[] jsonBytes = mapper.writeValueAsBytes(message);
        ByteBuffer buf = ByteBuffer.allocate(jsonBytes.length + 2);
        buf.putShort((short) messageType);
        buf.put(jsonBytes);
        return new TunnelData(buf.array());
    }

    /**
     * Text is encoded with the platform default charset and stored after the type prefix.
     */
    protected static TunnelData createFromString(int messageType, String message) {
        ByteBuffer buf = ByteBuffer.allocate(message.getBytes().length + 2);
        buf.putShort((short) messageType);
        buf.put(message.getBytes());
        return new TunnelData(buf.array());
    }

    public byte[] getMessageData() {
        return getData().getBytes(2);
    }

    /**
     * Returns only the high byte of the type code, because ByteBuffer writes big-endian. For
     * NODE_STATUS 0x703 this gives 7, and getMessageSubtype gives 3.
     */
    public int getMessageType() {
        return getData().getByte(0);
    }

    public int getMessageSubtype() {
        return getData().getByte(1);
    }

    /**
     * The full 16-bit type code, which is what typeName matches against.
     */
    public int getMessageTypes() {
        return getData().getShort(0);
    }

    public String typeName() {
        short type = (short)getMessageTypes();
        switch (type) {
        case DEPLOYMENT_DB_READY:
            return "DEPLOYMENT_DB_READY";
        case QUERY_DEPLOYMENT_STATUS:
            return "QUERY_DEPLOYMENT_STATUS";
        case DEPLOYMENT_DB_REQUEST:
            return "DEPLOYMENT_DB_REQUEST";
        case DEPLOYMENT_STATUS_CCM:
            return "DEPLOYMENT_STATUS_CCM";
        case LINA_SHOW_COMMAND:
            return "LINA_SHOW_COMMAND";
        case SSP_REST_REQUEST:
            return "SSP_REST_REQUEST";
        case CD_MESSAGE_REQUEST:
            return "CD_MESSAGE_REQUEST";
        case NODE_STATUS_REQUEST:
            return "NODE_STATUS_REQUEST";
        case NODE_STATUS:
            return "NODE_STATUS";
        case LINA_SHOW_RESPONSE:
            return "LINA_SHOW_RESPONSE";
        case CD_MESSAGE_RESPONSE:
            return "CD_MESSAGE_RESPONSE";
        case NODE_CERT_EVENT:
            return "NODE_CERT_EVENT";
        case POST_DEPLOY_MSG:
            return "POST_DEPLOY_MSG";
        }
        // Unmatched codes are reported in decimal, so 0x999 yields UNKNOWN: 2457.
        return "UNKNOWN: " + type;
    }

    public String getDataAsString() {
        return getData().getString(2);
    }

    public static String toXML(Object object) {
        return JibxXMLUtility.marshallMessage(object);
    }

    @SuppressWarnings("unchecked")
    public <T> T parseXML(Class<T> objectClass) {
        return (T) JibxXMLUtility.unmarshallMessage(getDataAsString(), objectClass);
    }

    @SuppressWarnings("unchecked")
    public <T> T parseJson(Class<T> objectClass) throws JsonParseException, JsonMappingException, IOException {
        return mapper.readValue(getData().getBytes(2), objectClass);
    }
}
