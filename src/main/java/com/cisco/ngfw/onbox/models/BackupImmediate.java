/*
 * A request to run a backup once, built on JobExecutionImmediate with JobHistoryBackup as the type
 * argument. It adds a name, a description, a storage location and an optional encryption key. The
 * name and description are bounded by length, pattern and HTML constraints. The key is checked
 * against its own constraints through @Valid. getJobName and toString turn the name into display
 * text and fall back to a fixed word when no name is set.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.enums.BackupLocation;

import javax.validation.Valid;
import javax.validation.constraints.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Length;

public class BackupImmediate extends JobExecutionImmediate<JobHistoryBackup> {

    /**
     * Allows up to 128 characters. The pattern requires a letter or digit first, then letters,
     * digits, "_", "+" or "-", so "daily_1" passes while "_x" and "" fail. A null name passes all
     * three checks.
     */
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9][a-zA-Z0-9_+-]*$", message = "VAL.scheduleInvalidName")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    /**
     * Starts at DEFAULT, so an object whose setter is never called keeps that location; passing
     * null to the setter replaces it.
     */
    private BackupLocation backupLocation = BackupLocation.DEFAULT;

    /**
     * Encryption key for the backup.
     */
    @Valid
    private EncryptedString encryptionKey;

    /**
     * The {@link EncryptedString} getEncryptionKey
     *
     * @return the encryptionKey
     */
    public EncryptedString getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * @param encryptionKey
     *        the encryptionKey to set
     */
    public void setEncryptionKey(EncryptedString encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /**
     * The {@link BackupLocation} getBackupLocation
     *
     * @return the backupLocation
     */
    public BackupLocation getBackupLocation() {
        return backupLocation;
    }

    /**
     * @param backupLocation
     *        the backupLocation to set
     */
    public void setBackupLocation(BackupLocation backupLocation) {
        this.backupLocation = backupLocation;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        String bn = (null == this.name) ? "backup" : this.name;
        return "Backup : " + bn + " " + super.toString();
    }

    public Class<JobHistoryBackup> getJobHistoryEntityClass() {
        return JobHistoryBackup.class;
    }

    public String getJobName() {
        // The blank check covers null, empty and whitespace-only names, so "  " gives "Backup" and
        // "weekly" gives "Backup : weekly".
        return StringUtils.isBlank(name) ? "Backup" : "Backup : " + name;
    }
}
