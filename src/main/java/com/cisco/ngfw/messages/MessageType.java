/*
 * A mutable bean for one message whose fields are read and written as a JiBX binding and by Java
 * serialization, and whose getters and setters are seen by Jackson. The marshal and unmarshal
 * methods delegate to the marshaller registered in the binding under the fully qualified class
 * name. The channel handle stays out of all three forms: it is transient for Java serialization
 * and ignored by Jackson, and the binding shown only names the other fields.
 */
package com.cisco.ngfw.messages;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;

/**
 * Message envelope exchanged between the config dispatcher, the manager and the engine: a name,
 * addresses and a content body, with the error fields of a reply. Read and written as the
 * "message" element by the common message binding.
 */
public class MessageType implements Serializable, Cloneable, IUnmarshallable, IMarshallable {

    /**
     * Fixed so that instances serialized earlier still deserialize; changing it makes the stored
     * or sent forms of those instances unreadable.
     */
    private static final long serialVersionUID = 4455402113528733862L;

    /**
     * The JiBX runtime reads this field to locate the binding factory, so the name between the
     * bars must match the generated factory class.
     */
    public static final String JiBX_bindingList = "|com.cisco.ngfw.messages.JiBX_common_msg_bindingFactory|";

    private String name;
    private String messageId;
    private AddressType from;
    private AddressType to;
    private long threshold;
    private String content;
    /**
     * Boxed, so an absent length stays null, while the primitive threshold and timestamp default
     * to 0.
     */
    private Integer contentLength;
    private String contentType;
    private long timestamp;
    private String errorCode;
    private String errorString;
    private String posArguments;
    /** Channel handle the message came in on, so that a reply goes back the same way. */
    private transient Object msgHandle;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public AddressType getFrom() {
        return from;
    }

    public void setFrom(AddressType from) {
        this.from = from;
    }

    public AddressType getTo() {
        return to;
    }

    public void setTo(AddressType to) {
        this.to = to;
    }

    public long getThreshold() {
        return threshold;
    }

    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getContentLength() {
        return contentLength;
    }

    public void setContentLength(Integer contentLength) {
        this.contentLength = contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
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

    public String getPosArguments() {
        return posArguments;
    }

    public void setPosArguments(String posArguments) {
        this.posArguments = posArguments;
    }

    /**
     * Annotated on both the getter and the setter so the handle is neither written to nor read
     * from JSON.
     */
    @JsonIgnore
    public Object getMsgHandle() {
        return msgHandle;
    }

    @JsonIgnore
    public void setMsgHandle(Object msgHandle) {
        this.msgHandle = msgHandle;
    }

    @Override
    public String toString() {
        // Leaves out content, addresses and arguments to keep log lines short; null fields print
        // as "null".
        return "name: " + name + ", messageId: " + messageId + ", timestamp: " + timestamp
               + ", errorCode: " + errorCode + ", errorString: " + errorString;
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        // Fills this existing instance in place rather than creating a new one; the lookup key
        // must equal the string returned by JiBX_getName.
        ctx.getUnmarshaller("com.cisco.ngfw.messages.MessageType").unmarshal(this, ctx);
    }

    public String JiBX_className() {
        return "com.cisco.ngfw.messages.MessageType";
    }

    public String JiBX_getName() {
        return "com.cisco.ngfw.messages.MessageType";
    }

    public void marshal(IMarshallingContext ctx) throws JiBXException {
        // Uses the same class-name key as unmarshal, so both directions go through one mapping.
        ctx.getMarshaller("com.cisco.ngfw.messages.MessageType").marshal(this, ctx);
    }

    /**
     * A shallow copy: the show command processor rewrites the copy's content and keeps the
     * original request.
     */
    @Override
    public Object clone() {
        try {
            // The from and to addresses and the handle are shared with the copy, so changing an
            // address object on the copy also changes it on the original.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable; it is wrapped so that callers need
            // not catch a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
