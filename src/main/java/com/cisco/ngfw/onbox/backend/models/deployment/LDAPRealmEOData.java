/*
 * Turns an incoming directory realm description into the flat record the deployment writes out,
 * with snake_case keys taken from the field annotations. Jackson calls the annotated constructor,
 * which copies the identity, realm id, base DN and user name, and decrypts the password. It fills
 * fixed defaults for the session timeouts, the download schedule and several flags, and wraps each
 * DirectoryConfiguration in a DirectoryConfigurationEntry. Flags are held as integers, so enabled,
 * hidden and the download flags are 1 or 0.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.DirectoryConfiguration;
import com.cisco.ngfw.onbox.models.EncryptedString;
import com.cisco.ngfw.onbox.utils.security.EncryptionUtil;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The type LDAP realm EO data.
 */
public class LDAPRealmEOData extends BaseObjectEOData {

    public String description;
    /**
     * Set to 1 when the incoming enabled flag is true, else 0.
     */
    public int enabled;
    public int hidden;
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
    @JsonProperty("enable_ruadownload")
    public int enableRUADownload;
    public int isDownloading;
    public String updateInterval;
    public String updateHours;
    public int use_for_rua;
    @JsonProperty("directory_configurations")
    public List<DirectoryConfigurationEntry> directoryConfigurations = new ArrayList<>();
    public String ldapUsername;
    /**
     * Holds the value returned by EncryptionUtil.decrypt for the encrypted dirPassword, not the
     * encrypted form.
     */
    public String ldapPassword;
    public String baseDN;
    public String groupDN;
    public String groupAttribute;
    @JsonProperty("included_groups")
    public List<String> includedGroups = new ArrayList<>();
    @JsonProperty("excluded_groups")
    public List<String> excludedGroups = new ArrayList<>();
    @JsonProperty("included_users")
    public List<String> includedUsers = new ArrayList<>();
    @JsonProperty("excluded_users")
    public List<String> excludedUsers = new ArrayList<>();
    public int realmID;

    public int getRealmID() {
        return realmID;
    }

    public void setRealmID(int realmID) {
        this.realmID = realmID;
    }

    /**
     * The incoming type argument is not read, so the type written out is fixed to "LDAP".
     * dirPassword and directory_configurations must be non-null, because the body calls a method
     * on the first and iterates the second.
     */
    @JsonCreator
    public LDAPRealmEOData(@JsonProperty("id") String uuid,
                           @JsonProperty("name") String name,
                           @JsonProperty("directoryConfigurations") List<DirectoryConfiguration> directory_configurations,
                           @JsonProperty("realmId") int realmId,
                           @JsonProperty("enabled") boolean enabled,
                           @JsonProperty("baseDN") String baseDN,
                           @JsonProperty("dirUsername") String dirUsername,
                           @JsonProperty("dirPassword") EncryptedString dirPassword,
                           @JsonProperty("type") String directoryType) {
        setUuid(uuid);
        setName(name);
        description = "";
        setRealmID(realmId);
        this.enabled = enabled ? 1 : 0;
        hidden = 0;
        // One value, 1440, feeds the auth, failed-auth, guest and active-auth timeouts, so
        // changing it here changes all four.
        final String DEFAULT_AUTH_SESSION_TIMEOUT = "1440";
        authSessionTimeout = DEFAULT_AUTH_SESSION_TIMEOUT;
        failedAuthSessionTimeout = DEFAULT_AUTH_SESSION_TIMEOUT;
        guestSessionTimeout = DEFAULT_AUTH_SESSION_TIMEOUT;
        enableRUADownload = 1;
        isDownloading = 0;
        updateInterval = "24";
        updateHours = "0";
        use_for_rua = 1;
        ldapUsername = dirUsername;
        ldapPassword = EncryptionUtil.decrypt(dirPassword.getEncryptedString());
        this.baseDN = baseDN;
        // groupDN is seeded with the same base DN instead of taking a separate input.
        this.groupDN = baseDN;
        this.directoryType = "LDAP";
        groupAttribute = "member";
        activeAuthSessionTimeout = DEFAULT_AUTH_SESSION_TIMEOUT;
        // Each incoming configuration becomes one DirectoryConfigurationEntry, appended through
        // the getter in input order; an empty input list yields an empty list.
        directoryConfigurations = new ArrayList<>();
        for (DirectoryConfiguration directoryConfiguration : directory_configurations) {
            DirectoryConfigurationEntry directoryConfigurationData = new DirectoryConfigurationEntry(directoryConfiguration);
            getDirectory_configurations().add(directoryConfigurationData);
        }
    }

    /**
     * Gets directory configurations.
     *
     * @return the directory configurations
     */
    public List<DirectoryConfigurationEntry> getDirectory_configurations() {
        return directoryConfigurations;
    }

    /**
     * Sets directory configurations.
     *
     * @param directory_configurations the directory configurations
     */
    public void setDirectory_configurations(List<DirectoryConfigurationEntry> directory_configurations) {
        this.directoryConfigurations = directory_configurations;
    }
}
