/*
 * Base class for numeric token matchers. It parses the current token in the radix a subclass
 * supplies, checks the number against an inclusive range, stores it as an int value and consumes
 * the token. Each bound is either fixed at construction or given as a string naming an int slot,
 * which is read from the parser block on each accept. Int bounds are widened as unsigned, so a
 * negative int argument becomes a large long bound.
 */
package com.cisco.ngfw.onbox.cli.cfgparser.common.expects;

import com.cisco.ngfw.onbox.cli.cfgparser.common.ParserBlock;

public abstract class ExpectNumber implements ExpectToken {
    protected int whereToSave;
    protected long lowMark, highMark;
    protected String maxWhere;
    protected String minWhere;
    protected String helpString;

    protected abstract int getRadix();

    /**
     * Treats n as an unsigned 32-bit value: -1 becomes 4294967295, and 5 stays 5.
     */
    public static long convertUnsignedIntToLong(int n) {
        return 0xffffffffL & n;
    }

    public ExpectNumber(int where, int low, int high, String help) {
        whereToSave = where;
        lowMark = convertUnsignedIntToLong(low);
        highMark = convertUnsignedIntToLong(high);
        helpString = help;
    }

    public ExpectNumber(int where, long low, long high, String help) {
        whereToSave = where;
        lowMark = low;
        highMark = high;
        helpString = help;
    }

    public ExpectNumber(int where, int low, int high) {
        whereToSave = where;
        lowMark = convertUnsignedIntToLong(low);
        highMark = convertUnsignedIntToLong(high);
    }

    public ExpectNumber(int where, long low, long high) {
        whereToSave = where;
        lowMark = low;
        highMark = high;
    }

    /**
     * The string bound is a slot number that is parsed in the subclass radix at accept time;
     * lowMark stays 0 until the first accept.
     */
    public ExpectNumber(int where, String low, int high, String help) {
        whereToSave = where;
        minWhere = low;
        highMark = convertUnsignedIntToLong(high);
        helpString = help;

    }

    public ExpectNumber(int where, String low, long high, String help) {
        whereToSave = where;
        minWhere = low;
        highMark = high;
        helpString = help;
    }

    public ExpectNumber(int where, int low, String high, String help) {
        whereToSave = where;
        lowMark = convertUnsignedIntToLong(low);
        maxWhere = high;
        helpString = help;
    }

    public ExpectNumber(int where, long low, String high, String help) {
        whereToSave = where;
        lowMark = low;
        maxWhere = high;
        helpString = help;
    }

    public ExpectNumber(int where, String low, String high, String help) {
        whereToSave = where;
        minWhere = low;
        maxWhere = high;
        helpString = help;
    }

    protected void act(ParserBlock csb, long number) {
        // A negative whereToSave still validates and consumes the token but stores nothing.
        if (whereToSave >= 0) {
            csb.setIntValue(whereToSave, number);
        }
        csb.consumeToken();
    }

    public boolean accept(ParserBlock csb) {
        long number;
        String token = csb.getToken();
        if (token == null) {
            return false;
        }

        try {
            int radix = getRadix();
            // Only a lowercase "0x" prefix is stripped, and only in radix 16, so "0x1F" parses as
            // 31.
            if ((radix == 16) && token.startsWith("0x")) {
                token = token.substring(2, token.length());
            }
            // Long.parseLong accepts a leading sign, so "-5" parses and is then left to the range
            // check.
            number = Long.parseLong(token, radix);
        } catch (NumberFormatException e) {
            return false;
        }

        // The bound read from the slot overwrites lowMark or highMark and is read again on every
        // accept. Example: minWhere "3" in radix 10 reads int slot 3, and if that slot holds 10
        // the token must be at least 10.
        if (minWhere != null) {
            lowMark = convertUnsignedIntToLong(csb.getIntValue(Integer.parseInt(minWhere, getRadix())));
        }
        if (maxWhere != null) {
            highMark = convertUnsignedIntToLong(csb.getIntValue(Integer.parseInt(maxWhere, getRadix())));
        }

        // Both bounds are inclusive, so the values lowMark and highMark themselves are accepted.
        if ((number < lowMark) || (number > highMark)) {
            return false;
        }
        act(csb, number);
        return true;
    }
}
