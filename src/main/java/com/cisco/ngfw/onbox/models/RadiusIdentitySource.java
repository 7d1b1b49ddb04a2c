/*
 * Models one RADIUS server as an identity source: its host, authentication port, timeout, secret
 * key and the interface used to reach it. Bean Validation annotations set the allowed form and
 * range of each field, and defaults cover the timeout, port and routing choice. The capabilities
 * list is fixed at creation, and its setter ignores any input, so it always reads back as
 * authentication plus authorization. The interface field is exposed in JSON as "interface" and
 * checked by two custom constraints.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.models.acl.ExtendedAccessList;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;
import org.springframework.data.annotation.ReadOnlyProperty;

public class RadiusIdentitySource extends IdentitySourceBase
{
    /**
     * Optional, with no length limit; a semicolon anywhere makes it invalid.
     */
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    /**
     * Pattern must match the whole value, so no anchors are needed; "srv.1" and "_a" pass, while
     * ".srv" fails on its first character.
     */
    @NotNull
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String name;

    @NotNull
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp =
        // FQDN with at least two labels
        "([0-9a-zA-Z]([0-9a-zA-Z-]{0,62}\\.)([0-9a-zA-Z-]{1,63}\\.)*[0-9a-zA-Z]{1,63})" +
        // IPv6 address, optionally ending in dotted IPv4 form, or a plain IPv4 address
        "|(([0-9a-fA-F]{0,4}:){0,6}(([0-9a-fA-F]{0,4}:[0-9a-fA-F]{0,4})|(((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.|$)){4})))",
        message = "VAL.invalidHostName")
    private String host;

    /**
     * Inclusive range 1 to 300, default 10; null passes Range because there is no NotNull.
     */
    @Range(min = 1, max = 300, message = "VAL.invalidTimeoutSpecified|{min}|{max}")
    private Integer timeout = 10;

    /**
     * Defaults to 1812, the standard RADIUS authentication port; any value from 1 to 65535 is
     * accepted.
     */
    @Range(min = 1, max = 65535, message = "VAL.invalidAuthenticationPort|{min}|{max}")
    private Integer serverAuthenticationPort = 1812;

    /**
     * Valid cascades validation into the EncryptedString's own constraints; a null key skips the
     * cascade.
     */
    @Valid
    private EncryptedString serverSecretKey;

    /**
     * Arrays.asList returns a fixed-size list, so calling add or remove on what getCapabilities
     * returns throws UnsupportedOperationException.
     */
    @ReadOnlyProperty
    private List<IdentitySourceCapabilities> capabilities = Arrays.asList(IdentitySourceCapabilities.AUTHENTICATION,
                                                                          IdentitySourceCapabilities.AUTHORIZATION);

    private boolean useRoutingToSelectInterface = true;

    /**
     * Java cannot name a field "interface", so JsonProperty maps that JSON key onto interfaceObj;
     * null, the default, passes both constraints.
     */
    @JsonProperty("interface")
    @NotMemberInterface(dependingObjectName = "radius identity source")
    @NotHAInterface
    private InterfaceBase interfaceObj = null;

    private ExtendedAccessList redirectAcl = null;

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public Integer getTimeout()
    {
        return timeout;
    }

    public void setTimeout(Integer timeout)
    {
        this.timeout = timeout;
    }

    public Integer getServerAuthenticationPort()
    {
        return serverAuthenticationPort;
    }

    public void setServerAuthenticationPort(Integer serverAuthenticationPort)
    {
        this.serverAuthenticationPort = serverAuthenticationPort;
    }

    public EncryptedString getServerSecretKey()
    {
        return serverSecretKey;
    }

    public void setServerSecretKey(EncryptedString serverSecretKey)
    {
        this.serverSecretKey = serverSecretKey;
    }

    public List<IdentitySourceCapabilities> getCapabilities()
    {
        return capabilities;
    }

    /**
     * Discards its argument, so JSON input or callers cannot change capabilities and the default
     * list stays in place.
     */
    public void setCapabilities(List<IdentitySourceCapabilities> capabilities) {
        // DO NOT SET
    }

    public ExtendedAccessList getRedirectAcl()
    {
        return redirectAcl;
    }

    public void setRedirectAcl(ExtendedAccessList redirectAcl)
    {
        this.redirectAcl = redirectAcl;
    }

    public boolean isUseRoutingToSelectInterface()
    {
        return useRoutingToSelectInterface;
    }

    public void setUseRoutingToSelectInterface(boolean useRoutingToSelectInterface)
    {
        this.useRoutingToSelectInterface = useRoutingToSelectInterface;
    }

    public InterfaceBase getInterfaceObj()
    {
        return interfaceObj;
    }

    public void setInterfaceObj(InterfaceBase interfaceObj)
    {
        this.interfaceObj = interfaceObj;
    }
}
