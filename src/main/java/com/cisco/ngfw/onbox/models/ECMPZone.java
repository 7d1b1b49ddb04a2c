package com.cisco.ngfw.onbox.models;

import static com.cisco.ngfw.onbox.exceptions.messages.ECMPZoneCrudMessageTemplateNames.VAL_INVALID_INTERFACE_SELECTED;
import static com.cisco.ngfw.onbox.exceptions.messages.ECMPZoneCrudMessageTemplateNames.VAL_MAX_INTERFACE_LIMIT_IN_EACH_ZONE;

import com.cisco.ngfw.onbox.annotations.AllowedTypes;
import com.cisco.ngfw.onbox.annotations.ApiHttpFilterKeys;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.annotations.NotUsedInDHCPRelayInterface;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.hibernate.validator.constraints.Length;

/**
 * ECMPZone Entity Object
 */
@ApiHttpFilterKeys("name")
public class ECMPZone extends ConfigEntity {
    /** Maximum length for 'description' */
    private static final int MAX_DESCRIPTION_LENGTH = 200;
    /** Maximum length for 'name' */
    private static final int MAX_NAME_LENGTH = 48;
    /** Stores the interfaces added to the Zone */
    @NotHAInterface
    @NotMemberInterface(dependingObjectName = "ECMP Zone")
    @Size.List({@Size(max = 8, message = VAL_MAX_INTERFACE_LIMIT_IN_EACH_ZONE)})
    @AllowedTypes(types = {PhysicalInterface.class, SubInterface.class, EtherChannelInterface.class},
            message = VAL_INVALID_INTERFACE_SELECTED,
            enforceValidation = true)
    @NotUsedInDHCPRelayInterface(dependingObjectName = "ECMP Zone")
    private SortedSet<InterfaceBase> interfaces = new TreeSet<>();
    /** Stores the description of ECMP Zone	 */
    @Length(max = MAX_DESCRIPTION_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    private String description;
    /** Stores the VRF ID to check if the entity belongs to the given VRF */
    @JsonIgnore
    private String vrfId;

    /**
     * @return the name of ECMPZone
     */
    @NotNull
    @Length(max = MAX_NAME_LENGTH, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        // Validated on the getter, so the rules apply to the inherited name field; a leading '.',
        // '+' or '-' is rejected, for example "-zone", while "zone-1.a" passes.
        return name;
    }

    /**
     * @return the interfaces
     */
    public SortedSet<InterfaceBase> getInterfaces() {
        // The returned set is the live field, so callers that mutate it change the zone directly;
        // the interface count is limited to at most 8 by @Size.
        return interfaces;
    }

    /**
     * @param interfaces the interfaces to set
     */
    public void setInterfaces(SortedSet<InterfaceBase> interfaces) {
        // Accepts the set as given, including null, which replaces the empty TreeSet default;
        // @Size treats a null set as valid.
        this.interfaces = interfaces;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get the VRF ID of the ECMPZone
     * @return String VRF ID
     */
    public String getVrfId() {
        // Excluded from JSON, so clients cannot set or read it; the resource compares it against
        // the request's VRF path attribute.
        return vrfId;
    }

    /**
     * Sets the VRF ID of the ECMPZone
     * @param vrfId VRF ID
     */
    public void setVrfId(String vrfId) {
        this.vrfId = vrfId;
    }
}
