/*
 * Static helpers that translate severities from several sources onto one byte scale and decide
 * which events to drop under throttling. On that scale values of 3 or below and 8 count as high, 4
 * and 9 as medium, and 5 to 7 and 10 as low. The throttle level held in DeviceEventSharedBuffer
 * selects which of those bands are dropped.
 */
package com.cisco.smx.eventing.engine.common;

import com.cisco.smx.eventing.engine.sharedbuffer.DeviceEventSharedBuffer;
import com.cisco.smx.eventing.event.EvSeverity;

import org.slf4j.event.Level;

public class SeverityAndThrottling {
    
    public final static int LOGGING_NG_ALERT = 1;
    public final static int LOGGING_NG_ERROR = 0x04;
    public final static int LOGGING_NG_INFO = 8;
    public final static int LOGGING_NG_DEBUG = 18;

    public static byte getIpsEvAlertMappedSeverity(String severity) {
        // Only the length of the text is checked: 4 characters give 8, 6 give 9, 3 give 10, and
        // null or any other length gives 6.
        byte result = 6;

        if (null != severity) {
            int strlen = severity.length();
            if (strlen == 4) {
                result = 8;
            } else if (strlen == 6 ) {
                result = 9; 
            } else if (strlen == 3) {
                result = 10;
            }
        }
        return result;
    }
    
    public static byte getIpsEvErrorMappedSeverity(String severity) {
        byte result = 4;

        // Only the first character counts, case-sensitively: 'f' gives 0, 'e' gives 3, anything
        // else 4; an empty string throws StringIndexOutOfBoundsException.
        char firstLetter = severity.charAt(0);
        switch(firstLetter) {
        case 'f': result = 0; break;
        case 'e': result = 3; break;
        }
        return result;
    }

    
    public static byte getLoggingNgMappedSeverity(int loggingNgSeverity) {
        // LOGGING_NG_INFO has no case, so it shares the default 6 with every unlisted value.
        byte result = 6;
        switch(loggingNgSeverity) {
        case SeverityAndThrottling.LOGGING_NG_ALERT: result = 1; break;
        case SeverityAndThrottling.LOGGING_NG_ERROR: result = 3; break;
        case SeverityAndThrottling.LOGGING_NG_DEBUG: result = 7; break;
        }
        return result;
    }
    
    public static boolean isLowSeverity(byte xbowSeverity) {
        return ((xbowSeverity >= 5) && (xbowSeverity <= 7)) || 
        xbowSeverity == 10;  
    }
    
    public static boolean isMediumSeverity(byte xbowSeverity) {
        return xbowSeverity == 4 || 
        xbowSeverity == 9; 
    }

    
    public static boolean isHighSeverity(byte xbowSeverity) {
        return xbowSeverity <= 3 ||
        xbowSeverity == 8;
    }
    
    // Throttle levels 1 to 3 drop progressively more events
    public static boolean dropByThrottleLevel(byte xbowSeverity) {
        boolean result = false;
        // Any level other than 1 to 3, including 0, drops nothing.
        switch(DeviceEventSharedBuffer.throttle) {

        case 1 : result = isLowSeverity(xbowSeverity); break;
        case 2 : result = (isLowSeverity(xbowSeverity) || isMediumSeverity(xbowSeverity)); break;
        case 3 : result = true;
        }
        return result;
    }
    
    // Map the level of logging to a severity
    public static byte mapLogLevelToSeverity(Level level) {
    	if (level == Level.DEBUG || level == Level.TRACE) {
    		return EvSeverity.DEBUG;
    	} else if (level == Level.INFO) {
    		return EvSeverity.INFORMATIONAL;
    	} else if (level == Level.WARN) {
    		return EvSeverity.WARNING;
    	} else if (level == Level.ERROR) {
    		return EvSeverity.ERROR;
    	}
    	
       	// A null or unlisted level is reported as informational.
       	return EvSeverity.INFORMATIONAL;
    }
}
