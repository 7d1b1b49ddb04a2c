/*
 * Checked exception for a failed config import that can carry a list of detailed messages and an
 * optional custom message, with a nested unchecked wrapper for carrying it where only unchecked
 * exceptions may be thrown.
 */
package com.cisco.ngfw.onbox.backend.cfgimpexp.importers;

import com.cisco.ngfw.onbox.backend.cfgimpexp.exporters.ConfigExportFailedException;
import com.cisco.ngfw.onbox.exceptions.MessageData;

import java.util.List;

public class ConfigImportFailedException extends Exception {
    public static final String INTERNAL_ERROR_MSG = "Internal error during config import";

    private List<MessageData> detailedMessages = null;

    private String customMessage = null;

    public ConfigImportFailedException(String msg) {
        // The Throwable cast selects the message-and-cause constructor, so the cause is null.
        this(msg, (Throwable) null);
    }

    public ConfigImportFailedException (Throwable cause) {
        // The cause-only form always uses the fixed internal-error text as its message.
        super(INTERNAL_ERROR_MSG, cause);
    }

    public ConfigImportFailedException (String msg, Throwable cause) {
        super(msg, cause);
    }

    public ConfigImportFailedException (String msg, Throwable cause, List<MessageData> detailedMessages) {
        super(msg, cause);
        this.detailedMessages = detailedMessages;
    }

    public List<MessageData> getDetailedMessages() {
        return detailedMessages;
    }

    public List<String> getDetailedMessagesAsStringList() {
        // Conversion is delegated to the export exception's helper; when no detailed messages were
        // given, it receives null.
        return ConfigExportFailedException.convertToStringList(detailedMessages);
    }

    public String getCustomMessage() {
        return customMessage;
    }

    /**
     * sets an optional custom message carried along with this exception
     * @param customMessage
     */
    public void setCustomMessage(String customMessage) {
        this.customMessage = customMessage;
    }

    /**
     * Unchecked wrapper whose only constructor takes a ConfigImportFailedException, which is why
     * the getter below can cast the cause back.
     */
    public static class ConfigImportFailedRuntimeException extends RuntimeException {
        public ConfigImportFailedRuntimeException(ConfigImportFailedException cause) {
            super(cause);
        }

        public ConfigImportFailedException getConfigImportFailedException() {
            return (ConfigImportFailedException) this.getCause();
        }
    }
}
