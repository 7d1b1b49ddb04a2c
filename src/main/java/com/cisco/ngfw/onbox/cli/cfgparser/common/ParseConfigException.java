/*
 * Checked exception for configuration parse failures that carries a numeric message ID, an
 * optional sub message ID and an arbitrary user object along with the text message.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common;

/**
 * Parse Configuration exceptions, root class for parse configuration
 * exceptions.
 */
public class ParseConfigException extends Exception {

    private static final long serialVersionUID = 1L;
    /**
     * Message ID constant meant to pair with SYNTAX_ERROR_MSG as the text; the constructors do not
     * join them automatically.
     */
    public static final int SYNTAX_ERROR = 0;
    public static final String SYNTAX_ERROR_MSG = "Syntax error";

    // Associated message ID
    private int messageId = -1;

    // sub message ID
    private int subMessageId = -1;

    // Associated user specific data.
    private Object userObject;

    public ParseConfigException(int messageId, String msg, Object usrObj) {
        // Passes -1 as the sub message ID, the same value the field holds by default, so callers
        // can treat -1 as "no sub message".
        this(messageId, -1, msg, usrObj);
    }

    public ParseConfigException(int messageId, int subMessageId, String msg, Object userObject) {
        super(msg);
        this.messageId = messageId;
        this.subMessageId = subMessageId;
        this.userObject = userObject;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getSubMessageId() {
        return subMessageId;
    }

    public Object getUserObject() {
        return userObject;
    }
}
