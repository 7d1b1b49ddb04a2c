package com.cisco.ngfw.onbox.models.routing.ospf;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.cisco.ngfw.onbox.models.NestedEntity;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Range;

/**
 * The {@link VirtualLink} class defines an OSPF virtual link
 * See the Cisco ASA device configuration guide for more information.
 *
 */
public class VirtualLink extends NestedEntity {
    /**
     * Matches the upper bound of the Range on each interval below. It is a Short because 8192 fits
     * in 16 bits.
     */
    public static final Short MAX_DEAD_INTERVAL =  8192;

    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp="(?:(?:\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])\\.){3}(?:\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])", message = "VAL.invalidSmartCliStringValuePatternAnnotation|${validatedValue}|")
    @JsonPropertyDescription("The router id of the remote device running OSPF")
    private String routerId;

    /**
     * Represents the authentication,
     * null indicates no authentication
     */
    @Valid
    @JsonPropertyDescription("Represents the authentication configuration. If null, indicates no authentication")
    private AuthenticationBase authentication;

    /**
     * Default 10 seconds, range 1 to 8192 seconds.
     */
    @NotNull
    @Range(min = 1L, max = 8192L)
    @JsonPropertyDescription("Specifies the time in seconds between the hello packets that are sent on an " +
            "interface. The value must be the same for all routers and access servers that are attached to a " +
            "common network. Valid values range from 1 to 8192. The default is 10.")
    private Integer helloInterval = 10;

    /**
     * The default of 40 is four times the default hello of 10. No check here ties the two values
     * together, so each is validated only against its own range.
     */
    @NotNull
    @Range(min = 1L, max = 8192L)
    @JsonPropertyDescription("Specifies the time in seconds that hello packets are not seen before a neighbor "+
            "indicates that the router is down. The default is four times the hello interval, or 40 seconds. "+
            "Valid values range from 1 to 8192.")
    private Integer deadInterval = 40;

    /**
     * This is a Short, unlike the Integer hello and dead intervals, so the getter and setter types
     * differ. The range 1 to 8192 fits in a Short.
     */
    @NotNull
    @Range(min = 1L, max = 8192L)
    @JsonPropertyDescription("The time in seconds between LSA retransmissions for adjacencies that belong"+
            " to the interface. The retransmit interval is the expected round-trip delay between any two "+
            "routers on the attached network. The value must be greater than the expected round-trip "+
            "delay, and can range from 1 to 8192. The default is 5.")
    private Short retransmitInterval = 5;

    /**
     * This is a Short with the same range, 1 to 8192, and a default of 1.
     */
    @NotNull
    @Range(min = 1L, max = 8192L)
    @JsonPropertyDescription("Specifies the estimated time in seconds that is required to send a link-state "+
            "update packet on the interface. The integer value must be greater than zero. LSAs in the update "+
            "packet have their own ages incremented by this amount before transmission. The range of values "+
            "can be from 1 to 8192. The default is 1.")
    private Short transmitDelay = 1;

    /**
     * This is a getter method for {@link #routerId}, which is the router id of the remote
     * device running OSPF.
     * @return String routerId.
     */
    public String getRouterId() {
        return routerId;
    }

    /**
     * This is a setter method for {@link #routerId}, which is the router id of the remote
     * device running OSPF.
     * @param routerId String to be set for routerId.
     */
    public void setRouterId(String routerId) {
        this.routerId = routerId;
    }

    /**
     * This is a getter method for {@link #authentication}, which represents the authentication type,
     * null indicates no authentication.
     * @return AuthenticationBase authentication.
     */
    public AuthenticationBase getAuthentication() {
        return authentication;
    }

    /**
     * This is a setter method for {@link #authentication}, which represents the authentication type,
     * null indicates no authentication.
     * @param authentication AuthenticationBase to be set for authentication.
     */
    public void setAuthentication(AuthenticationBase authentication) {
        this.authentication = authentication;
    }

    public Integer getDeadInterval() {
        return deadInterval;
    }

    public void setDeadInterval(Integer deadInterval) {
        this.deadInterval = deadInterval;
    }

    public Integer getHelloInterval() {
        return helloInterval;
    }

    public void setHelloInterval(Integer helloInterval) {
        this.helloInterval = helloInterval;
    }

    public Short getRetransmitInterval() {
        return retransmitInterval;
    }

    public void setRetransmitInterval(Short retransmitInterval) {
        this.retransmitInterval = retransmitInterval;
    }

    public Short getTransmitDelay() {
        return transmitDelay;
    }

    public void setTransmitDelay(Short transmitDelay) {
        this.transmitDelay = transmitDelay;
    }
}
