/*
 * Shared base for import and export job statuses. It adds a disk file name and a message list to
 * JobHistoryEntity, and returns the status message localized when that message is a known message
 * key.
 */
package com.cisco.ngfw.onbox.models.cfgimpexp;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.exceptions.MessageData;
import com.cisco.ngfw.onbox.models.JobHistoryEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;

import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.NodeEntity;

/**
 * Base class for job-status to store import/export job statuses.
 *
 */
@NodeEntity
@SuppressWarnings("unused")
public abstract class ConfigImpExpJobStatusBase extends JobHistoryEntity {
    /**
     * The regex accepts any characters except a semicolon: "cfg.txt" passes and "a;b" fails.
     * Because . does not match line terminators by default, a value containing a newline also
     * fails.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String diskFileName;
    /**
     * Starts as an empty list, but the setter can replace it with null.
     */
    private List<String> messages = new ArrayList<>();

    public String getDiskFileName() {
        return diskFileName;
    }

    public void setDiskFileName(String diskFileName) {
        this.diskFileName = diskFileName;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    /**
     * The inherited statusMessage is treated as a message key with no arguments. If no resource
     * exists for that key, the raw text is returned, and null stays null.
     */
    public String getStatusMessage() {
        if (statusMessage == null) {
            return null;
        }

        try {
            MessageData messageData = new MessageData(statusMessage, new String[]{});
            String localeStatusMessage = messageData.getMessage(true);
            return localeStatusMessage;
        } catch (MissingResourceException e) {
            return statusMessage;
        }
    }
}
