/*
 * Shared string constants, inherited by classes that implement this interface. They include the
 * default DNS policy uuid, which both security-intelligence classes use, plus fixed list uuids and
 * IPS policy uuids.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

public interface SnortDeployConsts
{
    public static final String DEFAULT_DNS_POLICY_UUID="dc906e6e-69ed-11e4-82ce-87dc73eef419";

    public static final String NETWORK_BLACK_LIST_UUID="c76556bc-6167-11e1-88e8-479de99bfdf1";
    public static final String NETWORK_WHITE_LIST_UUID="d8eea83e-6167-11e1-a154-589de99bfdf1";
    public static final String URL_BLACK_LIST_UUID="127dc4a2-1ea3-4423-a02d-1f02069828ac";
    public static final String URL_WHITE_LIST_UUID="5915d129-0d33-4e9c-969a-eab3cde32156";

    public static final String IPS_NO_RULES_ACTIVE_UUID="abba416e-3127-11da-9f4c-d463d19aa744";
    public static final String IPS_BAL_SECUROTY_AND_CONN_UUID="abba00a0-cf29-425c-9d75-49699aadc898";
}
