/*
 * DNS server group entity with one to six servers, a timeout, a retry count, an optional search
 * domain and a system-defined flag. The timeout and retry setters swap a null for the default of
 * 2. Range limits are enforced only by validation.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;

import java.util.ArrayList;
import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;

public class DNSServerGroup extends ConfigEntity {
    private static final long serialVersionUID = -5309352812224160682L;

    private static final int MAX_DOMAIN_NAME_LENGTH = 255;

    private static final int DEFAULT_TIMEOUT = 2;
    private static final int DEFAULT_RETRIES = 2;

    private static final int MIN_RETRIES = 1;
    private static final int MAX_RETRIES = 10;
    private static final int MIN_TIMEOUT = 1;
    private static final int MAX_TIMEOUT = 30;

    @NotNull(message = "VAL.dnsServersCannotBeEmpty")
    @Size.List({
            @Size(min = 1, message = "VAL.dnsServersCannotBeEmpty"),
            @Size(max = 6, message = "VAL.dnsServersMaximumLimit")
    })
    @Valid
    private List<DNSServer> dnsServers = new ArrayList<>();

    /**
     * Starts at 2 and must be 1 to 30 when validated.
     */
    @Range(min = MIN_TIMEOUT, max = MAX_TIMEOUT, message = "VAL.notInRange|{min}|{max}")
    private Integer timeout = DEFAULT_TIMEOUT;

    /**
     * Starts at 2 and must be 1 to 10 when validated.
     */
    @Range(min = MIN_RETRIES, max = MAX_RETRIES, message = "VAL.notInRange|{min}|{max}")
    private Integer retries = DEFAULT_RETRIES;

    @Length(max = MAX_DOMAIN_NAME_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([a-zA-Z0-9]|[a-zA-Z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])|)$", message = "VAL.invalidDomainName")
    private String searchDomain;

    /**
     * Boxed flag that starts false. The setter stores null as given.
     */
    private Boolean systemDefined = false;

    public Boolean getSystemDefined() {
        return systemDefined;
    }

    public void setSystemDefined(Boolean systemDefined) {
        this.systemDefined = systemDefined;
    }

    /**
     * A name is required, up to 128 characters, and must follow the same pattern as other object
     * names: the first character is a letter, digit or underscore.
     */
    @Override
    @NotNull
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName () { return name; }

    public List<DNSServer> getDnsServers() {
        return dnsServers;
    }

    public void setDnsServers(List<DNSServer> dnsServers) {
        this.dnsServers = dnsServers;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        if (null == timeout) {
            this.timeout = DEFAULT_TIMEOUT;
        } else {
            this.timeout = timeout;
        }
    }

    public Integer getRetries() {
        return retries;
    }

    public void setRetries(Integer retries) {
        if (null == retries) {
            this.retries = DEFAULT_RETRIES;
        } else {
            this.retries = retries;
        }
    }

    public String getSearchDomain() {
        return searchDomain;
    }

    public void setSearchDomain(String searchDomain) {
        this.searchDomain = searchDomain;
    }
}
