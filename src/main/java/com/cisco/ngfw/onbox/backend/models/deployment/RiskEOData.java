package com.cisco.ngfw.onbox.backend.models.deployment;

import com.cisco.ngfw.onbox.models.RiskCondition;
import com.cisco.ngfw.onbox.models.RiskRank;

/**
 * A risk level of an application entry, written as its number.
 */
public class RiskEOData {

    private Integer risk;

    public RiskEOData(RiskRank riskRank) {
        this.risk = riskRank.getRisk();
    }

    public RiskEOData(RiskCondition riskCondition) {
        this(riskCondition.getRisk());
    }

    public Integer getRisk() {
        return risk;
    }

    public void setRisk(Integer risk) {
        this.risk = risk;
    }
}
