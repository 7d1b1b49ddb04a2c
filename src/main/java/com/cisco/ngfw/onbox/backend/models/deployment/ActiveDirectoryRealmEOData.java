/*
 * Builds a directory realm record from JSON through a Jackson creator. The creator reads
 * camel-case input properties and exposes public fields, several renamed to snake-case names. The
 * constructor fixes most settings to constants, decrypts the supplied directory password, and
 * turns each incoming DirectoryConfiguration into a DirectoryConfigurationEntry. Every entry gets
 * one shared timeout derived from how many configurations were supplied.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.DirectoryConfiguration;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ActiveDirectoryRealmEOData extends BaseObjectEOData {

    public String description;
    public int enabled;
    public int realmID;
    public int hidden;
    /**
     * Annotated fields are written under snake-case names such as "directory_configurations",
     * while the creator reads "directoryConfigurations", so input and output use different
     * property names.
     */
    @JsonProperty("type")
    public String directoryType;
    @JsonProperty("auth_session_timeout")
    public String authSessionTimeout;
    @JsonProperty("failed_auth_session_timeout")
    public String failedAuthSessionTimeout;
    @JsonProperty("guest_session_timeout")
    public String guestSessionTimeout;
    @JsonProperty("active_auth_session_timeout")
    public String activeAuthSessionTimeout;
    @JsonProperty("directory_configurations")
    public List<DirectoryConfigurationEntry> directoryConfigurations = new ArrayList<>();
    @JsonProperty("enable_ruadownload")
    public int enableRUADownload;
    public int isDownloading;
    public String ldapUsername;
    public String ldapPassword;
    public String baseDN;
    public String groupDN;
    public String groupAttribute;
    public String updateInterval;
    public String updateHours;
    public String adPrimaryDomain;
    public String adJoinUsername;
    public String adJoinPassword;
    @JsonProperty("included_groups")
    public List<String> includedGroups = new ArrayList<>();
    @JsonProperty("excluded_groups")
    public List<String> excludedGroups = new ArrayList<>();
    @JsonProperty("included_users")
    public List<String> includedUsers = new ArrayList<>();
    @JsonProperty("excluded_users")
    public List<String> excludedUsers = new ArrayList<>();
    public int use_for_rua;

    public int getRealmID() {
        return realmID;
    }

    public void setRealmID(int realmID) {
        this.realmID = realmID;
    }

    /**
     * Both dirPassword and directory_configurations are dereferenced without checks, so a missing
     * value for either throws NullPointerException. uuid and name are passed to the
     * BaseObjectEOData setters.
     */
    @JsonCreator
    public ActiveDirectoryRealmEOData(
            @JsonProperty("id") String uuid,
            @JsonProperty("name") String name,
            @JsonProperty("directoryConfigurations") List<DirectoryConfiguration> directory_configurations,
            @JsonProperty("realmId") int realmId,
            @JsonProperty("enabled") boolean enabled,
            @JsonProperty("adPrimaryDomain") String adPrimaryDomain,
            @JsonProperty("baseDN") String baseDN,
            @JsonProperty("dirUsername") String dirUsername,
            @JsonProperty("dirPassword") EncryptedString dirPassword,
            @JsonProperty("type") String directoryType
    ) {
        setUuid(uuid);
        setName(name);
        this.description = "";
        this.setRealmID(realmId);
        // The boolean is stored as 1 or 0 to fit the int field.
        this.enabled = enabled ? 1 : 0;
        String defaultTimeout = "1440";
        this.hidden = 0;
        this.authSessionTimeout = defaultTimeout;
        this.failedAuthSessionTimeout = defaultTimeout;
        this.guestSessionTimeout = defaultTimeout;
        this.enableRUADownload = 1;
        this.isDownloading = 0;
        this.updateInterval = "24";
        this.updateHours = "0";
        this.use_for_rua = 1;
        this.ldapUsername = dirUsername;
        // The decrypted result is held in ldapPassword as a plain String field, so anything that
        // serializes this object's public fields includes it.
        this.ldapPassword = EncryptionUtil.decrypt(dirPassword.getEncryptedString());
        this.baseDN = baseDN;
        // groupDN starts equal to baseDN. Just below, directoryType is set to "AD" whatever the
        // type argument held, so that argument is never stored.
        this.groupDN = baseDN;
        // Set defaults
        this.directoryType = "AD";
        this.groupAttribute = "member";
        this.adPrimaryDomain = adPrimaryDomain;
        this.activeAuthSessionTimeout = defaultTimeout;
        // A fresh list replaces the initializer's list so the loop below appends to an empty one.
        this.directoryConfigurations = new ArrayList<>();

        // We multitply the timeout by 20 minutes for every connection.
        String timeout = Integer.toString(directory_configurations.size() * 1200);
        // The same timeout goes on every entry, and it scales with the total count. With 3
        // configurations it is 3 × 1200 = 3600, so each entry gets "3600". With an empty list the
        // value is "0", but no entry is created.
        for (DirectoryConfiguration directoryConfiguration : directory_configurations) {

            DirectoryConfigurationEntry directoryConfigurationData = new DirectoryConfigurationEntry(directoryConfiguration);
            directoryConfigurationData.setTimeout(timeout);
            this.getDirectory_configurations().add(directoryConfigurationData);
        }
    }

    public List<DirectoryConfigurationEntry> getDirectory_configurations() {
        return directoryConfigurations;
    }

    public void setDirectory_configurations(List<DirectoryConfigurationEntry> directory_configurations) {
        this.directoryConfigurations = directory_configurations;
    }


}
