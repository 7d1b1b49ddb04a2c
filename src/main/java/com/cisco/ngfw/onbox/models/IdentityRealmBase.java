/*
 * Abstract graph-node model of an identity realm. On top of its inherited fields it holds a list
 * of directory configurations, enabled and system-defined flags, and a numeric realm id. The
 * constructor starts with an empty list and both flags FALSE. Validation cascades into each
 * directory configuration and constrains the inherited name. userEditable derives whether users
 * may change the realm from the system-defined flag.
 */
package com.cisco.ngfw.onbox.models;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.neo4j.ogm.annotation.NodeEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NodeEntity
public abstract class IdentityRealmBase extends IdentitySourceBase implements TrafficIdentity, 
             TrafficIdentityRealmSequence {
    private static final int MAX_NAME_LENGTH = 48;

    private static Logger logger = LoggerFactory.getLogger(IdentityRealmBase.class);

    @Valid
    private List <DirectoryConfiguration> directoryConfigurations;
    private Boolean enabled;
    private Boolean systemDefined;
    private Integer realmId;
    
    public IdentityRealmBase() {
        this.directoryConfigurations = new ArrayList <> ();
        this.enabled = Boolean.FALSE;
        this.systemDefined = Boolean.FALSE;
    }

    /**
     * The name must be non-null and at most 48 characters. Its first character must be a letter,
     * digit or underscore, and later ones may also be dot, plus or hyphen, so spaces are rejected;
     * for example "corp.ad-1" passes and ".corp" fails.
     */
    @NotNull
    @Length(max = MAX_NAME_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*",
            message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        return name;
    }

    public List <DirectoryConfiguration> getDirectoryConfigurations() {
        return directoryConfigurations;
    }

    public void setDirectoryConfigurations(List <DirectoryConfiguration> directoryConfigurations) {
        this.directoryConfigurations = directoryConfigurations;
    }

    /**
     * Returns the same boxed value as getEnabled, so it can be null after setEnabled(null).
     */
    public Boolean isEnabled() {
        return enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean isSystemDefined() {
        return systemDefined;
    }

    public Boolean getSystemDefined() {
        return systemDefined;
    }

    public void setSystemDefined(Boolean systemDefined) {
        this.systemDefined = systemDefined;
    }

    public Integer getRealmId() {
        return realmId;
    }

    public void setRealmId(Integer realmId) {
        this.realmId = realmId;
    }

    /**
     * A null systemDefined counts as user-editable, so a realm whose flag was cleared with
     * setSystemDefined(null) stays editable.
     */
    public boolean userEditable() {
        return systemDefined == null || !systemDefined;
    }
}
