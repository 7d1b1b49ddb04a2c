/*
 * Models one IPv4 ICMP service entry: a type from 0 to 255, an optional code where -1 means none,
 * and the type's display and decimal strings cached at construction. The static block fills
 * icmpTypeTable with well-known type names. The constructor resolves a display name through that
 * table and falls back to the number when none is returned. The String constructors go through
 * parseICMPType, which turns null, empty or unparsable text into -1 so that the int constructor
 * rejects it. The render methods differ only in prefix, separator, and whether they show the name
 * or the number.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.data;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ICMPService extends NetworkProtocol {
    private static Logger logger = LoggerFactory.getLogger(ICMPService.class);
    /**
     * icmpTypeStr and icmpTypeNumStr are computed from this field once, in the constructor, and
     * are not recomputed on later reads.
     */
    public int icmpType;
    public int icmpCode;
    String icmpTypeStr;
    String icmpTypeNumStr;
    /**
     * These are assigned in the static block below. ICMP6Service reads several of the *_NAME
     * values during its own initialization.
     */
    public static int ICMP_ECHOREPLY;
    public static int ICMP_UNREACHABLE;
    public static int ICMP_QUENCH;
    public static int ICMP_REDIRECT;
    public static int ICMP_ALTADDRESS;
    public static int ICMP_ECHO;
    public static int ICMP_RDPADVERT;
    public static int ICMP_RDPSOLICIT;
    public static int ICMP_TIMEEXCEEDED;
    public static int ICMP_PARAMETER;
    public static int ICMP_TIMESTAMP;
    public static int ICMP_TIMESTAMPREPLY;
    public static int ICMP_INFOREQUEST;
    public static int ICMP_INFOREPLY;
    public static int ICMP_MASKREQUEST;
    public static int ICMP_MASKREPLY;
    public static int ICMP_TRACEROUTE;
    public static int ICMP_CONVERSION;
    public static int ICMP_MOBILEREDIRECT;
    public static String ICMP_ECHOREPLY_NAME;
    public static String ICMP_UNREACHABLE_NAME;
    public static String ICMP_QUENCH_NAME;
    public static String ICMP_REDIRECT_NAME;
    public static String ICMP_ALTADDRESS_NAME;
    public static String ICMP_ECHO_NAME;
    public static String ICMP_RDPADVERT_NAME;
    public static String ICMP_RDPSOLICIT_NAME;
    public static String ICMP_TIMEEXCEEDED_NAME;
    public static String ICMP_PARAMETER_NAME;
    public static String ICMP_TIMESTAMP_NAME;
    public static String ICMP_TIMESTAMPREPLY_NAME;
    public static String ICMP_INFOREQUEST_NAME;
    public static String ICMP_INFOREPLY_NAME;
    public static String ICMP_MASKREQUEST_NAME;
    public static String ICMP_MASKREPLY_NAME;
    public static String ICMP_TRACEROUTE_NAME;
    public static String ICMP_CONVERSION_NAME;
    public static String ICMP_MOBILEREDIRECT_NAME;
    /**
     * Maps name to type number. Because it is a TreeMap, getKnownICMPServices returns its entries
     * in name order.
     */
    static TreeMap<String, Integer> icmpTypeTable;
    /**
     * Passed to findIDByName; the static block leaves it empty.
     */
    static TreeMap<String, String> icmpTypeAliasTable;

    public ICMPService(int type) {
        super(4, 1);
        icmpCode = -1;
        // Catches the -1 that parseICMPType returns for bad text as well as out-of-range numbers,
        // and logs before throwing ApplicationException.
        if (type < 0 || type > 255) {
            logger.error("must be known ICMP type or must be in the range of 0 to 255.");
            throw new ApplicationException("GENERAL.unknownError");
        }

        icmpType = type;
        icmpTypeStr = getICMPServiceName(type);
        // When getICMPServiceName returns null, the decimal form is used instead. isPredefined
        // later reads its leading digit as a sign that no name was found.
        if (icmpTypeStr == null)
            icmpTypeStr = String.valueOf(type);
        icmpTypeNumStr = String.valueOf(type);
    }

    public ICMPService(String typeStr) {
        this(parseICMPType(typeStr));
    }

    public ICMPService(int type, int code) {
        this(type);
        // The code is stored unchecked after the one-argument constructor has validated the type.
        icmpCode = code;
    }

    public ICMPService(String typeStr, int code) {
        this(parseICMPType(typeStr), code);
    }

    public int getICMPType() {
        return icmpType;
    }

    public int getICMPCode() {
        return icmpCode;
    }

    public String getICMPCodeString() {
        return (icmpCode == -1) ? "" : String.valueOf(icmpCode);
    }

    public String getICMPTypeStr() {
        return icmpTypeStr;
    }

    public String getICMPTypeNumStr() {
        return icmpTypeNumStr;
    }

    public boolean isPredefined() {
        // A type string starting with a digit means no name was found. So echo with no code is
        // predefined, while echo with code 0 and type 7 are not.
        return !Character.isDigit(icmpTypeStr.charAt(0)) && icmpCode == -1;
    }

    public static int parseICMPType(String typeStr) {
        // Null or empty input returns -1, which the constructor then rejects.
        if (typeStr != null && typeStr.length() != 0) {
            int typeVal = -1;
            // A leading digit selects numeric parsing, so "8" gives 8, while "8x" fails parseInt
            // and gives -1. Any other text, "-1" included, goes to the name lookup.
            if (Character.isDigit(typeStr.charAt(0)))
                try {
                    typeVal = Integer.parseInt(typeStr);
                } catch (NumberFormatException e) {
                    typeVal = -1;
                }
            else
                typeVal = getICMPServiceId(typeStr);
            return typeVal;
        } else {
            return -1;
        }
    }

    public static Map.Entry<String, Integer>[] getKnownICMPServices() {
        // Copies the table entries into an array sized to the table, keeping name order.
        Map.Entry<String, Integer> icmpSvcList[] = new Map.Entry[icmpTypeTable.size()];
        icmpSvcList = icmpTypeTable.entrySet().toArray(icmpSvcList);
        return icmpSvcList;
    }

    public static int getICMPServiceId(String svcName) {
        // Passes both the name table and the alias table to findIDByName.
        return findIDByName(svcName, icmpTypeTable, icmpTypeAliasTable);
    }

    public static String getICMPServiceName(int svcId) {
        return findNameByID(svcId, icmpTypeTable);
    }

    public ICMPService createCopy() {
        // Rebuilds through the int constructor, so the name and cached strings are recomputed from
        // the type.
        return new ICMPService(getICMPType(), getICMPCode());
    }

    public boolean equals(Object o) {
        if (!super.equals(o))
            return false;
        // The cast depends on NetworkProtocol.equals having accepted o. After that, type and code
        // are compared, and -1 matches only -1.
        ICMPService other = (ICMPService) o;
        return icmpType == other.icmpType && icmpCode == other.icmpCode;
    }

    public String toString() {
        String codeStr = "";
        if (icmpCode != -1)
            codeStr = "/" + icmpCode;
        // Echo with code 0 gives "icmp/echo/0", and echo with no code gives "icmp/echo".
        // getObjectKey returns this string.
        return "icmp/" + icmpTypeStr + codeStr;
    }

    public String cliString() {
        String codeStr = "";
        if (icmpCode != -1)
            codeStr = " " + icmpCode;
        // Echo with code 0 gives "echo 0".
        return icmpTypeStr + codeStr;
    }

    public String serviceMemberCliString() {
        String codeStr = "";
        if (icmpCode != -1)
            codeStr = " " + icmpCode;
        // Same as cliString with an "icmp " prefix, e.g. "icmp echo 0".
        return "icmp " + icmpTypeStr + codeStr;
    }

    public String getObjectKey() {
        return toString();
    }

    public String numberFormatCliStr() {
        String codeStr = "";
        if (icmpCode != -1)
            codeStr = " " + icmpCode;
        // Always numeric: echo with code 0 gives "8 0".
        return String.valueOf(icmpType) + codeStr;
    }

    public String aaaCliString() {
        String codeStr = "";
        if (icmpCode != -1)
            codeStr = " " + icmpCode;
        // Numeric with an "icmp/" prefix, giving "icmp/8 0": a slash before the type but a space
        // before the code.
        return "icmp/" + String.valueOf(icmpType) + codeStr;
    }

    static  {
        // Numbers and names are assigned before the table is filled, so every put below reads a
        // set value. The 19 names map to 19 distinct type numbers.
        ICMP_ECHOREPLY = 0;
        ICMP_UNREACHABLE = 3;
        ICMP_QUENCH = 4;
        ICMP_REDIRECT = 5;
        ICMP_ALTADDRESS = 6;
        ICMP_ECHO = 8;
        ICMP_RDPADVERT = 9;
        ICMP_RDPSOLICIT = 10;
        ICMP_TIMEEXCEEDED = 11;
        ICMP_PARAMETER = 12;
        ICMP_TIMESTAMP = 13;
        ICMP_TIMESTAMPREPLY = 14;
        ICMP_INFOREQUEST = 15;
        ICMP_INFOREPLY = 16;
        ICMP_MASKREQUEST = 17;
        ICMP_MASKREPLY = 18;
        ICMP_TRACEROUTE = 30;
        ICMP_CONVERSION = 31;
        ICMP_MOBILEREDIRECT = 32;
        ICMP_ECHOREPLY_NAME = "echo-reply";
        ICMP_UNREACHABLE_NAME = "unreachable";
        ICMP_QUENCH_NAME = "source-quench";
        ICMP_REDIRECT_NAME = "redirect";
        ICMP_ALTADDRESS_NAME = "alternate-address";
        ICMP_ECHO_NAME = "echo";
        ICMP_RDPADVERT_NAME = "router-advertisement";
        ICMP_RDPSOLICIT_NAME = "router-solicitation";
        ICMP_TIMEEXCEEDED_NAME = "time-exceeded";
        ICMP_PARAMETER_NAME = "parameter-problem";
        ICMP_TIMESTAMP_NAME = "timestamp-request";
        ICMP_TIMESTAMPREPLY_NAME = "timestamp-reply";
        ICMP_INFOREQUEST_NAME = "information-request";
        ICMP_INFOREPLY_NAME = "information-reply";
        ICMP_MASKREQUEST_NAME = "mask-request";
        ICMP_MASKREPLY_NAME = "mask-reply";
        ICMP_TRACEROUTE_NAME = "traceroute";
        ICMP_CONVERSION_NAME = "conversion-error";
        ICMP_MOBILEREDIRECT_NAME = "mobile-redirect";
        icmpTypeTable = new TreeMap<String, Integer>();
        icmpTypeTable.put(ICMP_ALTADDRESS_NAME, ICMP_ALTADDRESS);
        icmpTypeTable.put(ICMP_CONVERSION_NAME, ICMP_CONVERSION);
        icmpTypeTable.put(ICMP_ECHO_NAME, ICMP_ECHO);
        icmpTypeTable.put(ICMP_ECHOREPLY_NAME, ICMP_ECHOREPLY);
        icmpTypeTable.put(ICMP_INFOREPLY_NAME, ICMP_INFOREPLY);
        icmpTypeTable.put(ICMP_INFOREQUEST_NAME, ICMP_INFOREQUEST);
        icmpTypeTable.put(ICMP_MASKREPLY_NAME, ICMP_MASKREPLY);
        icmpTypeTable.put(ICMP_MASKREQUEST_NAME, ICMP_MASKREQUEST);
        icmpTypeTable.put(ICMP_MOBILEREDIRECT_NAME, ICMP_MOBILEREDIRECT);
        icmpTypeTable.put(ICMP_PARAMETER_NAME, ICMP_PARAMETER);
        icmpTypeTable.put(ICMP_REDIRECT_NAME, ICMP_REDIRECT);
        icmpTypeTable.put(ICMP_RDPADVERT_NAME, ICMP_RDPADVERT);
        icmpTypeTable.put(ICMP_RDPSOLICIT_NAME, ICMP_RDPSOLICIT);
        icmpTypeTable.put(ICMP_QUENCH_NAME, ICMP_QUENCH);
        icmpTypeTable.put(ICMP_TIMESTAMPREPLY_NAME, ICMP_TIMESTAMPREPLY);
        icmpTypeTable.put(ICMP_TIMESTAMP_NAME, ICMP_TIMESTAMP);
        icmpTypeTable.put(ICMP_TIMEEXCEEDED_NAME, ICMP_TIMEEXCEEDED);
        icmpTypeTable.put(ICMP_TRACEROUTE_NAME, ICMP_TRACEROUTE);
        icmpTypeTable.put(ICMP_UNREACHABLE_NAME, ICMP_UNREACHABLE);
        icmpTypeAliasTable = new TreeMap<String, String>();
    }
}
