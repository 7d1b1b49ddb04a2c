package com.cisco.ngfw.onbox.models;

import com.cisco.ngfw.onbox.annotations.AllowedTypes;
import com.cisco.ngfw.onbox.annotations.Match;
import com.cisco.ngfw.onbox.annotations.Match.IPProtocol;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml.WhiteListType;
import com.cisco.ngfw.onbox.annotations.NotHAInterface;
import com.cisco.ngfw.onbox.annotations.NotMemberInterface;
import com.cisco.ngfw.onbox.annotations.SupportedNetworkObject;
import com.cisco.ngfw.onbox.models.slamonitor.IpIcmpEcho;
import com.cisco.ngfw.onbox.models.slamonitor.SLAOperation;
import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.Range;
import org.neo4j.ogm.annotation.NodeEntity;

/**
 * The SLA monitor entity class definition.
 */
@NodeEntity
public class SLAMonitor extends ConfigEntity {

    /**
     * The SLA monitor description.
     */
    @Length(max=200, message = "VAL.stringTooLong|${validatedValue}|{max}")
	@NgfwSafeHtml(whitelistType=WhiteListType.NONE, message= "VAL.shouldNotContainHTML")
    private String description;

    /**
     * The SLA monitor network object.
     * This property represents the IPv4 host
     * address monitored by this SLA monitor.
     */
    @NotNull
    @Match(protocol = IPProtocol.IPV4, message = "VAL.onlyIPv4NetworkObjectsAllowed")
    @SupportedNetworkObject(allowedTypes=NetworkObjectType.HOST, message="VAL.monitoredAddressInvalidNetworkType")
    private NetworkObject monitoredAddress;

    /**
     * The SLA ID.
     */
    @JsonIgnore
    @Range(min=1, max=2147483647L, message = "VAL.invalidSlaId")
    private Integer slaId;

    /**
     * The unique SLA track ID.
     */
    @JsonIgnore
    @Range(min=1, max=500, message = "VAL.invalidTrackId")
    private Integer trackId;

    /**
     * The SLA target interface.
     */
    @NotNull
    @NotHAInterface
    @NotMemberInterface(dependingObjectName="SLA monitor")
    private InterfaceBase targetInterface;

    /**
     * The SLA operation object holding the SLA operation parameters.
     * Only IpIcmpEcho operations are allowed.
     */
    @Valid
    @NotNull
    @AllowedTypes(types=IpIcmpEcho.class)
    private SLAOperation slaOperation;

    /**
     * The on/off state of the SLA monitor.
     */
    @JsonIgnore
    private Boolean enabled;

    /**
     * Overridden only to attach validation to the inherited name: required, at most 128
     * characters, and it must start with a letter, digit or underscore. For example, "wan-1"
     * passes and ".wan" fails.
     */
    @Override
    @NotNull
    @Length(max=128, message = "VAL.stringTooLong|${validatedValue}|{max}")
    @Pattern(regexp = "^[a-zA-Z0-9_][a-zA-Z0-9_\\.+-]*", message = "VAL.invalidObjectName|${validatedValue}|")
    public String getName() {
        // Returns the inherited name field unchanged.
        return name;
    }

    /**
     * Gets the SLA monitor description.
     *
     * @return The SLA monitor description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the SLA monitor description.
     *
     * @param description The SLA monitor description.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the monitored address of this SLA monitor.
     *
     * @return The monitored address.
     */
    public NetworkObject getMonitoredAddress() {
        return monitoredAddress;
    }

    /**
     * Sets the monitored address of this SLA monitor.
     *
     * @param monitoredAddress The monitored address.
     */
    public void setMonitoredAddress(NetworkObject monitoredAddress) {
        this.monitoredAddress = monitoredAddress;
    }

    /**
     * Gets the SLA ID.
     *
     * @return The SLA ID.
     */
    public Integer getSlaId() {
        return slaId;
    }

    /**
     * Sets the SLA ID.
     *
     * @param slaId The SLA ID.
     */
    public void setSlaId(Integer slaId) {
        this.slaId = slaId;
    }

    /**
     * Gets the unique track ID.
     *
     * @return The track ID.
     */
    public Integer getTrackId() {
        return trackId;
    }

    /**
     * Sets the track ID.
     *
     * @param trackId The track ID.
     */
    public void setTrackId(Integer trackId) {
        this.trackId = trackId;
    }

    /**
     * Gets the target interface of this SLA monitor.
     *
     * @return The target interface object.
     */
	public InterfaceBase getTargetInterface() {
        return targetInterface;
    }

    /**
     * Sets the target interface of this SLA monitor.
     *
     * @param targetInterface The target interface.
     */
    public void setTargetInterface(InterfaceBase targetInterface) {
        this.targetInterface = targetInterface;
    }

    /**
     * Gets the SLA operation of this SLA monitor.
     *
     * @return The SLA operation object.
     */
    public SLAOperation getSlaOperation() {
        return slaOperation;
    }

    /**
     * Sets the SLA operation object.
     *
     * @param slaOperation The SLA operation object, for example, IpIcmpEcho
     */
    public void setSlaOperation(SLAOperation slaOperation) {
        this.slaOperation = slaOperation;
    }

    /**
     * Gets the enabled state of the SLA.
     *
     * @return Whether the SLA is enabled or not.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Sets the enabled state of the SLA.
     *
     * @param enabled Whether or not the SLA should be enabled.
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
