/*
 * Models an ordered sequence of Active Directory realms used as an identity source. The sequence
 * must hold at least one realm and no null entries, and its description is capped at 200
 * characters with no semicolons or HTML. A separate list of realm UUIDs is kept out of JSON. The
 * two lists are independent, since neither setter updates the other.
 */
package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.EOTypeInfo;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;

@EOTypeInfo(eoType = "RealmSequence")
public class RealmSequence extends IdentitySourceBase implements TrafficIdentityRealmSequence, ExportToSqlite
{
    /**
     * Feeds the Length constraint, so the limit is set in one place.
     */
    private static final int MAX_DESCRIPTION_LENGTH = 200;

    @Length(max = MAX_DESCRIPTION_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^((?!;).)*$", message = "VAL.containsInvalidChar")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;

    /**
     * NotEmpty fails a null or empty list with the realm-sequence message, and the element-level
     * NotNull rejects a list such as [realmA, null].
     */
    @NotEmpty(message = "VAL.realmSequenceIsEmpty")
    private List<@NotNull ActiveDirectoryRealm> realms = new ArrayList<>();

    @JsonIgnore
    private List<String> realmUuidOrder = new ArrayList<>();

    public List<ActiveDirectoryRealm> getRealms()
    {
        return realms;
    }

    public void setRealms(List<ActiveDirectoryRealm> realms)
    {
        this.realms = realms;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public List<String> getRealmUuidOrder()
    {
        return realmUuidOrder;
    }

    public void setRealmUuidOrder(List<String> realmUuidOrder)
    {
        this.realmUuidOrder = realmUuidOrder;
    }
}
