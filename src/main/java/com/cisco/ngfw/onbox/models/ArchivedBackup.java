/*
 * Describes a backup archive that already exists, as a plain bean built on ManagementEntity. Every
 * text field carries the same two constraints, a ban on semicolons and a ban on HTML. These
 * constraints take effect only when a Bean Validation pass runs on the object, because the
 * accessors just store and return references. The device-describing fields are also marked
 * read-only for Spring Data. toString combines the name with the superclass text.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.enums.BackupLocation;
import com.cisco.ngfw.onbox.models.enums.JobExecutionType;

import javax.validation.constraints.Pattern;

import org.springframework.data.annotation.ReadOnlyProperty;

/**
 * Extends ManagementEntity, and the toString override appends that superclass's own text after the
 * name.
 */
public class ArchivedBackup extends ManagementEntity {

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;
    
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String user; 
    
    /**
     * Kept as free text, and its constraints only forbid semicolons and HTML, so no date format is
     * checked here.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String startDate;
    
    /**
     * This is a primitive, so an unset size reads as 0 rather than null, and no constraint limits
     * its range.
     */
    private long fileSize;
    
    /**
     * Carries the same two constraints as the fields above, written inline before the type;
     * placing the annotations here does not change their effect.
     */
    private @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar") @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML") String archiveName;

    /**
     * Package-private and unconstrained, like backupLocation below, so classes in this package can
     * read or set it without the accessors.
     */
    JobExecutionType originalScheduleType;

    BackupLocation backupLocation;

    @ReadOnlyProperty
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String model;
    
    @ReadOnlyProperty
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String softwareVersion;
    
    @ReadOnlyProperty
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String vdbVersion;
    
    @ReadOnlyProperty
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String serialNumber;
    
    @ReadOnlyProperty
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String modelNumber;
    
    @ReadOnlyProperty    
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String modelId;
    
    @ReadOnlyProperty
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String buildVersion;
    
    @ReadOnlyProperty
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String schemaVersion;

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
    
    /**
     * The String getSchemaVersion
     *
     * @return the schemaVersion
     */
    public String getSchemaVersion() {
        return schemaVersion;
    }

    /**
     * @param schemaVersion
     *        the schemaVersion to set
     */
    public void setSchemaVersion(String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    /**
     * The String getBuildVersion
     *
     * @return the buildVersion
     */
    public String getBuildVersion() {
        return buildVersion;
    }

    /**
     * @param buildVersion
     *        the buildVersion to set
     */
    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    /**
     * The String getModel
     *
     * @return the model
     */
    public String getModel() {
        return model;
    }

    /**
     * @param model
     *        the model to set
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * The String getSoftwareVersion
     *
     * @return the softwareVersion
     */
    public String getSoftwareVersion() {
        return softwareVersion;
    }

    /**
     * @param softwareVersion
     *        the softwareVersion to set
     */
    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    /**
     * The String getVdbVersion
     *
     * @return the vdbVersion
     */
    public String getVdbVersion() {
        return vdbVersion;
    }

    /**
     * @param vdbVersion
     *        the vdbVersion to set
     */
    public void setVdbVersion(String vdbVersion) {
        this.vdbVersion = vdbVersion;
    }

    /**
     * The String getSerialNumber
     *
     * @return the serialNumber
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * @param serialNumber
     *        the serialNumber to set
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * The String getModelNumber
     *
     * @return the modelNumber
     */
    public String getModelNumber() {
        return modelNumber;
    }

    /**
     * @param modelNumber
     *        the modelNumber to set
     */
    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }

    /**
     * The String getModelId
     *
     * @return the modelId
     */
    public String getModelId() {
        return modelId;
    }

    /**
     * @param modelId
     *        the modelId to set
     */
    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    /**
     * Returns the raw field with no default, so callers must handle null themselves.
     */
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

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * The long getFileSize
     *
     * @return the fileSize
     */
    public long getFileSize() {
        return fileSize;
    }

    /**
     * @param fileSize
     *        the fileSize to set
     */
    public void setFileSize(long fileSize) {
        // Accepts any long, including negative values, because nothing here checks the size.
        this.fileSize = fileSize;
    }

    /**
     * The String getArchiveName
     *
     * @return the archiveName
     */
    public String getArchiveName() {
        return archiveName;
    }

    /**
     * @param archiveName
     *        the archiveName to set
     */
    public void setArchiveName(String archiveName) {
        this.archiveName = archiveName;
    }

    public JobExecutionType getOriginalScheduleType() {
        return originalScheduleType;
    }

    /**
     * Null is accepted, and the field has no validation annotation, so an archive can carry no
     * schedule type at all.
     */
    public void setOriginalScheduleType(JobExecutionType originalScheduleType) {
        this.originalScheduleType = originalScheduleType;
    }

    @Override
    public String toString() {
        // A null name prints as "Backup-null". Otherwise, a name of "weekly" yields "Backup-weekly
        // " followed by the ManagementEntity text.
        return "Backup-" + this.name + " " + super.toString();
    }

}
