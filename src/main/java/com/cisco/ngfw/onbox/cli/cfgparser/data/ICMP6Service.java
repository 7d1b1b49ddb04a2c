/*
 * Models one ICMPv6 service entry as a type number from 0 to 255 plus an optional code, where -1
 * means no code. The nested Type enum maps well-known type numbers to display names in both
 * directions. parseICMP6Type uses it to accept either a name or a decimal number, and the String
 * constructors run that parse before handing off to the range-checked int constructor. Each render
 * method picks the Type name or the plain number and adds the code only when one is set. Several
 * names are read from ICMPService static fields, so initializing this class also initializes
 * ICMPService.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.data;

import com.cisco.ngfw.onbox.exceptions.ApplicationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ICMP6Service extends NetworkProtocol {
    private static Logger logger = LoggerFactory.getLogger(ICMP6Service.class);
    public static final int ICMP6_DST_UNREACH = 1;
    public static final int ICMP6_PACKET_TOO_BIG = 2;
    public static final int ICMP6_TIME_EXCEEDED = 3;
    public static final int ICMP6_PARAM_PROB = 4;
    public static final int ICMP6_ECHO_REQUEST = 128;
    public static final int ICMP6_ECHO_REPLY = 129;
    public static final int ICMP6_MEMBERSHIP_QUERY = 130;
    public static final int ICMP6_MEMBERSHIP_REPORT = 131;
    public static final int ICMP6_MEMBERSHIP_REDUCTION = 132;
    public static final int ICMP6_ROUTER_RENUMBERING = 138;
    public static final int ND_ROUTER_SOLICIT = 133;
    public static final int ND_ROUTER_ADVERT = 134;
    public static final int ND_NEIGHBOR_SOLICIT = 135;
    public static final int ND_NEIGHBOR_ADVERT = 136;
    public static final int ND_REDIRECT = 137;
    /**
     * These are not compile-time constants, because ICMPService assigns its fields in a static
     * block. Each value is read when this class is initialized.
     */
    public static final String ICMP6_UNREACHABLE_NAME = ICMPService.ICMP_UNREACHABLE_NAME;
    public static final String ICMP6_UNRFRAG_NAME = "packet-too-big";
    public static final String ICMP6_TIMEEXCEEDED_NAME = ICMPService.ICMP_TIMEEXCEEDED_NAME;
    public static final String ICMP6_PARAMETER_NAME = ICMPService.ICMP_PARAMETER_NAME;
    public static final String ICMP6_ECHO_NAME = ICMPService.ICMP_ECHO_NAME;
    public static final String ICMP6_ECHOREPLY_NAME = ICMPService.ICMP_ECHOREPLY_NAME;
    public static final String ICMP6_RDPSOLICIT_NAME = ICMPService.ICMP_RDPSOLICIT_NAME;
    public static final String ICMP6_RDPADVERT_NAME = ICMPService.ICMP_RDPADVERT_NAME;
    public static final String ICMP6_MEMBERSHIP_QUERY_NAME = "membership-query";
    public static final String ICMP6_MEMBERSHIP_REPORT_NAME = "membership-report";
    public static final String ICMP6_MEMBERSHIP_REDUCTION_NAME = "membership-reduction";
    public static final String ICMP6_ROUTER_RENUMBERING_NAME = "router-renumbering";
    public static final String ND_NEIGHBOR_SOLICIT_NAME = "neighbor-solicitation";
    public static final String ND_NEIGHBOR_ADVERT_NAME = "neighbor-advertisement";
    public static final String ND_REDIRECT_NAME = "neighbor-redirect";
    /**
     * Holds 0 to 255 once a constructor finishes.
     */
    int typeValue;

    public static enum Type {
        /**
         * Declaration order is not numeric order. getKnownICMP6Services follows this order,
         * starting with echo (128) and ending with unreachable (1).
         */
        ECHO(ICMP6Service.ICMP6_ECHO_NAME, 128), ECHOREPLY(ICMP6Service.ICMP6_ECHOREPLY_NAME, 129), MEMBERSHIP_QUERY(
                "membership-query", 130), MEMBERSHIP_REDUCTION("membership-reduction", 132), MEMBERSHIP_REPORT(
                        "membership-report", 131), NEIGHBOR_ADVERT("neighbor-advertisement",
                                136), REDIRECT("neighbor-redirect", 137), NEIGHBOR_SOLICIT("neighbor-solicitation",
                                        135), UNRFRAG("packet-too-big", 2), PARAMETER(
                                                ICMP6Service.ICMP6_PARAMETER_NAME, 4), RDPADVERT(
                                                ICMP6Service.ICMP6_RDPADVERT_NAME, 134), ROUTER_RENUMBERING(
                                                        "router-renumbering", 138), RDPSOLICIT(
                                                        ICMP6Service.ICMP6_RDPSOLICIT_NAME,
                                                        133), TIMEEXCEEDED(
                                                                ICMP6Service.ICMP6_TIMEEXCEEDED_NAME,
                                                                3), UNREACHABLE(
                                                                        ICMP6Service.ICMP6_UNREACHABLE_NAME,
                                                                        1);

        /**
         * Keys are lower-cased display names, which makes fromName case-insensitive. All 15 names
         * and all 15 values are distinct, so no entry overwrites another.
         */
        private static final Map<String, Type> nameMap;
        private static final Map<Integer, Type> valueMap;
        private final String name;
        private final int value;

        static {
            nameMap = new HashMap<String, Type>();
            for (Type t : Type.values())
                nameMap.put(t.name.toLowerCase(), t);

            valueMap = new HashMap<Integer, Type>();
            for (Type t : Type.values())
                valueMap.put(t.value, t);
        }

        private Type(final String name, final int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns the display name rather than the constant identifier, so UNRFRAG prints as
         * packet-too-big.
         */
        @Override
        public String toString() {
            return name;
        }

        public static boolean containsValue(int value) {
            return valueMap.containsKey(value);
        }

        public static Type fromName(String name) {
            // A null name yields null instead of throwing, and parseICMP6Type depends on that
            // before it falls back to numeric parsing.
            return name == null ? null : nameMap.get(name.toLowerCase());
        }

        public static Type fromValue(int value) {
            return valueMap.get(value);
        }
    }

    /**
     * -1 marks an absent code, and every render method and isPredefined test for it. This
     * initializer runs before the constructor body, so the assignment the two-argument
     * constructors make after this(type) is the one that sticks.
     */
    int codeValue = -1;

    public ICMP6Service(int type) {
        super(512, 58);

        // An out-of-range type is logged and rejected with ApplicationException before typeValue
        // is set.
        if (type < 0 || type > 255) {
            logger.error("Must in the range of 0 to 255.");
            throw new ApplicationException("GENERAL.unknownError");
        }

        typeValue = type;
    }

    public ICMP6Service(String typeStr) {
        this(parseICMP6Type(typeStr));
    }

    public ICMP6Service(int type, int icmp6Code) {
        this(type);
        // Only the type is range-checked; the code is stored as given.
        codeValue = icmp6Code;
    }

    public ICMP6Service(String typeStr, int icmp6Code) {
        this(parseICMP6Type(typeStr), icmp6Code);
    }

    @Override
    public String cliString() {
        // Type 128 with code 0 renders as "echo 0". An unknown type 200 with no code renders as
        // "200".
        String codeStr = "";
        if (codeValue != -1)
            codeStr = " " + codeValue;
        return getTypeStr() + codeStr;
    }

    @Override
    public ICMP6Service createCopy() {
        // Rebuilds from type and code, so the copy goes through the range check again, and a code
        // of -1 stays -1.
        return new ICMP6Service(getICMP6Type(), getICMP6Code());
    }

    public boolean equals(ICMP6Service s) {
        if (s == null)
            return false;
        if (s == this)
            return true;

        // Equal means the same type and the same code, and a code of -1 matches only another -1.
        boolean isEqual = (typeValue == s.typeValue);
        isEqual = isEqual && (codeValue == s.codeValue);
        return isEqual;
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof test also rejects null before the call goes to the typed overload.
        if (!(o instanceof ICMP6Service))
            return false;

        return equals((ICMP6Service) o);
    }

    public int getICMP6Type() {
        return typeValue;
    }

    public int getICMP6Code() {
        return codeValue;
    }

    public String getICMP6CodeString() {
        return (codeValue == -1) ? "" : String.valueOf(codeValue);
    }

    @Override
    public String getObjectKey() {
        return toString();
    }

    public String getTypeNumStr() {
        return Integer.toString(typeValue);
    }

    public String getTypeStr() {
        // Falls back to the decimal type when Type has no entry, so 200 gives "200".
        return Type.containsValue(typeValue) ? Type.fromValue(typeValue).getName() : getTypeNumStr();
    }

    @Override
    public boolean isPredefined() {
        // Only a well-known type with no code counts as predefined; echo with code 0 does not.
        return Type.containsValue(typeValue) && (codeValue == -1);
    }

    @Override
    public String numberFormatCliStr() {
        String codeStr = "";
        if (codeValue != -1)
            codeStr = " " + codeValue;
        // Always numeric: type 128 with code 0 gives "128 0".
        return getTypeNumStr() + codeStr;
    }

    @Override
    public String toString() {
        String codeStr = "";
        if (codeValue != -1)
            codeStr = "/" + codeValue;
        // Joins getProtocolStr(), the type name or number, and the code when set, using slashes.
        // getObjectKey returns this string.
        return getProtocolStr() + '/' + getTypeStr() + codeStr;
    }

    public static List<ICMP6Service> getKnownICMP6Services() {
        List<ICMP6Service> icmp6Services = new ArrayList<ICMP6Service>();

        // Creates one service with no code for each Type constant, so every returned entry is
        // predefined.
        for (Type t : Type.values())
            icmp6Services.add(new ICMP6Service(t.getValue()));

        return icmp6Services;
    }

    public static int parseICMP6Type(String typeStr) {
        // Names are tried first and ignore case, so "Echo" gives 128.
        Type t = Type.fromName(typeStr);
        if (t != null)
            return t.getValue();

        int typeVal = -1;
        boolean success = true;
        try {
            // A null typeStr also gets here and fails in parseInt with NumberFormatException,
            // ending in the same error as bad text.
            typeVal = Integer.parseInt(typeStr);
            // "300" parses but fails this range test, and "abc" fails in the catch. Either way
            // ApplicationException is thrown below.
            success = (typeVal >= 0 && typeVal <= 255);
        } catch (NumberFormatException e) {
            success = false;
        }

        if (!success) {
            logger.error("Must in the range of 0 to 255.");
            throw new ApplicationException("GENERAL.unknownError");
        }

        return typeVal;
    }
}
