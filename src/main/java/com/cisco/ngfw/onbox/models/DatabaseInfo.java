/*
 * Records installation-level facts: device serial number, software, build and schema versions,
 * backup-restore state and bootstrap outcome, plus two values held only in memory. Getters and
 * setters pass values through unchanged and no field depends on another, so call order does not
 * matter. The serial number is left out of JSON. The config DB version and the firewall config
 * checksum are skipped by Neo4j OGM persistence but still appear in JSON.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;
import com.cisco.ngfw.onbox.models.enums.BackupStateType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.neo4j.ogm.annotation.Transient;

/**
 * "DatabaseInfo": Database/installation body info
 *
 */
public class DatabaseInfo extends ManagementEntity {

    /**
     * The device serial number column.
     */
    @JsonIgnore
    private String deviceSerialNumber;

    @NotNull
    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String softwareVersion;

    @NotNull
    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String buildVersion;

    /**
     * The backup restore state of the database.
     */
    private BackupStateType restoredFromBackup;

    @NotNull
    @Pattern(regexp = "^((?!;).)*$",
            message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String schemaVersion;

    /**
     * Transient keeps this field out of what OGM stores, so a loaded instance has it null until it
     * is set again. It has no JsonIgnore, so it still travels in JSON, as does
     * firewallConfigChecksum.
     */
    @Transient
    private String configDBVersion;

    @Transient
    private String firewallConfigChecksum;
    /**
     * The is bootstrap successful.
     */
    private Boolean isBootstrapSuccessFul = false;

    /**
     * Gets the device serial number.
     *
     * @return the device serial number
     */
    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    /**
     * Sets the device serial number.
     *
     * @param serialNumber
     *            the new device serial number
     */
    public void setDeviceSerialNumber(String serialNumber) {
        deviceSerialNumber = serialNumber;
    }

    public String getSoftwareVersion () {
        return softwareVersion;
    }

    public void setSoftwareVersion (String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getBuildVersion () {
        return buildVersion;
    }

    public void setBuildVersion (String buildVersion) {
        this.buildVersion = buildVersion;
    }

    public String getSchemaVersion () {
        return schemaVersion;
    }

    public void setSchemaVersion (String schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    /**
     * Gets the restored from backup state
     */
    public BackupStateType getRestoredFromBackup() {
        // This state has no default and no constraint, so the getter returns null until the setter
        // is called.
        return this.restoredFromBackup;
    }

    /**
     * Sets the restored from backup state
     */
    public void setRestoredFromBackup(BackupStateType backupType) {
        this.restoredFromBackup = backupType;
    }

    /**
     * Get bootstrap status
     */
    public Boolean getIsBootstrapSuccessFul() {
        // The field is a boxed Boolean that defaults to false. The getter returns false until
        // something is set, and null if a caller passes null.
        return isBootstrapSuccessFul;
    }

    public void setIsBootstrapSuccessFul(Boolean isBootstrapSuccessful) {
        this.isBootstrapSuccessFul = isBootstrapSuccessful;
    }

    public String getConfigDBVersion() {
        return this.configDBVersion;
    }

    public void setConfigDBVersion(String version) {
        this.configDBVersion = version;
    }

    public String getFirewallConfigChecksum() {
        return this.firewallConfigChecksum;
    }

    public void setFirewallConfigChecksum(String checksum) {
        this.firewallConfigChecksum = checksum;
    }
}
