/*
 * Holds the same backup request fields as the one-off form, but extends JobExecutionCron with
 * JobHistoryBackup as the type argument instead of an immediate-run base. The name must start with
 * a letter or digit and stay within 128 characters. The description is capped at 200 characters,
 * and both reject HTML. The encryption key is validated through its own constraints.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.enums.BackupLocation;

import javax.validation.Valid;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

public class BackupScheduled extends JobExecutionCron<JobHistoryBackup> {

    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9][a-zA-Z0-9_+-]*$", message = "VAL.scheduleInvalidName")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    @Length(max = 200, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    /**
     * Defaults to DEFAULT until setBackupLocation is called, and null is accepted there.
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
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // A null name falls back to "backup", giving "Backup Operation: backup " followed by the
        // superclass text.
        String bn = (null == this.name) ? "backup" : this.name;
        return "Backup Operation: " + bn + " " + super.toString();
    }

    /**
     * Returns the class literal matching the type argument, which erasure otherwise hides at
     * runtime.
     */
    public Class<JobHistoryBackup> getJobHistoryEntityClass() {
        return JobHistoryBackup.class;
    }

    public String getJobName() {
        // Tests only for null, so "" gives "Backup : " with nothing after it, while null gives
        // "Backup".
        return null == name ? "Backup" : "Backup : " + name;
    }

}
