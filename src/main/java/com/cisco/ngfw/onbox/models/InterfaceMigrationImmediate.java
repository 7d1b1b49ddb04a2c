/*
 * Request model for running an interface-configuration migration right away. It names a source and
 * a destination interface by id and type, plus an optional name and description. Bean Validation
 * annotations on the fields set the input rules. The job name shown to users is built from the
 * interface ids unless resolved interface names are passed in.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

public class InterfaceMigrationImmediate extends JobExecutionImmediate<JobHistoryInterfaceMigration> {

    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9][a-zA-Z0-9_+-]*$",message = "VAL.scheduleInvalidName")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    /**
     * The pattern rejects any value that contains a semicolon, and because the dot does not match
     * line terminators it also rejects embedded newlines; for example, "eth1;x" fails. The same
     * three rules repeat on the other three interface fields.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @NotNull
    private String sourceInterfaceId;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @NotNull
    private String sourceInterfaceType;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @NotNull
    private String destinationInterfaceId;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @NotNull
    private String destinationInterfaceType;

    public String getSourceInterfaceId() {
        return sourceInterfaceId;
    }

    public void setSourceInterfaceId(final String sourceInterfaceId) {
        this.sourceInterfaceId = sourceInterfaceId;
    }

    public String getSourceInterfaceType() {
        return sourceInterfaceType;
    }

    public void setSourceInterfaceType(final String sourceInterfaceType) {
        this.sourceInterfaceType = sourceInterfaceType;
    }

    public String getDestinationInterfaceId() {
        return destinationInterfaceId;
    }

    public void setDestinationInterfaceId(final String destinationInterfaceId) {
        this.destinationInterfaceId = destinationInterfaceId;
    }

    public String getDestinationInterfaceType() {
        return destinationInterfaceType;
    }

    public void setDestinationInterfaceType(final String destinationInterfaceType) {
        this.destinationInterfaceType = destinationInterfaceType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // Uses the raw ids, since no interface names are resolved here.
        return getJobName(null, null);
    }

    public Class<JobHistoryInterfaceMigration> getJobHistoryEntityClass() {
        return JobHistoryInterfaceMigration.class;
    }

    public String getJobName() {
        return getJobName(null, null);
    }

    /**
     * Each supplied name replaces its id independently. For example, getJobName("inside", null)
     * yields "...source interface inside to destination interface " followed by
     * destinationInterfaceId. A null id with no name is formatted as the text "null".
     */
    public String getJobName(String sourceInterfaceName, String destinationInterfaceName) {
        return String.format("Config migration from source interface %s to destination interface %s",
                sourceInterfaceName != null ? sourceInterfaceName : sourceInterfaceId,
                destinationInterfaceName != null ? destinationInterfaceName : destinationInterfaceId);
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
