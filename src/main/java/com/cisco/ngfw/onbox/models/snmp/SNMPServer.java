/*
 * Holds SNMP agent settings: an enabled flag, location and contact text, a community string, the
 * listening port and a set of trap kinds. Field annotations and the overridden getName carry all
 * the string, port and presence limits. The class itself only stores and returns values.
 */
package com.cisco.ngfw.onbox.models.snmp;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.cisco.ngfw.onbox.models.EncryptedString;

import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;

public class SNMPServer extends ConfigEntity {
    /**
     * 161 is the standard SNMP agent port and the starting value of listenPort.
     */
    private static final Integer DEFAULT_LISTEN_PORT = 161;

    private Boolean enabled = Boolean.FALSE;

    /**
     * The limit is 233 characters here and 234 for contact; both fields also reject HTML and
     * semicolons.
     */
    @Length(max = 233, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String location;

    @Length(max = 234, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    private String contact;

    @NotNull
    @Valid
    private EncryptedString community;

    @Range(min = 1, max = 65535, message = "VAL.notInRange|{min}|{max}")
    private Integer listenPort = DEFAULT_LISTEN_PORT;

    /**
     * No constraints apply: null, an empty set and any subset of SNMPTrap are all accepted.
     */
    private Set<SNMPTrap> traps;

    @Override
    @NotNull
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    public String getName() {
        return super.getName();
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getContact() {
        return contact;
    }

    public EncryptedString getCommunity() {
        return community;
    }

    public void setCommunity(EncryptedString community) {
        this.community = community;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public Integer getListenPort() {
        return listenPort;
    }

    public void setListenPort(Integer listenPort) {
        this.listenPort = listenPort;
    }

    public Set<SNMPTrap> getTraps() {
        return traps;
    }

    public void setTraps(Set<SNMPTrap> traps) {
        this.traps = traps;
    }
}
