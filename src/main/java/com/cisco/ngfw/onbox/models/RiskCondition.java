/*
 * Nested entity holding one RiskRank; the setter stores any value, null included, as given.
 */
package com.cisco.ngfw.onbox.models;

public class RiskCondition extends NestedEntity implements DbEntityReference
{
    private RiskRank risk;

    public RiskRank getRisk()
    {
        return risk;
    }

    public void setRisk(RiskRank riskRank)
    {
        this.risk = riskRank;

    }

}
