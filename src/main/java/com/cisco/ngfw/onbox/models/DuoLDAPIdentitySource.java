/*
 * Data model of an LDAP-based identity source with an API host, port, timeout, integration key and
 * encrypted secret key. It holds no logic of its own. Every rule sits in field annotations that a
 * Bean Validation run checks, reporting failures through VAL.* message keys, while Jackson maps
 * the getters and setters to JSON.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.Host;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;

public class DuoLDAPIdentitySource extends IdentitySourceBase {
    /**
     * Max length of the name
     */
    private static final int MAX_NAME_LENGTH = 48;

    /**
     * Used as both the minimum and the maximum length, so an integration key must be exactly this
     * many characters.
     */
    private static final int MAX_KEY_LENGTH = 20;

    /**
     * Required, at most 48 characters, and must start with a letter, digit or underscore, after
     * which dots, plus signs and hyphens are also allowed but spaces are not. So my_source.1
     * passes, while .src and my source fail.
     */
    @NotNull
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*",
            message = "VAL.invalidObjectName|${validatedValue}|")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    @Length(max = MAX_NAME_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    private String name;

    /**
     * Optional; any semicolon fails the pattern, and because . does not match line terminators, a
     * line break fails it too.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String description;

    /**
     * Serialized under the JSON key interface, a reserved word in Java that cannot name the field;
     * null by default.
     */
    @JsonProperty("interface")
    private InterfaceBase interfaceObj = null;

    @NotNull
    @Host
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    private String apiHostname = "api-XXXXXXXX.duosecurity.com";
    
    /**
     * Required and has no default, so a new object fails validation until a port from 1 to 65535
     * is set.
     */
    @NotNull
    @Range(min=1, max=65535, message="VAL.notInRange|{min}|{max}")
    private Integer  port;
    
    /**
     * Defaults to 120; null passes because the range check skips nulls, and any other value must
     * lie between 1 and 300.
     */
    @Range(min = 1,
            max = 300,
            message = "VAL.invalidTimeoutSpecified|{min}|{max}")
    private Integer timeout = 120;

    /**
     * Only uppercase letters and digits are allowed, exactly MAX_KEY_LENGTH of them; a single
     * lowercase letter fails with VAL.integrationkeyinvalid.
     */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE,
            message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^[A-Z0-9]+$", message="VAL.integrationkeyinvalid")
    @Length(min=MAX_KEY_LENGTH, max = MAX_KEY_LENGTH, message="VAL.integrationkeyinvalid")
    private String integrationKey = "INTEGRATIONKEY";

    /**
     * Required with no default, so it must be set before validation passes.
     */
    @NotNull
    private EncryptedString secretKey; 

    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public InterfaceBase getInterfaceObj() {
        return interfaceObj;
    }

    public void setInterfaceObj(InterfaceBase interfaceObj) {
        this.interfaceObj = interfaceObj;
    }

    public String getApiHostname() {
        return apiHostname;
    }

    public void setApiHostname(String apiHostname) {
        this.apiHostname = apiHostname;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    public String getIntegrationKey() {
        return integrationKey;
    }

    public void setIntegrationKey(String integrationKey) {
        this.integrationKey = integrationKey;
    }

    public EncryptedString getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(EncryptedString secretKey) {
        this.secretKey = secretKey;
    }

}
