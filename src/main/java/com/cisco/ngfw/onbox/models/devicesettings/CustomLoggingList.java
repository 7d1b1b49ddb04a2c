/*
 * Named custom logging list that combines two sets of criteria: message-ID ranges and
 * log-class/severity pairs. Both are sorted sets of nested entities, and @Valid cascades
 * validation into each element. The name and description are validated here, and the constructors
 * store the caller's sets directly.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

public class CustomLoggingList extends ConfigEntity {

    private static final int MAX_DESCRIPTION_LENGTH = 200;
    private static final int NAME_MAX_LENGTH = 32;

    /**
     * Ordered by CustomLoggingListMessage.compareTo, which compares start ID and then end ID. Two
     * ranges that compare equal collapse into one entry.
     */
    @Valid
    private SortedSet<CustomLoggingListMessage> messagesCriteria = new TreeSet<>();

    /**
     * Ordered by severity and then log class. A second entry with the same pair replaces nothing
     * and is simply not added.
     */
    @Valid
    private SortedSet<CustomLoggingListLogLevel> logClassCriteria = new TreeSet<>();

    /**
     * Optional description of up to 200 characters. HTML is rejected.
     */
    @Length(max = MAX_DESCRIPTION_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    @Override
    @NotNull
    @Length(max = NAME_MAX_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        return name;
    }

    public CustomLoggingList() { }

    public CustomLoggingList(String listName, SortedSet<CustomLoggingListMessage> listMessages) {
        this.name = listName;
        this.messagesCriteria = listMessages;
    }

    /**
     * Reuses the two-argument constructor, then replaces the default empty log-level set with the
     * caller's set.
     */
    public CustomLoggingList(String listName, SortedSet<CustomLoggingListMessage> listMessages, SortedSet<CustomLoggingListLogLevel> listLogLevels) {
        this(listName, listMessages);
        this.logClassCriteria = listLogLevels;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SortedSet<CustomLoggingListMessage> getMessagesCriteria() {
        return messagesCriteria;
    }

    public void setMessagesCriteria(SortedSet<CustomLoggingListMessage> messagesCriteria) {
        this.messagesCriteria = messagesCriteria;
    }

    public SortedSet<CustomLoggingListLogLevel> getLogClassCriteria() {
        return logClassCriteria;
    }

    public void setLogClassCriteria(SortedSet<CustomLoggingListLogLevel> logClassCriteria) {
        this.logClassCriteria = logClassCriteria;
    }

}
