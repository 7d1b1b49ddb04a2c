/*
 * Translates interface speeds between a CLI token and a comma-separated list of platform
 * spellings, and ranks speeds by priority to pick the best one.
 */
package com.cisco.ngfw.onbox.models;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Represents type of speed available on routed interfaces.
 */
public enum InterfaceSpeedType {

    /**
     * A lower priority number ranks first: AUTO is 1, 25000 is 2 and 10 is 6, with IGNORE last at
     * 99.
     */
    AUTO("auto", "auto", 1),
    //gigex
    TEN("10", "10mbps,10Mbps", 6),
    HUNDRED("100", "100mbps,100Mbps", 5),
    THOUSAND("1000", "1000mbps,1000Mbps,1gbps,1Gbps", 4),
    //naas
    TEN_THOUSAND("10000", "10Gbps,10gbps, 10000Mbps, 10000mbps", 3),
    TWENTYFIVE_THOUSAND("25000", "25Gbps,25gbps, 25000Mbps, 25000mbps", 2),
    //internal
    NO_NEGOTIATE("nonegotiate","nomatch", 7),
    IGNORE("ignore", "nomatch", 99);

    private String cliText; // Used in CLI
    private String platformText; // used to translate from NC
    private Integer priority; // used for sort places when multiple speeds
 
    private InterfaceSpeedType(String cliText, String platformText, Integer priority) {
        this.cliText = cliText;
        this.platformText = platformText;
        this.priority = priority;
    }

    public String getCliText() {
        return this.cliText;
    }

    public String getPlatformText() {
        return this.platformText;
    }

    public Integer getPriority() {
        return this.priority;
    }

    /**
     * Exact, case-sensitive match; unknown or null text returns null.
     */
    public static InterfaceSpeedType getMatchByCliText( String cliText ){
        for (InterfaceSpeedType type : InterfaceSpeedType.values()) {
            if( type.cliText.equals(cliText) ){
                 return type;
            }
        }

        return null;
    }

    /**
     * Substring test against the whole platform list, where the first constant in declaration
     * order wins: 10 is found inside TEN's list and returns TEN, and nomatch returns NO_NEGOTIATE,
     * never IGNORE.
     */
    public static InterfaceSpeedType getMatchByPlatformText( String platformText ){
        for (InterfaceSpeedType type : InterfaceSpeedType.values()) {
            if( type.platformText.contains(platformText) ){
                 return type;
            }
        }

        return null;
    }

    /**
     * Sorts the caller's list in place by ascending priority and returns element 0, so an empty
     * list throws; for example, [THOUSAND(4), TEN_THOUSAND(3)] becomes [TEN_THOUSAND, THOUSAND].
     */
    public static InterfaceSpeedType getHighestSpeedAvailable(List<InterfaceSpeedType> speedCaps){
         Collections.sort( speedCaps, new Comparator<InterfaceSpeedType>() {
            @Override
            public int compare(final InterfaceSpeedType left, final InterfaceSpeedType right) {
                return left.getPriority() - right.getPriority();
            }
         } );

        return speedCaps.get( 0 );
    }
}
