/*
 * Describes a file transfer from a source to a destination, with an optional upload or download
 * direction, a delete-after-copy flag and a message id, and converts it to and from a flat JSON
 * object with hyphenated keys. toJson writes the fields through a streaming generator and fromJson
 * reads them back by name, so the two must agree on the key set. toString returns the same JSON
 * text.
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
import java.io.Serializable;

import org.apache.log4j.Logger;

public class FileTransferMessage implements Serializable {
    private static final Logger logger = LogUtil.getLogger(FileTransferMessage.class);    
    public static final String FILE_TRANSFER_MESSAGE = "FILE-TRANSFER-MESSAGE";
    
    /**
     * Hyphenated JSON keys used only by toJson and fromJson; deleteOnTransfer travels under the
     * delete-after-copy key.
     */
    private static final String SOURCE = "source";
    private static final String TRANSFER_TYPE_STR = "transfer-type";
    private static final String DESTINATION = "destination";
    private static final String DELETE_AFTER_COPY = "delete-after-copy";
    private static final String MESSAGE_ID = "message-id";
    
    /**
     * Each constant's value equals its own name, so convert and valueOf accept the same text, e.g.
     * "UPLOAD". For anything else, including lower case, convert returns null while valueOf
     * throws.
     */
    public enum TRANSFER_TYPE {
        UPLOAD("UPLOAD"), DOWNLOAD("DOWNLOAD");

        private final String value;

        public static TRANSFER_TYPE convert(String value) {
            for (TRANSFER_TYPE inst : values()) {
                if (inst.getValue().equals(value)) {
                    return inst;
                }
            }
            return null;
        }

        TRANSFER_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
    
    private String source;
    private String destination;
    private boolean deleteOnTransfer;
    private String messageId;
    private TRANSFER_TYPE transferType;
    
    public String getSource() {
        return source;
    }
    public void setSource(String source) {
        this.source = source;
    }
       
    public String getDestination() {
        return destination;
    }
    public void setDestination(String destination) {
        this.destination = destination;
    } 
    
    /**
     * Convert a FileTransferMessage object to a Json string.
     * 
     * @return String representation of a FileTransferMessage Json message.
     */
    public String toJson() {

        // Output is collected in memory and read only after close flushes the generator; write and
        // close failures are logged, not thrown.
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
            // A null source, destination or message id is written as JSON null. The flag is always
            // written, and it is false when never set.
            jGenerator.writeStringField(SOURCE, this.source);
            // The field is omitted when the transfer type is not set. Otherwise its enum name is
            // written and read back with valueOf.
            if (this.transferType != null) {
                jGenerator.writeStringField(TRANSFER_TYPE_STR, this.transferType.toString());
            }
            jGenerator.writeStringField(DESTINATION, this.destination);
            jGenerator.writeBooleanField(DELETE_AFTER_COPY, this.deleteOnTransfer);
            jGenerator.writeStringField(MESSAGE_ID, this.messageId);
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
     * Convert Json string to FileTransferMessage object
     * 
     * @param jsonString Json string (we expect that the input to be in the
     *        format that is returned by this class's toJson method).
     * @return FileTransferMessage object created according to input
     *         string.
     * @throws JsonParseException
     * @throws IOException
     */
    public static FileTransferMessage fromJson(String jsonString) throws JsonParseException,
            IOException {
        FileTransferMessage fileTransferMessage = new FileTransferMessage();
        JsonFactory factory = new JsonFactory();
        JsonParser parser = factory.createParser(jsonString);
        // Skips the opening brace token, then reads name and value pairs from a flat object until
        // the closing brace. Any other key throws IllegalStateException, and an absent key keeps
        // its default, e.g. no transfer-type leaves transferType null, which matches how toJson
        // omits it.
        parser.nextToken();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = parser.getCurrentName();
            parser.nextToken();            
            if (SOURCE.equals(fieldname)) {
                fileTransferMessage.setSource(parser.getText());
            } else if (DESTINATION.equals(fieldname)) {
                fileTransferMessage.setDestination(parser.getText());
            } else if (TRANSFER_TYPE_STR.equals(fieldname)) {
                fileTransferMessage.setTransferType(TRANSFER_TYPE.valueOf(parser.getText()));
            } else if (DELETE_AFTER_COPY.equals(fieldname)) {
                // getBooleanValue needs a JSON true or false token; a quoted "true" makes the
                // parser throw.
                fileTransferMessage.setDeleteOnTransfer(parser.getBooleanValue());
            } else if (MESSAGE_ID.equals(fieldname)) {
                fileTransferMessage.setMessageId(parser.getText());
            } else {
                throw new IllegalStateException("Unrecognized field '" + fieldname + "'!");
            }
        }
        parser.close();
        return fileTransferMessage;
    }
    public TRANSFER_TYPE getTransferType() {
        return transferType;
    }
    public void setTransferType(TRANSFER_TYPE transferType) {
        this.transferType = transferType;
    }
    public boolean isDeleteOnTransfer() {
        return deleteOnTransfer;
    }
    public void setDeleteOnTransfer(boolean deleteOnTransfer) {
        this.deleteOnTransfer = deleteOnTransfer;
    }
    public String getMessageId() {
        return messageId;
    }
    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }
    
    /**
     * Delegates to toJson, so printing the object shows its JSON, e.g.
     * {"source":"a","destination":"b","delete-after-copy":false,"message-id":null} when no
     * transfer type or message id is set.
     */
    @Override
    public String toString() {
        return this.toJson();
    }
}
