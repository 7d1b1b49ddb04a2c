/*
 * Redistribution entry for OSPF routes that names the OSPF process and selects which OSPF route
 * types to import through five match flags. All six fields are @NotNull. Each flag starts FALSE,
 * so only the process ID must be supplied for validation to pass.
 */
package com.cisco.ngfw.onbox.models.routing.eigrp.redistribute;

import com.cisco.ngfw.onbox.annotations.NgfwSafeHtml;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;

import org.hibernate.validator.constraints.Range;

public class EigrpRedistributeOSPF extends EigrpRedistributeProtocol {

    @NotNull
    @NgfwSafeHtml(whitelistType = NgfwSafeHtml.WhiteListType.NONE, message = "VAL.shouldNotContainHTML")
    @Pattern(regexp = "\\d|[1-9]\\d+", message = "VAL.invalidSmartCliStringValuePatternAnnotation|${validatedValue}|")
    @Range(min = 1, max = 65535)
    @JsonPropertyDescription("The Process ID of the OSPF routing process.")
    private String processId;

    @NotNull
    @JsonPropertyDescription(value = "A Boolean value, TRUE or FALSE (the default). " +
            "A TRUE value enables redistribution of external type 1 routes.")
    private Boolean matchExternal1 = Boolean.FALSE;

    @NotNull
    @JsonPropertyDescription(value = "A Boolean value, TRUE or FALSE (the default). " +
            "A TRUE value enables redistribution of external type 2 routes.")
    private Boolean matchExternal2 = Boolean.FALSE;

    @NotNull
    @JsonPropertyDescription(value = "A Boolean value, TRUE or FALSE (the default). " +
            "A TRUE value enables redistribution of  OSPF internal routes.")
    private Boolean matchInternal = Boolean.FALSE;

    @NotNull
    @JsonPropertyDescription(value = "A Boolean value, TRUE or FALSE (the default). A" +
            " TRUE value enables redistribution of nssa-external type 1 routes.")
    private Boolean matchNssaExternal1 = Boolean.FALSE;

    @NotNull
    @JsonPropertyDescription(value = "A Boolean value, TRUE or FALSE (the default). " +
            "A TRUE value enables redistribution of nssa-external type 2 routes.")
    private Boolean matchNssaExternal2 = Boolean.FALSE;

    /**
     * Returns the ID as text, not as a number, so callers that need a numeric value must parse it.
     */
    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public Boolean getMatchExternal1() {
        return matchExternal1;
    }

    public void setMatchExternal1(Boolean matchExternal1) {
        this.matchExternal1 = matchExternal1;
    }

    public Boolean getMatchExternal2() {
        return matchExternal2;
    }

    public void setMatchExternal2(Boolean matchExternal2) {
        this.matchExternal2 = matchExternal2;
    }

    public Boolean getMatchInternal() {
        return matchInternal;
    }

    public void setMatchInternal(Boolean matchInternal) {
        this.matchInternal = matchInternal;
    }

    public Boolean getMatchNssaExternal1() {
        return matchNssaExternal1;
    }

    public void setMatchNssaExternal1(Boolean matchNssaExternal1) {
        this.matchNssaExternal1 = matchNssaExternal1;
    }

    public Boolean getMatchNssaExternal2() {
        return matchNssaExternal2;
    }

    public void setMatchNssaExternal2(Boolean matchNssaExternal2) {
        this.matchNssaExternal2 = matchNssaExternal2;
    }
}
