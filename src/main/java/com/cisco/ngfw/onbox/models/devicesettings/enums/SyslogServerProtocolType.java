/*
 * Names the syslog transports with their IP protocol numbers, TCP 6 and UDP 17, and turns a number
 * back into a constant through a lookup map built in the static block.
 */
package com.cisco.ngfw.onbox.models.devicesettings.enums;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SysLog Server protocol
 *
 */
public enum SyslogServerProtocolType {

    TCP("TCP", 6),
    UDP("UDP", 17);

    private static final Logger LOGGER = LoggerFactory.getLogger(SyslogServerProtocolType.class);
    private static final Map<Integer, SyslogServerProtocolType> LOOKUP = new HashMap<>();

    static {
        for (SyslogServerProtocolType protocolType : EnumSet.allOf(SyslogServerProtocolType.class))
            LOOKUP.put(protocolType.protocolNum, protocolType);
    }

    public final String protocolName;
    public final int protocolNum;

    SyslogServerProtocolType(String protocolName, int protocolNum) {
        this.protocolName = protocolName;
        this.protocolNum = protocolNum;
    }

    /**
     * get(17) returns UDP; a number with no constant, such as 1, or a null argument misses the
     * map, is logged and raises ApplicationException.
     */
    public static SyslogServerProtocolType get(Integer protocolNum) throws ApplicationException {
        SyslogServerProtocolType found = LOOKUP.get(protocolNum);
        if (found == null) {
            LOGGER.error("Invalid protocol number");
            throw new ApplicationException("VAL.invalidSyslogProtocol");
        }
        return found;
    }
}
