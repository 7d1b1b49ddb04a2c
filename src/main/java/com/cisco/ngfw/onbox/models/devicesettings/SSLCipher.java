/*
 * Describes one SSL cipher entry: the protocol versions it applies to, a chosen security level, an
 * inferred level, its cipher suite names and a description. The system-defined flag drives
 * userEditable, so entries marked system-defined are reported as not user-editable. Bean
 * validation requires the version set and the security level, and limits the name and description.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLProtocolVersionType;
import com.cisco.ngfw.onbox.models.devicesettings.enums.SSLSecurityLevelType;

import java.util.HashSet;
import java.util.Set;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

public class SSLCipher extends ConfigEntity
{

    /**
     * A new instance starts with an empty set, which passes the null check. Passing null to the
     * setter is what fails validation.
     */
    @NotNull(message = "VAL.EmptySSLCipherProtocolVersionList")
    private Set<SSLProtocolVersionType> protocolVersions = new HashSet<>();
    /**
     * There is no default, so a cipher built with the no-argument constructor fails validation
     * until a level is set.
     */
    @NotNull(message = "VAL.EmptySSLCipherSecurityLevel")
    private SSLSecurityLevelType securityLevel;

    /**
     * False by default, so userEditable returns true for new entries.
     */
    private Boolean isSystemDefined = false;

    /**
     * Carries no constraints and is not checked against securityLevel.
     */
    private SSLSecurityLevelType inferredSecurityLevel;

    private Set<String> cipherSuites;


    private static final int MAX_DESCRIPTION_LENGTH = 200;

    @Length(max = MAX_DESCRIPTION_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    public SSLCipher()
    {

    }

    public Set<SSLProtocolVersionType> getProtocolVersions()
    {
        return protocolVersions;
    }

    public void setProtocolVersions(Set<SSLProtocolVersionType> protocolVersions)
    {
        this.protocolVersions = protocolVersions;
    }

    public SSLSecurityLevelType getSecurityLevel()
    {
        return securityLevel;
    }

    public void setSecurityLevel(SSLSecurityLevelType securityLevel)
    {
        this.securityLevel = securityLevel;
    }

    public SSLSecurityLevelType getInferredSecurityLevel()
    {
        return inferredSecurityLevel;
    }

    public void setInferredSecurityLevel(SSLSecurityLevelType inferredLevel)
    {
        this.inferredSecurityLevel = inferredLevel;
    }

    public Set<String> getCipherSuites()
    {
        return cipherSuites;
    }

    public void setCipherSuites(Set<String> cipherSuites)
    {
        this.cipherSuites = cipherSuites;
    }

    public void setIsSystemDefined(Boolean isSystemDefined)
    {
        this.isSystemDefined = isSystemDefined;
    }

    public Boolean getIsSystemDefined()
    {
        return isSystemDefined;
    }

    @Override
    public boolean userEditable()
    {
        // Unboxes the flag, so if setIsSystemDefined(null) was called, this throws a
        // NullPointerException.
        return !isSystemDefined;
    }

    /**
     * The name is required, at most 128 characters and free of HTML. It must start with a letter,
     * digit or underscore, then may also use '.', '+' and '-'. For example, "AES_128" passes.
     */
    @Override
    @NotNull(message = "VAL.nullValue")
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

}
