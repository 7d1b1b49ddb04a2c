/*
 * Data DNS setting that users cannot create or delete. It holds the interfaces used for lookups, a
 * poll timer, an entry-expiry timer and a reference to a DNS server group. The two timers are
 * primitive ints with defaults, so they are never null. Their 1–65535 bounds are checked only by
 * validation.
 */
package com.cisco.ngfw.onbox.models.devicesettings;

import com.cisco.ngfw.onbox.annotations.ActionInfo;
import com.cisco.ngfw.onbox.models.AddressableNetworkInterface;
import com.cisco.ngfw.onbox.models.ConfigEntity;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;

@ActionInfo(blockedUserActions = { ActionInfo.ModelAction.CREATE, ActionInfo.ModelAction.DELETE })
public class DataDNSSettings extends ConfigEntity {

    private static final int MIN_POLL_TIMER = 1;

    private static final int MAX_POLL_TIMER = 65535;

    private static final int DEFAULT_POLL_TIMER = 240;

    private static final int MIN_EXPIRY_ENTRY_TIMER = 1;

    private static final int MAX_EXPIRY_ENTRY_TIMER = 65535;

    private static final int DEFAULT_EXPIRY_ENTRY_TIMER = 1;

    // Serialized by Jackson under the JSON name "interfaces" rather than the field name. The
    // TreeSet keeps interfaces in their natural order.
    @JsonProperty("interfaces")
    private SortedSet<AddressableNetworkInterface> lookupInterface = new TreeSet<>();

    // Starts at 240. It must be 1 to 65535 when validated, so 0 is rejected.
    @Range(min = MIN_POLL_TIMER, max = MAX_POLL_TIMER, message = "VAL.notInRange|{min}|{max}")
    private int pollTimer = DEFAULT_POLL_TIMER;

    // Starts at 1, the lowest accepted value. The upper bound is 65535.
    @Range(min = MIN_EXPIRY_ENTRY_TIMER, max = MAX_EXPIRY_ENTRY_TIMER, message = "VAL.notInRange|{min}|{max}")
    private int expiryEntryTimer = DEFAULT_EXPIRY_ENTRY_TIMER;

    // Carries no constraint here, so a setting can be saved without a group.
    private DNSServerGroup dnsServerGroup;

    public SortedSet<AddressableNetworkInterface> getLookupInterface() {
        return lookupInterface;
    }

    public void setLookupInterface(SortedSet<AddressableNetworkInterface> lookupInterface) {
        this.lookupInterface = lookupInterface;
    }

    public int getPollTimer() {
        return pollTimer;
    }

    public void setPollTimer(int pollTimer) {
        this.pollTimer = pollTimer;
    }

    public int getExpiryEntryTimer() {
        return expiryEntryTimer;
    }

    public void setExpiryEntryTimer(int expiryEntryTimer) {
        this.expiryEntryTimer = expiryEntryTimer;
    }

    public DNSServerGroup getDnsServerGroup() {
        return dnsServerGroup;
    }

    public void setDnsServerGroup(DNSServerGroup dnsServerGroup) {
        this.dnsServerGroup = dnsServerGroup;
    }


    // A name is required, and a null name reports "VAL.nullValue". Up to 128 characters are
    // allowed, with the same object-name pattern used elsewhere.
    @Override
    @NotNull(message = "VAL.nullValue")
    @Length(max = 128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        return name;
    }
}
