/*
 * Holds one certificate enrollment status report made of a status code, a trustpoint name and a
 * failure reason code. An instance is filled either through its setters or by parsing text that
 * contains <statusCode>, <trustpointName> and <failureReasonCode> elements. toJson writes the same
 * three values as a flat JSON object of strings, using the same key names.
 */
package com.cisco.ngfw.messages;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This message represents the current status during the certificate enrollment process.
 */
public class NodeCertEvent extends MessageType
{
    private static Logger logger = Logger.getLogger(NodeCertEvent.class);
    
    public enum NodeCertStatusCode
    {
        CD_CERT_STATUSCODE_NONE("0"),
        CD_CERT_STATUSCODE_GRANTED("1"),
        CD_CERT_STATUSCODE_DENIED("2"),
        CD_CERT_STATUSCODE_FAILED("3");
        
        /**
         * Maps a numeric string to the constant at that position, so "2" gives
         * CD_CERT_STATUSCODE_DENIED. This works only while the declaration order matches each
         * constant's value. A non-numeric string throws NumberFormatException, and a number
         * outside 0 to 3 throws ArrayIndexOutOfBoundsException.
         */
        public static NodeCertStatusCode convert(String value) {
            return values()[Integer.parseInt(value)];
        }
        
        private NodeCertStatusCode(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

        private final String value;
    }
    
    public enum NodeCertFailureCode
    {
        CD_CERT_FAILUREREASON_NONE("0"),
        CD_CERT_FAILUREREASON_EXCEEDED_RETRY("1");
        
        private NodeCertFailureCode(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
        
        /**
         * Uses the same positional lookup: "1" gives CD_CERT_FAILUREREASON_EXCEEDED_RETRY, and any
         * number other than 0 or 1 throws.
         */
        public static NodeCertFailureCode convert(String value) {
            return values()[Integer.parseInt(value)];
        }
     
        private final String value;
    }
    
    private NodeCertStatusCode statusCode;
    private String trustpointName;
    private NodeCertFailureCode failureReasonCode;
    /**
     * These names serve both as the element names the parser searches for and as the JSON keys, so
     * renaming one changes both formats.
     */
    private final String STATUS_CODE = "statusCode";
    private final String TRUSTPOINT_NAME = "trustpointName";
    private final String FAILURE_REASON_CODE = "failureReasonCode";
    
    
    public NodeCertStatusCode getStatusCode()
    {
        return statusCode;
    }
    public void setStatusCode(NodeCertStatusCode statusCode)
    {
        this.statusCode = statusCode;
    }
    public String getTrustpointName()
    {
        return trustpointName;
    }
    public void setTrustpointName(String trustpointName)
    {
        this.trustpointName = trustpointName;
    }
    public NodeCertFailureCode getFailureReasonCode()
    {
        return failureReasonCode;
    }
    public void setFailureReasonCode(NodeCertFailureCode failureReasonCode)
    {
        this.failureReasonCode = failureReasonCode;
    }
    
    public NodeCertEvent()
    {
        
    }
    /**
     * The content must hold all three elements, because parsing runs here in the constructor and
     * malformed text throws before the object exists.
     */
    public NodeCertEvent(String msgContent)
    {
        parseNodeCertEventContent(msgContent);
    }
    
    private void parseNodeCertEventContent(String eventContent)
    {
        // First parse out status code
        String status = eventContent;
        // Takes the text from the opening tag up to the closing tag, then strips the opening tag.
        // For "<statusCode>2</statusCode>" this gives "<statusCode>2" and then "2". If either tag
        // is missing, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
        status = status.substring(status.indexOf("<" + STATUS_CODE + ">"),(status.indexOf("</" + STATUS_CODE + ">")));
        status = status.replace("<" + STATUS_CODE + ">","");
        // Indexes values() directly, which is the same lookup that NodeCertStatusCode.convert
        // performs.
        setStatusCode(NodeCertStatusCode.values()[Integer.parseInt(status)]);
        
        // Next parse out trustpoint name
        String trustPointName = eventContent;
        trustPointName = trustPointName.substring(trustPointName.indexOf("<" + TRUSTPOINT_NAME + ">"),(trustPointName.indexOf("</" + TRUSTPOINT_NAME + ">")));
        trustPointName = trustPointName.replace("<" + TRUSTPOINT_NAME + ">","");
        // The name is kept exactly as it appears between the tags, including any surrounding
        // whitespace.
        setTrustpointName(trustPointName);
        
        // Last parse out failure reason
        String failureReasonCode = eventContent;
        failureReasonCode = failureReasonCode.substring(failureReasonCode.indexOf("<" + FAILURE_REASON_CODE + ">"),(failureReasonCode.indexOf("</" + FAILURE_REASON_CODE + ">")));
        failureReasonCode = failureReasonCode.replace("<" + FAILURE_REASON_CODE + ">","");
        setFailureReasonCode(NodeCertFailureCode.convert(failureReasonCode));
    }
    
    /* Constant which would be used for setting and exclusion list
     * definitions within JiBX mapping
     */
    public static final String JiBX_bindingList = "|com.cisco.ngfw.messages.JiBX_common_msg_bindingFactory|";
    
    public String toJson()
    {
        JsonFactory factory = new JsonFactory();
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        JsonGenerator jsonGenerator = null;
        try {
            //we have used Jackson API
            jsonGenerator = factory.createGenerator(buffer);
        } catch (IOException e1) {
            logger.error("Exception received when creating JsonFactory", e1);
        }
        try {
            jsonGenerator.writeStartObject();
            // statusCode and failureReasonCode must be set before this call, because their
            // getValue strings, such as "1", are written rather than the constant names.
            jsonGenerator.writeStringField( STATUS_CODE, getStatusCode().getValue());
            jsonGenerator.writeStringField( TRUSTPOINT_NAME, getTrustpointName());
            jsonGenerator.writeStringField( FAILURE_REASON_CODE, getFailureReasonCode().getValue());
            
            jsonGenerator.writeEndObject();
        } catch (IOException e) {
            logger.error("IO exception when writing out JSON object", e);
        }
        try {
            jsonGenerator.close();
        } catch (IOException e) {
            logger.error("IO exception when closing JSON Generator", e);
        }
        
        // toString decodes the buffered bytes with the platform's default charset.
        return buffer.toString();
    }
    
}
