package com.cisco.ngfw.onbox.models.routing.redistribute;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Range;

/**
 * The {@link RedistributeOSPFv3} class, which extends {@link RedistributeProtocol} contains
 * the OSPFv3 route redistribution settings.
 *
 */
public class RedistributeOSPFv3 extends RedistributeProtocol {

    /**
     * This value is the same "ospf" string as in RedistributeOSPF.
     */
    public static final String PROTOCOL = "ospf";

    /**
     * The process id is kept as a String. The pattern allows only digits with no leading zero, and
     * the Range bounds it from 1 to 65535. For example, "65536" matches the pattern but fails the
     * Range.
     */
    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp="\\d|[1-9]\\d+", message = "VAL.invalidSmartCliStringValuePatternAnnotation|${validatedValue}|")
    @Range(min = 1, max = 65535)
    @JsonPropertyDescription("The process id of the OSPF process")
    private String processId;

    /**
     * All five match flags default to false and are NotNull, so no route type is matched unless a
     * client sets one to true. An explicit null fails validation.
     */
    @NotNull
    @JsonPropertyDescription("If true, redistributes external type 1 routes")
    private Boolean matchExternal1 = Boolean.FALSE;

    @NotNull
    @JsonPropertyDescription("If true, redistributes external type 2 routes")
    private Boolean matchExternal2 = Boolean.FALSE;

    @NotNull
    @JsonPropertyDescription("If true, redistributes OSPF internal routes")
    private Boolean matchInternal = Boolean.FALSE;

    @NotNull
    @JsonPropertyDescription("If true, redistributes nssa-external type 1 routes")
    private Boolean matchNssaExternal1 = Boolean.FALSE;

    @NotNull
    @JsonPropertyDescription("If true, redistributes nssa-external type 2 routes")
    private Boolean matchNssaExternal2 = Boolean.FALSE;

    /**
     * Defaults to false, so connected interfaces are redistributed only when a client sets this to
     * true. An explicit null fails validation with the nullValue message key.
     */
    @NotNull(message = "VAL.nullValue")
    @JsonPropertyDescription("If true, includes all OSPFv3 enabled IPv6 connected interfaces to be redistributed into this process")
    private Boolean includeConnected = Boolean.FALSE;

    /**
     * This is a getter method for {@link #processId}, which is the process id of the OSPF process.
     * @return String, processId.
     */
    public String getProcessId() {
        return processId;
    }

    /**
     * This is a setter method for {@link #processId}, which is the process id of the OSPF process.
     * @param processId String to be set for processId.
     */
    public void setProcessId(String processId) {
        this.processId = processId;
    }

    /**
     * This is a getter method for {@link #matchExternal1}, which if true, redistributes external type 1 routes
     * @return Boolean, matchExternal1.
     */
    public Boolean getMatchExternal1() {
        return matchExternal1;
    }

    /**
     * This is a setter method for {@link #matchExternal1}, which if true, redistributes external type 1 routes
     * @param matchExternal1 Boolean to be set for matchExternal1.
     */
    public void setMatchExternal1(Boolean matchExternal1) {
        this.matchExternal1 = matchExternal1;
    }

    /**
     * This is a getter method for {@link #matchExternal2}, which if true, redistributes external type 2 routes
     * @return Boolean, matchExternal2.
     */
    public Boolean getMatchExternal2() {
        return matchExternal2;
    }

    /**
     * This is a setter method for {@link #matchExternal2}, which if true, redistributes external type 2 routes
     * @param matchExternal2 Boolean to be set for matchExternal2.
     */
    public void setMatchExternal2(Boolean matchExternal2) {
        this.matchExternal2 = matchExternal2;
    }

    /**
     * This is a getter method for {@link #matchInternal}, which if true, redistributes OSPF internal routes
     * @return Boolean, matchInternal.
     */
    public Boolean getMatchInternal() {
        return matchInternal;
    }

    /**
     * This is a setter method for {@link #matchInternal}, which if true, redistributes OSPF internal routes
     * @param matchInternal Boolean to be set for matchInternal.
     */
    public void setMatchInternal(Boolean matchInternal) {
        this.matchInternal = matchInternal;
    }

    /**
     * This is a getter method for {@link #matchNssaExternal1}, which if true, redistributes nssa-external type 1 routes
     * @return Boolean, matchNssaExternal1.
     */
    public Boolean getMatchNssaExternal1() {
        return matchNssaExternal1;
    }

    /**
     * This is a setter method for {@link #matchNssaExternal1}, which if true, redistributes nssa-external type 1 routes
     * @param matchNssaExternal1 Boolean to be set for matchNssaExternal1.
     */
    public void setMatchNssaExternal1(Boolean  matchNssaExternal1) {
        this.matchNssaExternal1 =  matchNssaExternal1;
    }

    /**
     * This is a getter method for {@link #matchNssaExternal2}, which if true, redistributes nssa-external type 2 routes
     * @return Boolean, matchNssaExternal2.
     */
    public Boolean getMatchNssaExternal2() {
        return matchNssaExternal2;
    }

    /**
     * This is a setter method for {@link #matchNssaExternal2}, which if true, redistributes nssa-external type 2 routes
     * @param matchNssaExternal2 Boolean to be set for matchNssaExternal2.
     */
    public void setMatchNssaExternal2(Boolean  matchNssaExternal2) {
        this.matchNssaExternal2 =  matchNssaExternal2;
    }

    /**
     * This is a getter method for {@link #includeConnected}, which if true, includes all OSPFv3 enabled IPv6
     * connected interfaces to be redistributed into this process
     * @return Boolean, includeConnected.
     */
    public Boolean getIncludeConnected() {
        return includeConnected;
    }

    /**
     * This is a setter method for {@link #includeConnected}, which if true, includes all OSPFv3 enabled IPv6
     * connected interfaces to be redistributed into this process
     * @param includeConnected Boolean to be set for includeConnected.
     */
    public void setIncludeConnected(Boolean includeConnected) {
        this.includeConnected = includeConnected;
    }
}
