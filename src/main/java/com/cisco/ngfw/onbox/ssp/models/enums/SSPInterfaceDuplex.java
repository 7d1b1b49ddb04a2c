package com.cisco.ngfw.onbox.ssp.models.enums;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;
import com.cisco.ngfw.onbox.models.InterfaceDuplexType;

/**
 * Enum for mapping SSP REST API duplex values:  auto,fullDuplex,halfDuplex
 */
public enum SSPInterfaceDuplex {


    /**
     * The string in brackets is the SSP wire value; getEnum matches on that, not on the constant
     * name.
     */
    AUTO("auto"),
    FULL_DUPLEX("fullDuplex"),

    HALF_DUPLEX("halfDuplex");



    String duplex;

    /**
     * Creates a enum wrapper for duplex values
     *
     * @param duplex the duplex string
     */
    SSPInterfaceDuplex(String duplex) {
        this.duplex = duplex;
    }

    /**
     * get SSP Interface duplex by parsing the value
     *
     * @param value the instance as string
     * @return duplex as enum
     *
     */
    public static SSPInterfaceDuplex getEnum(String value) {
        // The match is exact and case-sensitive; "Auto" throws, and a null value throws
        // NullPointerException, not ApplicationException.
        switch (value){
            case "auto":
                return AUTO;
            case "fullDuplex":
                return FULL_DUPLEX;
            case "halfDuplex":
                return HALF_DUPLEX;
            default:
                // Any unknown text becomes an ApplicationException with this message key.
                throw new ApplicationException("VAL.unsupportedSSPInterfaceDuplex");
        }

    }

    /**
     * Maps NGFW Interface duplex type to SSP duplex values
     *
     * @param intfDuplexType holds the values as in ngfw
     * @return mapped SSP duplex values
     *
     */
    public static String getSSPInterfaceDuplex(InterfaceDuplexType intfDuplexType) throws ApplicationException {

        // Turns an NGFW duplex into the SSP string, e.g. HALF gives "halfDuplex"; a null argument
        // throws NullPointerException.
        switch(intfDuplexType) {
            case AUTO:
                return AUTO.duplex;
            case HALF:
                return HALF_DUPLEX.duplex;
            case FULL:
                return FULL_DUPLEX.duplex;
            default:
                // Reached only by NGFW duplex values not listed above.
                throw new ApplicationException("VAL.unsupportedNGFWInterfaceDuplex");
        }
    }

    /**
     * Maps SSP Interface duplex type to NGFW values
     *
     * @param sspIntfDuplex holds the values SSP supports
     * @return mapped NGFW duplex values
     *
     */
    public static InterfaceDuplexType getInterfaceDuplexType(SSPInterfaceDuplex sspIntfDuplex) throws ApplicationException {
        // The reverse of getSSPInterfaceDuplex; each of the three constants maps to exactly one
        // NGFW value.
        switch(sspIntfDuplex) {
            case AUTO:
                return InterfaceDuplexType.AUTO;
            case HALF_DUPLEX:
                return InterfaceDuplexType.HALF;
            case FULL_DUPLEX:
                return InterfaceDuplexType.FULL;
            default:
                throw new ApplicationException("VAL.unsupportedSSPInterfaceDuplex");
        }

    }
}
