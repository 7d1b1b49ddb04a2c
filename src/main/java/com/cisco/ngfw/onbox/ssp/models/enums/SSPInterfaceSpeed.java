package com.cisco.ngfw.onbox.ssp.models.enums;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.InterfaceSpeedType;

/**
 * Enum for mapping SSP REST API speed values:auto,10m,10mbps,100m,100mbps,
 * 1g,10g,1gbps,10gbps
 */
public enum SSPInterfaceSpeed {

    /**
     * SSP has two spellings per rate ("10m" and "10mbps"); both parse, and which one goes out
     * depends on the mapping method.
     */
    AUTO("auto"),
    TEN_M("10m"),
    TEN_MBPS("10mbps"),
    HUNDRED_M("100m"),
    HUNDRED_MBPS("100mbps"),
    ONE_G("1g"),
    TEN_G("10g"),
    ONE_GBPS("1gbps"),
    TEN_GBPS("10gbps");



    String speed;

    /**
     * Creates a enum wrapper for speed values
     *
     * @param speed the speed string
     */
    SSPInterfaceSpeed(String speed) {
        this.speed = speed;
    }

    /**
     * Get SSP Interface speed by parsing the value
     *
     * @param value instance as string
     *
     * @return speed as enum
     *
     */
    public static SSPInterfaceSpeed getEnum(String value) {
        // Exact and case-sensitive; a null value throws NullPointerException before the default
        // branch.
        switch (value){
            case "10m":
                return TEN_M;
            case "10mbps":
                return TEN_MBPS;
            case "100m":
                return HUNDRED_M;
            case "100mbps":
                return HUNDRED_MBPS;
            case "1g":
                return ONE_G;
            case "10g":
                return TEN_G;
            case "auto":
                return AUTO;
            case "1gbps":
                return ONE_GBPS;
            case "10gbps":
                return TEN_GBPS;
            default:
                throw new ApplicationException("VAL.unsupportedSSPInterfaceSpeed");
        }

    }

    /**
     * Map NGFW Interface speed to SSP Interface capability speed
     *
     * @param intfSpeedType holds the values as in ngfw
     *
     * @return mapped SSP Interface capability speed values
     *
     */
   public static String getSSPInterfaceCapabilitySpeed(InterfaceSpeedType intfSpeedType) throws ApplicationException {

        // Capability speeds use the short forms, e.g. THOUSAND gives "1g" and TEN_THOUSAND gives
        // "10g".
        String speed;
        switch(intfSpeedType) {
            case THOUSAND:
                speed = ONE_G.speed;
                break;
            case TEN_THOUSAND:
                speed = TEN_G.speed;
                break;
            case TEN:
                speed = TEN_M.speed;
                break;
            case HUNDRED:
                speed = HUNDRED_M.speed;
                break;
            case AUTO:
                speed = AUTO.speed;
                break;
            default:
                // Any other NGFW speed, such as one with no SSP value, is rejected here.
                throw new ApplicationException("VAL.unsupportedNGFWInterfaceSpeed");
        }
        return speed;

    }


    /**
     * Maps NGFW Interface speed to SSP Interface speed
     *
     * @param intfSpeedType holds the values as in ngfw
     *
     * @return mapped SSP Interface speed values
     *
     */
    public static String getSSPInterfaceSpeed(InterfaceSpeedType intfSpeedType) throws ApplicationException {
        // Interface speeds use the long forms, e.g. THOUSAND gives "1gbps" and TEN gives "10mbps",
        // unlike the capability mapping above.
        String speed;
        switch(intfSpeedType) {
            case THOUSAND:
                 speed = ONE_GBPS.speed;
                 break;
            case TEN_THOUSAND:
                 speed = TEN_GBPS.speed;
                 break;
            case TEN:
                 speed = TEN_MBPS.speed;
                 break;
            case HUNDRED:
                 speed = HUNDRED_MBPS.speed;
                 break;
            case AUTO:
                 speed = AUTO.speed;
                 break;
            default:
                 throw new ApplicationException("VAL.unsupportedNGFWInterfaceSpeed");
        }
        return speed;

    }

    /**
     * Maps SSP Interface speed type to NGFW values
     *
     * @param sspIntfspeed holds the values as in SSP
     *
     * @return mapped NGFW speed values
     *
     */
    public static InterfaceSpeedType getInterfaceSpeed(SSPInterfaceSpeed sspIntfspeed) throws ApplicationException {
        // Both spellings fold to one NGFW value: "1g" and "1gbps" both give THOUSAND, so round
        // trips keep the rate but not the spelling.
        switch(sspIntfspeed) {
            case ONE_G:
                return InterfaceSpeedType.THOUSAND;
            case TEN_G:
                return InterfaceSpeedType.TEN_THOUSAND;
            case TEN_MBPS:
                return InterfaceSpeedType.TEN;
            case HUNDRED_MBPS:
                return InterfaceSpeedType.HUNDRED;
            case TEN_M:
                return InterfaceSpeedType.TEN;
            case HUNDRED_M:
                return InterfaceSpeedType.HUNDRED;
            case ONE_GBPS:
                return InterfaceSpeedType.THOUSAND;
            case TEN_GBPS:
                return InterfaceSpeedType.TEN_THOUSAND;
            case AUTO:
                return InterfaceSpeedType.AUTO;
            default:
                // Unlike the other throws, this one passes the offending value as a second
                // argument.
                throw new ApplicationException("VAL.unsupportedSSPInterfaceSpeed", sspIntfspeed.toString());
        }
    }


}
